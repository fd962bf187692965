/*
 * Runs the SQL functions, THIS_QUARTER and UPSERT through DriverManager on the Functions.xlsx
 * workbook. It shares DriverTest's server lifecycle and its query helper, whose first result row
 * holds the column names. SqlReaderTest checks the same functions on in-memory rows; here the
 * values come from the workbook's cells through the driver.
 */
package ElviRix;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.*;
import java.time.LocalDate;
import java.util.Arrays;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SQL functions, THIS_QUARTER and UPSERT from DriverManager, on the stand-in's Functions.xlsx (D of Ann is today). */
class SqlDriverTest
{
	/**
	 * The connection string carries a ready SPOIDCRL cookie instead of account details.
	 */
	static final String BOOK = "jdbc:excelservices:URL=https://contoso.sharepoint.com/sites/sales;File=Shared Documents/Functions.xlsx;Cookies=SPOIDCRL=standin-session-1";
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
	void computesTheFunctionsFromTheRows() throws Exception
	{
		Timestamp lastYear = Timestamp.valueOf(LocalDate.now().minusYears(1).atStartOfDay());
		// The two ? are bound to QUOTENAME's quote character and STRTODATE's pattern, and
		// subList(1, 3) skips the header row. Square-bracket quoting doubles a ] inside the name,
		// while with { only the closing } is added, so the ] stays single.
		assertEquals(Arrays.asList(Arrays.asList("[Ann]", "{Ann}", 3, "" + Math.atan2(1, 1), Timestamp.valueOf("2026-03-05 00:00:00"), lastYear, 7),
				Arrays.asList("[Bo]]]", "{Bo]}", 3, "0.0", null, lastYear, 3)),
			DriverTest.query(BOOK, "SELECT QUOTENAME(Name), QUOTENAME(Name, ?), OCTET_LENGTH(Name), ATN2(X, Y), STRTODATE(S, ?), LAST_YEAR(), "
				+ "ISNULL(A, B) FROM Table1", "{", "dd.MM.yyyy").subList(1, 3));
	}

	@Test
	void thisQuarterKeepsOnlyThisQuartersRows() throws Exception
	{
		assertEquals(Arrays.asList(Arrays.asList("Name"), Arrays.asList("Ann")), DriverTest.query(BOOK, "SELECT Name FROM Table1 WHERE D = THIS_QUARTER()"));
	}

	@Test
	void upsertValuesGivesItsCountAndUpsertSelectIsRefused() throws Exception
	{
		try (Connection connection = DriverManager.getConnection(BOOK);
				PreparedStatement upsert = connection.prepareStatement("UPSERT INTO Table1 (Name, X) VALUES (?, 2) RETURNING Name")) {
			upsert.setString(1, "Cy");
			// The VALUES form runs and reports 0 affected rows. The SELECT form is refused with
			// the provider's message before any row is touched.
			assertEquals(0, upsert.executeUpdate());
			assertEquals("The provider does not allow the \"UPSERT\" operation.", assertThrows(SQLException.class,
				() -> connection.createStatement().executeUpdate("UPSERT INTO Table1 (Name) SELECT Name FROM Table1")).getMessage());
		}
	}
}
