/*
 * Exercises ExcelServiceReader directly, without JDBC, against a StandInServer on a free port. It
 * covers listing tables, describing tables and ranges into PropertySet records, pushing rows in
 * Atom and JSON, refused requests, and the URL and address helpers. Each test builds a
 * ConnectionContext through context; readTable and pushResult add records to that context, and
 * describe expects exactly one. lastRequest shows which range address the reader actually asked
 * the server for.
 */
package ElviRix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stub.StandInServer;

class ExcelServiceReaderTest
{
	/**
	 * Both fields are set once in start; url carries the server's port, and refusedRequests
	 * changes url briefly and then restores it.
	 */
	static StandInServer server;
	static String url;

	@BeforeAll
	static void start() throws Exception
	{
		// Port 0 lets the system choose a free port, which then goes into url.
		server = StandInServer.start(0, Paths.get("target/standin"));
		url = "https://contoso.sharepoint.com:" + server.getPort() + "/sites/sales/_vti_bin/ExcelRest.aspx/Shared%20Documents/Book1.xlsx";
	}

	@AfterAll
	static void stop()
	{
		server.stop();
	}

	/** A context with url, format, file and the cookie Book1 requires, then name, value pairs (a repeated name adds a value). */
	static ConnectionContext context(String... props)
	{
		PropertySet set = new PropertySet();
		set.setValue("url", url);
		set.setValue("format", "atom");
		set.setValue("file", "Shared Documents/Book1.xlsx");
		set.setValue("cookies", "FedAuth=1; SPOIDCRL=book1-reader");
		// A name's first appearance uses setValue and so replaces a default set above, for example
		// context("format", "json") overrides atom.
		for (int i = 0; i < props.length; i += 2)
			if (Arrays.asList(props).subList(0, i).contains(props[i]))
				set.addValue(props[i], props[i + 1]);
			else
				set.setValue(props[i], props[i + 1]);
		return new ConnectionContext(set, new ComponentBase());
	}

	static List<String> values(PropertySet record, String name)
	{
		// Copies every value of a multi-valued property in order, such as one columnname per
		// column.
		String[] values = new String[record.getValueCount(name)];
		for (int i = 0; i < values.length; i++)
			values[i] = record.getValueAt(name, i);
		return Arrays.asList(values);
	}

	static PropertySet describe(ConnectionContext ctx, String table, String range) throws Exception
	{
		new ExcelServiceReader().readTable(ctx, table, range);
		// A single named table or range must produce exactly one record.
		assertEquals(1, ctx.getRecords().size());
		return ctx.getRecords().get(0);
	}

	static String lastRequest()
	{
		// The last URL the server received, used to check the range address the reader built.
		return server.requests().get(server.requests().size() - 1);
	}

	@Test
	void listTables() throws Exception
	{
		// Both formats must list the same table names in the same order.
		for (String format : new String[] { "atom", "json" })
			assertEquals(Arrays.asList("Table1", "Table2"), new ExcelServiceReader().getTableNames(context(), url, format));
	}

	@Test
	void describeTable() throws Exception
	{
		for (String format : new String[] { "atom", "json" }) {
			PropertySet table = describe(context("format", format), "Table1", null);
			assertEquals("Table1", table.getValue("tablename"));
			// The column without a header name is left out.
			assertEquals(Arrays.asList("Name", "Amount", "Price", "Joined", "Active", "Due", "Ref", "Code"), values(table, "columnname"));
			// The third argument puts the format into any failure message.
			assertEquals(Arrays.asList("string", "int", "double", "datetime", "bool", "string", "int", "string"), values(table, "columnType"), format);
		}
	}

