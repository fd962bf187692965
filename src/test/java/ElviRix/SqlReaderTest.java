/*
 * Tests SqlParser and the QueryDefinition it returns without any server. Rows come from an
 * in-memory DataRecord, columns A and X are declared on a QueryContext, and run binds the
 * parameters, selects, and collects every value of every row. The tests cover the scalar functions
 * per row, argument checks, WHERE filtering with THIS_QUARTER and comparisons, UPSERT execution,
 * procedure calls, and the parser's error messages.
 */
package ElviRix;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SqlReaderTest
{
	/** Rows in memory, each given as name, value, name, value, ... */
	static DataRecord rows(Object[]... data)
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Object[] row : data) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; i < row.length; i += 2) map.put((String)row[i], row[i + 1]);
			list.add(map);
		}
		// The cursor starts before the first row, and next advances it. getValue(String) reads the
		// current map, so a column missing from a row reads as null. Reading by index throws, so
		// anything under test must read by name.
		return new DataRecord() {
			int at = -1;
			public boolean next() { return ++at < list.size(); }
			public Object getValue(int index) { throw new UnsupportedOperationException(); }
			public Object getValue(String column) { return list.get(at).get(column); }
			public void close() {}
		};
	}

	static List<List<Object>> run(String sql, DataRecord data, Object... params) throws Exception
	{
		QueryDefinition query = SqlParser.parse(sql);
		for (int i = 0; i < params.length; i++) query.setParameter(i + 1, params[i]);
		// Only A (INTEGER) and X (VARCHAR) are declared, yet other columns such as Name, Y, D and
		// B are still read by name from the rows.
		QueryContext context = new QueryContext(query);
		context.addColumn("A", Types.INTEGER, 0);
		context.addColumn("X", Types.VARCHAR, 0);
		SelectCursor cursor = query.select(context, data);
		List<List<Object>> result = new ArrayList<List<Object>>();
		while (cursor.next()) {
			List<Object> row = new ArrayList<Object>();
			for (int i = 0; i < cursor.getColumnCount(); i++) row.add(cursor.getValue(i));
			result.add(row);
		}
		return result;
	}

	static String error(String sql) throws Exception
	{
		// The single row holds X as the text -1 and Y as z, so any ATN2 call on Y meets a value
		// that is not a number.
		return assertThrows(DataException.class, () -> run(sql, rows(new Object[] { "X", "-1", "Y", "z" }))).getMessage();
	}

	@Test
	void computesTheFunctionsForEachRow() throws Exception
	{
		// The second row's 129-character name makes both QUOTENAME calls give null, and its
		// unparsable date makes STRTODATE give null instead of failing. OCTET_LENGTH counts UTF-8
		// bytes, so the ë makes the first name 5 bytes for 4 characters.
		List<List<Object>> result = run("SELECT QUOTENAME(Name), QUOTENAME(Name, ?), OCTET_LENGTH(Name), ATN2(X, Y), "
			+ "STRTODATE(D, ?), LAST_YEAR(), ISNULL(A, B) AS N FROM Table1",
			rows(new Object[] { "Name", "Zoë]", "X", "1", "Y", 1.0, "D", "2026-03-05", "A", null, "B", "7" },
				new Object[] { "Name", "n".repeat(129), "X", "0", "Y", "2", "D", "not a date", "A", 3, "B", null }),
			"{", "yyyy-MM-dd");
		Timestamp lastYear = Timestamp.valueOf(LocalDate.now().minusYears(1).atStartOfDay());
		// ATN2 returns text, the string form of the double, and it takes Y as the double 1.0 as
		// readily as the text 1. ISNULL falls back to B when A is null, turning the text 7 into
		// the integer 7.
		assertEquals(Arrays.asList("[Zoë]]]", "{Zoë]}", 5, "" + Math.atan2(1, 1),
			Timestamp.valueOf("2026-03-05 00:00:00"), lastYear, 7), result.get(0));
		assertEquals(Arrays.asList(null, null, 129, "0.0", null, lastYear, 3), result.get(1));
	}

	@Test
	void atn2TakesTwoNumbers() throws Exception
	{
		// ATN2 checks its own argument count and number format, while QUOTENAME's count is checked
		// against its allowed range of 1 to 2.
		assertEquals("Two parameters are required.", error("SELECT ATN2(X) FROM T"));
		assertEquals("The argument 'z' of ATN2 is not a number.", error("SELECT ATN2(1, Y) FROM T"));
		// A bound ? works as an argument like a column value: atan2(-1, -1) is computed from the
		// row's X and the bound -1.
		assertEquals(Arrays.asList(Arrays.asList("" + Math.atan2(-1, -1))), run("SELECT ATN2(X, ?) FROM T", rows(new Object[] { "X", "-1" }), "-1"));
		assertEquals("The function QUOTENAME takes 1 to 2 arguments.", error("SELECT QUOTENAME() FROM T"));
	}

	@Test
	void whereKeepsRowsThatPassEveryComparison() throws Exception
	{
		// The first day of the current quarter, the lower edge of THIS_QUARTER.
		LocalDate start = LocalDate.now().with(IsoFields.DAY_OF_QUARTER, 1);
		// The rows probe the edges. The quarter's first midnight as a Timestamp passes, the first
		// day of the next quarter fails, and the last second before this quarter fails. Today at
		// noon passes, a null D fails, and the last row is dropped by X <> 'a'. X is compared with
		// the bound 2 as a number, since the text 10 would sort before 2 as a string.
		DataRecord data = rows(new Object[] { "D", Timestamp.valueOf(start.atStartOfDay()), "X", "10" },
			new Object[] { "D", start.plusMonths(3).toString(), "X", "11" },
			new Object[] { "D", start.minusDays(1) + " 23:59:59", "X", "12" },
			new Object[] { "D", LocalDate.now() + " 12:00:00", "X", "2" },
			new Object[] { "D", null, "X", "13" },
			new Object[] { "D", LocalDate.now().toString(), "X", "a" });
		assertEquals(Arrays.asList(Arrays.asList("10"), Arrays.asList("2")),
			run("SELECT X FROM [Sheet1!A1:C20] WHERE D = THIS_QUARTER() AND X >= ? AND X <> 'a'", data, 2));
	}

	@Test
	void upsertRunsToTheProvidersCountAndRefusesASelect() throws Exception
	{
		// The first value row's ? is bound to 1. executeUpdate returns the provider's count, 0
		// here, and the RETURNING list keeps the alias Bee.
		QueryDefinition query = SqlParser.parse("UPSERT INTO Table1 (A, B) VALUES (?, 'x'), (2, NULL) RETURNING A, B AS Bee");
		query.setParameter(1, 1);
		assertEquals(0, query.executeUpdate(new QueryContext(query)));
		assertEquals("Bee", query.getReturning().get(1).getName());
		// The SELECT form and a row with more values than columns both fail even with a null
		// context, so they are rejected before the context is used.
		Exception e = assertThrows(DataException.class, () -> SqlParser.parse("UPSERT INTO T (A) SELECT A FROM U").executeUpdate(null));
		assertEquals("The provider does not allow the \"UPSERT\" operation.", e.getMessage());
		e = assertThrows(DataException.class, () -> SqlParser.parse("UPSERT INTO T (A) VALUES (1, 2)").executeUpdate(null));
		assertEquals("2 values are given for 1 columns.", e.getMessage());
	}

	@Test
	void readsTablesAndProcedureCallsAndRefusesOtherText() throws Exception
	{
		// Square brackets delimit a range name containing ! and :, a trailing semicolon is
		// accepted, and clone keeps the FROM table.
		QueryDefinition query = SqlParser.parse("SELECT * FROM [Sheet1!A1:C20];");
		assertEquals("Sheet1!A1:C20", query.clone().getFrom().getTable().getName());
		// @Year takes the bound 2026 and @Region the literal. Arguments come back keyed by name
		// without the @, in statement order.
		query = SqlParser.parse("EXEC GetSales @Year = ?, @Region = 'West'");
		query.setParameter(1, 2026);
		assertEquals("GetSales", query.getProcedureName());
		assertEquals("{Year=2026, Region=West}", query.getProcedureArguments(new QueryContext(query)).toString());
		// Each bad statement is paired with its exact message, which points at the offending token
		// or at the end of the statement; DELETE is rejected outright.
		String[][] bad = {
			{ "SELECT FROM T", "Syntax error near 'FROM'." },
			{ "SELECT A T", "FROM is expected near the end of the statement." },
			{ "SELECT A FROM T WHERE A", "Syntax error near the end of the statement." },
			{ "SELECT NOPE(A) FROM T", "Unknown function: NOPE." },
			{ "SELECT 'a FROM T", "Unclosed ' in the statement." },
			{ "DELETE FROM T", "Syntax error near 'DELETE'." },
			{ "SELECT A FROM T B", "Syntax error near 'B'." },
			{ "EXEC P @a = X", "A literal or ? is expected instead of X." },
			{ "UPSERT INTO T SET A = 1", "Syntax error near 'SET'." } };
		for (String[] item : bad) {
			assertEquals(item[1], assertThrows(DataException.class, () -> SqlParser.parse(item[0])).getMessage(), item[0]);
		}
	}
}
