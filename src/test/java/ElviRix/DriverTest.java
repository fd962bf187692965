/*
 * Drives the driver end to end through DriverManager against a StandInServer serving Book1. It
 * covers queries with and without ? values, column types detected in Atom and JSON, sign-in with
 * user and password, ranges and DefineTables, table and column metadata, and per-row telemetry
 * counts. The query helper returns one list per row, with the column labels first, so index 0 is
 * the header and data row n sits at index n.
 */
package ElviRix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Paths;
import java.sql.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stub.StandInServer;

/** The driver's jobs from DriverManager, as examples/Query.java runs them, against the stand-in on port 443. */
class DriverTest
{
	/**
	 * The connection string prefix has no credentials; COOKIES adds the cookie the server
	 * requires, while the sign-in test appends User and Password instead.
	 */
	static final String BOOK = "jdbc:excelservices:URL=https://contoso.sharepoint.com/sites/sales;File=Shared Documents/Book1.xlsx;";
	static final String COOKIES = BOOK + "Cookies=SPOIDCRL=book1-reader;";
	/**
	 * Shared by every test of the class; it is started once before them and stopped after them.
	 */
	static StandInServer server;

	@BeforeAll
	static void start() throws Exception
	{
		server = StandInServer.start(443, Paths.get("target/standin"));
	}

	@AfterAll
	static void stop()
	{
		server.stop();
	}