	@Test
	void describeTableDetectionSettings() throws Exception
	{
		// PreferredDateFormats is repeated, so both patterns go in as two values. Compared with
		// describeTable, the Due, Ref and Code columns detect differently under these settings.
		PropertySet table = describe(context("IgnoreCalcError", "false", "PreferredDateFormats", "yyyy", "PreferredDateFormats", "dd.MM.yyyy",
				"RowScanDepth", "3"), "Table1", null);
		assertEquals(Arrays.asList("string", "int", "double", "datetime", "bool", "datetime", "string", "int"), values(table, "columnType"));
		table = describe(context("TypeDetectionScheme", "none"), "Table1", null);
		// With TypeDetectionScheme none every column is string, so the distinct list has a single
		// entry.
		assertEquals(Arrays.asList("string"), values(table, "columnType").stream().distinct().toList());
	}

	@Test
	void describeAllTables() throws Exception
	{
		for (String format : new String[] { "atom", "json" }) {
			ConnectionContext ctx = context("format", format);
			// A null table name describes every table, giving one record per table in listing
			// order.
			new ExcelServiceReader().readTable(ctx, null, "A1:B2");
			assertEquals(2, ctx.getRecords().size());
			PropertySet table2 = ctx.getRecords().get(1);
			assertEquals("Table2", table2.getValue("tablename"));
			assertEquals(Arrays.asList("Id", "column1"), values(table2, "columnname"));
			assertEquals(Arrays.asList("int", "string"), values(table2, "columnType"), format);
		}
	}

	@Test
	void describeRangeWithHeader() throws Exception
	{
		// An empty header becomes the first COLUMNn not taken, in any case.
		PropertySet range = describe(context(), "Sheet2", "A1:C3");
		assertEquals("Sheet2!A1:C3", range.getValue("tablename"));
		assertEquals(Arrays.asList("Id", "COLUMN2", "column1"), values(range, "columnname"));
		assertEquals(Arrays.asList("int", "string", "string"), values(range, "columnType"));
		// In the request path the address keeps its !, and its : becomes |.
		assertTrue(lastRequest().endsWith("/Model/Ranges('Sheet2!A1|C3')?$format=atom"), lastRequest());

		// RowScanDepth caps the range fetched; corners in any order and case.
		range = describe(context("RowScanDepth", "2"), "Sheet1", "c20:a1");
		assertEquals(Arrays.asList("Name", "Amount", "Price"), values(range, "columnname"));
		// The corners c20 and a1 normalize to A1:C20, and a depth of 2 cuts the fetch to the
		// header plus two rows, ending at row 3.
		assertTrue(lastRequest().endsWith("Ranges('Sheet1!A1|C3')?$format=atom"), lastRequest());

		// Without type detection only the header row is fetched.
		range = describe(context("TypeDetectionScheme", "none"), "Sheet1", "A1:C20");
		assertEquals(Arrays.asList("string", "string", "string"), values(range, "columnType"));
		assertTrue(lastRequest().endsWith("Ranges('Sheet1!A1|C1')?$format=atom"), lastRequest());

		// A single cell with the header on gives one column, named by that cell's value.
		assertEquals(Arrays.asList("a"), values(describe(context(), "Sheet2", "B2"), "columnname"));
		HttpTestException e = assertThrows(HttpTestException.class, () -> describe(context(), "Sheet2", "A1:"));
		// A missing second corner fails, and the message shows the : already turned into |.
		assertEquals("Invalid cell name: A1|.", e.getMessage());
	}

	@Test
	void describeRangeWithoutHeader() throws Exception
	{
		PropertySet range = describe(context("Header", "false"), "Sheet2", "A1:C3");
		assertEquals(Arrays.asList("A", "B", "C"), values(range, "columnname"));
		// The first row is data and is sampled too, from the range's own first column on.
		assertEquals(Arrays.asList("string", "string", "string"), values(range, "columnType"));
		// B2:C2 is one data row here, so its sampled values give int and double.
		assertEquals(Arrays.asList("int", "double"), values(describe(context("Header", "false"), "Sheet1", "B2:C2"), "columnType"));

		// A1:Z100 has no header unless DefineTables names it, and RowScanDepth caps it.
		range = describe(context(), "Sheet2", "A1:Z100");
		// Columns A to Z give 26 names, with Z at index 25.
		assertEquals(26, range.getValueCount("columnname"));
		assertEquals("Z", range.getValueAt("columnname", 25));
		// Although rows up to 100 were asked for, the fetch stops at row 51.
		assertTrue(lastRequest().endsWith("Ranges('Sheet2!A1|Z51')?$format=atom"), lastRequest());
		range = describe(context("DefineTables", "T=Sheet2!A1:Z100"), "Sheet2", "A1:Z100");
		// Naming the same range in DefineTables makes its first row a header, so the names come
		// from row 1 and the empty ones get COLUMNn.
		assertEquals(Arrays.asList("Id", "COLUMN2", "column1", "COLUMN3"), values(range, "columnname").subList(0, 4));
	}

