/*
 * Runs the RowsByCode function import through JDBC with both EXEC and EXECUTE, reusing the server
 * and connection string whose lifecycle DriverTest's start and stop manage. It checks the result
 * set's class, each column's Java type and value, and the exact messages for three kinds of bad
 * call.
 */
package ElviRix;

import static org.junit.jupiter.api.Assertions.*;

import cdata.jdbc.excelservices.ExcelServicesSPResultSet;
import java.math.BigDecimal;
import java.sql.*;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** EXEC of the workbook's function import RowsByCode from DriverManager, against the stand-in. */
class ProcedureTest
{
	@BeforeAll
	static void start() throws Exception
	{
		DriverTest.start();
	}

	@AfterAll
	static void stop()
	{
		DriverTest.stop();
	}

	@Test
	void execReturnsTheRowsTheFunctionImportComputesFromItsParameter() throws Exception
	{
		try (Connection connection = DriverManager.getConnection(DriverTest.COOKIES)) {
			ResultSet rows = connection.createStatement().executeQuery("EXEC RowsByCode @Code = 'A7'");
			assertInstanceOf(ExcelServicesSPResultSet.class, rows);
			assertTrue(rows.next());
			// Column 3 is read by position and the others by name. The expected values show the
			// number, decimal and date cells arriving as Integer, a BigDecimal with two decimals
			// and a Timestamp, and an empty cell as null.
			assertEquals(Arrays.asList(4, "Cy", new BigDecimal("1234.00"), Timestamp.valueOf("2024-03-07 00:00:00"), null),
				Arrays.asList(rows.getObject("Row"), rows.getObject("Name"), rows.getObject(3), rows.getObject("Joined"), rows.getObject("Due")));
			assertFalse(rows.next());
		}
		// The keyword, procedure and parameter names are matched regardless of case, and the
		// integer 2 bound to ? is compared with the Code text. The helper's first row holds column
		// names, so get(1) is the first data row and a size of 2 means exactly one match.
		List<List<Object>> rows = DriverTest.query(DriverTest.COOKIES, "EXECUTE rowsbycode @code = ?", 2);
		assertEquals(Arrays.asList(2, "Bob", new BigDecimal("20.00")), rows.get(1).subList(0, 3));
		assertEquals(2, rows.size());
	}

	@Test
	void execFailsClearlyOnAnUnknownProcedureOrAMissingOrUnknownParameter()
	{
		String[][] cases = {
			{ "EXEC Nope @Code = '1'", "The procedure Nope does not exist." },
			{ "EXEC RowsByCode", "The parameter Code of the procedure RowsByCode is required." },
			{ "EXEC RowsByCode @Code = '1', @Year = 2", "The procedure RowsByCode has no parameter Year." } };
		// Each statement is passed as the assertion message so that a failure names the case that
		// broke.
		for (String[] item : cases) {
			assertEquals(item[1], assertThrows(SQLException.class, () -> DriverTest.query(DriverTest.COOKIES, item[0])).getMessage(), item[0]);
		}
	}
}