	/** The column labels, then each row's values, of a query with ? values. */
	static List<List<Object>> query(String url, String sql, Object... values) throws SQLException
	{
		// The connection and the statement both close when the helper returns, after all rows have
		// been copied into lists.
		try (Connection connection = DriverManager.getConnection(url); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				// JDBC parameters are 1-based, so values[0] binds the first ?.
				statement.setObject(i + 1, values[i]);
			}
			ResultSet rows = statement.executeQuery();
			List<List<Object>> result = new ArrayList<List<Object>>();
			List<Object> labels = new ArrayList<Object>();
			for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
				labels.add(rows.getMetaData().getColumnLabel(i));
			}
			result.add(labels);
			while (rows.next()) {
				List<Object> row = new ArrayList<Object>();
				for (int i = 1; i <= labels.size(); i++) {
					row.add(rows.getObject(i));
				}
				result.add(row);
			}
			return result;
		}
	}

	@Test
	void selectsAllAndNamedColumnsTypedAsDetectedInAtomAndJson() throws Exception
	{
		// The same assertions run for the default format and for JSON with a date format, so both
		// formats must detect the same types and values.
		for (String url : new String[] { COOKIES, COOKIES + "Format=json;PreferredDateFormats=dd.MM.yyyy" }) {
			List<List<Object>> rows = query(url, "SELECT * FROM Table1");
			assertEquals(Arrays.asList("Name", "Amount", "Price", "Joined", "Active", "Due", "Ref", "Code"), rows.get(0), url);
			// Five lists: the label list plus four data rows.
			assertEquals(5, rows.size());
			assertEquals(Arrays.asList("Ann", 10, 1.5, Timestamp.valueOf("2024-01-05 00:00:00"), true), rows.get(1).subList(0, 5), url);
			assertEquals(Arrays.asList(null, "2"), rows.get(2).subList(6, 8), "#REF! is no int; Code stays text");
			assertEquals(1234, rows.get(4).get(1));
		}
		// With dd.MM.yyyy preferred, the Due column of the first data row parses as a timestamp;
		// the loop above left that column unchecked.
		assertEquals(Timestamp.valueOf("2024-12-31 00:00:00"), query(COOKIES + "PreferredDateFormats=dd.MM.yyyy", "SELECT * FROM Table1").get(1).get(5));
		// The lowercase table1 still resolves, and the bound value 20 selects a single row holding
		// only the two named columns, in the order asked.
		assertEquals(Arrays.asList(Arrays.asList("Price", "Name"), Arrays.asList(2.25, "Bob")), query(COOKIES, "SELECT Price, Name FROM table1 WHERE Amount = ?", 20));
	}

	@Test
	void signsInOncePerConnectionWithUserAndPassword() throws Exception
	{
		// Clearing the recorded requests first lets the count below see only this connection's
		// traffic.
		server.requests().clear();
		try (Connection connection = DriverManager.getConnection(BOOK + "User=ann@contoso.onmicrosoft.com;Password=Contoso-2026")) {
			for (int i = 0; i < 2; i++) {
				ResultSet rows = connection.createStatement().executeQuery("SELECT Name FROM Table1");
				assertTrue(rows.next());
				assertEquals("Ann", rows.getString("name"));
			}
		}
		// Two queries on one connection must cause exactly one request to the token endpoint, so
		// the sign-in result is reused across statements.
		assertEquals(1, server.requests().stream().filter(r -> r.endsWith("/extSTS.srf")).count());
		// A wrong password must surface as an SQLException that points the user at their
		// credentials.
		SQLException e = assertThrows(SQLException.class, () -> query(BOOK + "User=ann@contoso.onmicrosoft.com;Password=wrong", "SELECT Name FROM Table1"));
		assertTrue(e.getMessage().contains("check your credentials"), e.getMessage());
	}

	@Test
	void readsRangesWithAndWithoutHeaderAndDefinedTables() throws Exception
	{
		// With the default header, row 1 supplies the labels and the Amount values come back as
		// ints.
		assertEquals(Arrays.asList(Arrays.asList("Name", "Amount"), Arrays.asList("Ann", 10), Arrays.asList("Bob", 20)), query(COOKIES, "SELECT * FROM [Sheet1!A1:B3]"));
		List<List<Object>> plain = query(COOKIES + "Header=false", "SELECT * FROM [Sheet1!A1:B3]");
		// Without a header type detection samples the first row too, so column B's text makes it a string.
		assertEquals(Arrays.asList(Arrays.asList("A", "B"), Arrays.asList("Name", "Amount"), Arrays.asList("Ann", "10"), Arrays.asList("Bob", "20")), plain);
		// Each column keeps its own type per row: Id reads as int, while the third column stays
		// text even where it holds a number.
		assertEquals(Arrays.asList(Arrays.asList("Id", "COLUMN2", "column1"), Arrays.asList(1, "a", "2024"), Arrays.asList(2, "b", "x")),
				query(COOKIES + "DefineTables=Sales=Sheet2!A1:C3", "SELECT * FROM Sales"));
		// A defined name wins over the service's table of that name.
		assertEquals(Arrays.asList("Id", "COLUMN2", "column1"), query(COOKIES + "DefineTables=Table1=Sheet2!A1:C3", "SELECT * FROM Table1").get(0));
	}

	@Test
	void listsTablesAndColumnsAndFailsClearlyOnMissingTable() throws Exception
	{
		// An entry without = defines nothing.
		try (Connection connection = DriverManager.getConnection(COOKIES + "DefineTables=Sales=Sheet2!A1:C3,Bad")) {
			DatabaseMetaData meta = connection.getMetaData();
			List<String> tables = new ArrayList<String>();
			for (ResultSet rows = meta.getTables(null, null, null, null); rows.next();) {
				tables.add(rows.getString("TABLE_NAME"));
			}
			// Defined tables are listed ahead of the service's own tables.
			assertEquals(Arrays.asList("Sales", "Table1", "Table2"), tables);
			List<String> columns = new ArrayList<String>();
			// The lowercase table2 still finds Table2's columns.
			for (ResultSet rows = meta.getColumns(null, null, "table2", null); rows.next();) {
				columns.add(rows.getString("COLUMN_NAME") + " " + rows.getString("TYPE_NAME") + " " + rows.getInt("DATA_TYPE"));
			}
			// DATA_TYPE holds java.sql.Types codes: 4 is INTEGER and 12 is VARCHAR.
			assertEquals(Arrays.asList("Id int 4", "column1 string 12"), columns);
		}
		SQLException e = assertThrows(SQLException.class, () -> query(COOKIES, "SELECT * FROM Nope"));
		// A missing table fails when the query runs, with exactly this message.
		assertEquals("The table Nope does not exist.", e.getMessage());
	}

	@Test
	void reportsTelemetryOncePerRowUnlessDisabled() throws Exception
	{
		for (boolean disabled : new boolean[] { false, true }) {
			try (Connection connection = DriverManager.getConnection(COOKIES + "DisableTelemetry=" + disabled)) {
				ResultSet rows = connection.createStatement().executeQuery("SELECT column1 FROM Table2");
				// The empty loop reads every row, so each one is reported.
				while (rows.next()) {
				}
				// Reading Table2's two rows gives getCount(3) a value of 2 with telemetry on, and
				// 0 with DisableTelemetry=true.
				assertEquals(disabled ? 0 : 2, connection.unwrap(ExcelConnection.class).getTelemetryClient().getCount(3));
			}
		}
	}

	@Test
	void resolvesDefinedRanges() throws Exception
	{
		// Spaces around entries and around = are dropped, and the brackets around a sheet name are
		// removed, as the expected map shows.
		ExcelConnection connection = new ExcelConnection(COOKIES + "DefineTables=A=[Sheet 1]!a1:b2, B = Table2", null);
		TableMetadataReader reader = new TableMetadataReader();
		reader.init(new DataSourceContext(connection, null));
		// A TreeMap sorts the keys, so the string compares the same whatever order getTableRanges
		// returns them in.
		assertEquals("{A=Sheet 1!a1:b2, B=Table2}", new java.util.TreeMap<Object, Object>(reader.getTableRanges()).toString());
	}
}