	@Test
	void readRows() throws Exception
	{
		ConnectionContext ctx = context();
		ExcelServiceReader reader = new ExcelServiceReader();
		// pushResult reads rows from a full URL. Atom records key cells as c_fv, c_1_v and c_1_fv,
		// while the JSON records below use _0_v and _1_v; _v holds the raw value and _fv the
		// formatted text, as 1234 against 1,234 shows.
		reader.pushResult(ctx, url + "/Model/Tables('Table1')?$format=atom", "atom");
		assertEquals(5, ctx.getRecords().size());
		assertEquals("Name", ctx.getRecords().get(0).getValue("c_fv"));
		assertEquals("1234", ctx.getRecords().get(4).getValue("c_1_v"));
		assertEquals("1,234", ctx.getRecords().get(4).getValue("c_1_fv"));

		// The same reader twice: each JSON load gives its rows once.
		for (String show : new String[] { "true", "false" }) {
			ctx = context("showEmptyRows", show);
			reader.pushResult(ctx, url + "/Model/Tables('Table1')?$format=json", "json");
			// With showEmptyRows=false one empty row is dropped, leaving 4 of 5.
			assertEquals(show.equals("true") ? 5 : 4, ctx.getRecords().size());
			PropertySet last = ctx.getRecords().get(ctx.getRecords().size() - 1);
			// Each JSON record also carries the table name under name.
			assertEquals(Arrays.asList("Cy", "1234", "1,234", "Table1"), Arrays.asList(last.getValue("_0_v"), last.getValue("_1_v"),
					last.getValue("_1_fv"), last.getValue("name")));
		}
	}

	@Test
	void refusedRequests()
	{
		// Book1 answers only with its cookie.
		assertThrows(HttpTestException.class, () -> new ExcelServiceReader().getTableNames(context("cookies", "SPOIDCRL=other"), url, "atom"));

		// A workbook that is not there.
		url = url.replace("Book1", "Book2");
		// The finally block restores url because it is a static field shared with the other tests.
		try {
			HttpTestException e = assertThrows(HttpTestException.class, () -> new ExcelServiceReader().getTableNames(context("file", "Shared Documents/Book2.xlsx"), url, "atom"));
			assertEquals("The file 'Shared Documents/Book2.xlsx' specified in connection string does not exist.", e.getMessage());
		} finally {
			url = url.replace("Book2", "Book1");
		}
	}

	@Test
	void urlEncodingAndAddresses() throws Exception
	{
		// The space is left as is, while * and . are percent-encoded, here in lower-case and
		// upper-case hex respectively.
		assertEquals("a b%2a%2E", ExcelUrlEncoder.encodeForUrl("a b*."));
		int[] status = new int[1];
		// onStatus hands the status code to the callback given to the constructor.
		new ExcelUrlEncoder((code, message) -> status[0] = code).onStatus(404, "Not Found");
		assertEquals(404, status[0]);
		// rangeAddress takes a zero-based start row, start column, end row and end column: rows 0
		// to 50 and columns 0 to 2 give A1:C51.
		assertEquals("A1:C51", ExcelServiceReader.rangeAddress(0, 0, 50, 2));
		// The corners are not reordered here, and column 702 becomes AAA, because the 26 single
		// letters and 676 letter pairs use indexes 0 to 701.
		assertEquals("Z10:AAA1", ExcelServiceReader.rangeAddress(9, 25, 0, 702));
	}
}
