/*
 * The stand-in's Excel Services REST API: /<site>/_vti_bin/ExcelRest.aspx/<file>/Model/Tables,
 * /Model/Tables('<name>') and /Model/Ranges('<sheet>!<A1>|<C20>'), in Atom (the default) or JSON
 * ($format=json), read from the workbook file <data>/<site>/<file>.txt. A workbook file has
 * "sheet NAME" lines, each followed by its rows with cells split by | (a cell holds its formatted
 * text; its raw value is the number, TRUE/FALSE or date serial the text stands for; =TODAY() is
 * today's date, as Excel computes it), "table
 * NAME = SHEET!A1:D5" lines, and may say "cookie VALUE": the SPOIDCRL cookie it then requires.
 * A workbook that is not there answers with SharePoint's error page. <file>/OData/$metadata answers
 * with the file <data>/<site>/<file>.metadata.xml; <file>/OData/RowsByCode?Code='x' computes the rows of
 * its function import from Table1.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExcelRestHandler implements HttpHandler
{
	/** Whether a request's SPOIDCRL cookie (null if none) may read a workbook that names a cookie (null if none). */
	public interface CookieCheck
	{
		boolean accepts(String cookie, String workbookCookie);
	}

	/** The one place that decides access; the sign-in part replaces it. */
	public static volatile CookieCheck cookieCheck = (cookie, workbookCookie) -> workbookCookie == null || workbookCookie.equals(cookie);

	private static final String SERVICE = "/_vti_bin/ExcelRest.aspx/";
	private static final String ATOM = "http://www.w3.org/2005/Atom";
	private static final String DATA_SERVICES = "http://schemas.microsoft.com/ado/2007/08/dataservices";
	private static final String EXCEL_REST = "http://schemas.microsoft.com/office/2008/07/excelservices/rest";

	private final Path data;

	public ExcelRestHandler(Path data)
	{
		this.data = data;
	}

	private static class Workbook
	{
		Map<String, List<List<String>>> sheets = new LinkedHashMap<String, List<List<String>>>();
		Map<String, String> tables = new LinkedHashMap<String, String>();
		String cookie;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		int service = path.indexOf(SERVICE);
		int model = path.indexOf("/Model/", service + 1);
		if (model < 0 && path.endsWith("/OData/RowsByCode"))
			model = path.length() - "/OData/RowsByCode".length(); // "/OData/" is as long as "/Model/"
		int odata = path.indexOf("/OData/$metadata", service + 1);
		if (service >= 0 && odata > 0) {
			// The workbook's OData $metadata: the file <data>/<site>/<file>.metadata.xml, under the workbook's cookie.
			String book = path.substring(1, service) + "/" + path.substring(service + SERVICE.length(), odata);
			Path meta = data.resolve(book + ".metadata.xml");
			Path txt = data.resolve(book + ".txt");
			if (!cookieCheck.accepts(cookie(ex), Files.isRegularFile(txt) ? read(txt).cookie : null))
				StandInServer.send(ex, 403, "text/plain", "403 FORBIDDEN");
			else
				StandInServer.send(ex, Files.isRegularFile(meta) ? 200 : 404, "application/xml", Files.isRegularFile(meta) ? Files.readString(meta) : "Not found: " + path);
			return;
		}
		if (service < 0 || model < 0) {
			StandInServer.send(ex, 404, "text/plain", "Not found: " + path);
			return;
		}
		Path file = data.resolve(path.substring(1, service) + "/" + path.substring(service + SERVICE.length(), model) + ".txt");
		if (!Files.isRegularFile(file)) {
			StandInServer.send(ex, 404, "text/html", "<html><head><title>Error</title></head><body><div id=\"ms-error\"><h1>Sorry, something went wrong</h1>"
					+ "<p>Item does not exist. It may have been deleted by another user.</p></div></body></html>");
			return;
		}
		Workbook book = read(file);
		if (!cookieCheck.accepts(cookie(ex), book.cookie)) {
			StandInServer.send(ex, 403, "text/plain", "403 FORBIDDEN");
			return;
		}
		// Any $format other than json, including none, gives Atom here, unlike Excel Services
		// REST, which also offers formats such as html and image.
		boolean json = String.valueOf(ex.getRequestURI().getQuery()).contains("$format=json");
		String self = "https://" + ex.getRequestHeaders().getFirst("Host") + path;
		String what = path.substring(model + "/Model/".length());

		String name = key(what);
		String range = null;
		if (what.equals("Tables")) {
			StandInServer.send(ex, 200, json ? "application/json" : "application/atom+xml", json ? tablesJson(book) : tablesAtom(book, self));
			return;
		}
		if (what.startsWith("Tables(") && name != null)
			range = book.tables.get(name);
		else if (what.startsWith("Ranges(") && name != null)
			range = name;
		if (what.equals("RowsByCode")) {
			String feed = rowsByCode(book, ex.getRequestURI().getQuery(), self);
			StandInServer.send(ex, feed == null ? 400 : 200, feed == null ? "text/plain" : "application/atom+xml", feed == null ? "Bad Request - Error in query syntax." : feed);
			return;
		}
		List<List<String>> rows = range == null ? null : cells(book, range);
		if (rows == null) {
			StandInServer.send(ex, 404, "text/plain", "The requested item was not found: " + what);
			return;
		}
		StandInServer.send(ex, 200, json ? "application/json" : "application/atom+xml", json ? rangeJson(name, rows) : rangeAtom(name, rows, self));
	}

	private static String cookie(HttpExchange ex)
	{
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>()))
			for (String part : header.split(";"))
				if (part.trim().startsWith("SPOIDCRL="))
					return part.trim().substring("SPOIDCRL=".length());
		return null;
	}

	/** The text of a ('...') key, '' read as '; null without one. */
	private static String key(String what)
	{
		int open = what.indexOf("('");
		if (open < 0 || !what.endsWith("')"))
			return null;
		return what.substring(open + 2, what.length() - 2).replace("''", "'");
	}

	private static Workbook read(Path file) throws IOException
	{
		Workbook book = new Workbook();
		List<List<String>> sheet = null;
		// A workbook is read from a line-based text file here, not from the workbook file itself
		// as Excel Services does.
		for (String line : Files.readAllLines(file)) {
			String t = line.trim();
			if (t.isEmpty() || t.startsWith("#"))
				continue;
			if (t.startsWith("sheet ")) {
				sheet = new ArrayList<List<String>>();
				book.sheets.put(t.substring(6).trim(), sheet);
			} else if (t.startsWith("table ")) {
				String[] parts = t.substring(6).split("=", 2);
				book.tables.put(parts[0].trim(), parts[1].trim());
			} else if (t.startsWith("cookie ")) {
				book.cookie = t.substring(7).trim();
			} else if (sheet != null) {
				List<String> row = new ArrayList<String>();
				for (String cell : t.split("\\|", -1))
					row.add(cell.trim().equalsIgnoreCase("=TODAY()") ? LocalDate.now().format(DateTimeFormatter.ofPattern("M/d/yyyy")) : cell.trim());
				sheet.add(row);
			}
		}
		return book;
	}

	/** The cells of SHEET!A1:C3 (or A1|C3, corners in either order); null for an unknown sheet. */
	private static List<List<String>> cells(Workbook book, String range)
	{
		int bang = range.lastIndexOf('!');
		String sheetName = range.substring(0, Math.max(bang, 0));
		if (sheetName.length() > 1 && sheetName.startsWith("'") && sheetName.endsWith("'"))
			sheetName = sheetName.substring(1, sheetName.length() - 1).replace("''", "'");
		List<List<String>> sheet = book.sheets.get(sheetName);
		if (sheet == null)
			return null;
		String[] corners = range.substring(bang + 1).split("[|:]");
		int[] a = cell(corners[0]);
		int[] b = cell(corners[corners.length - 1]);
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int r = Math.min(a[0], b[0]); r <= Math.max(a[0], b[0]); r++) {
			List<String> row = new ArrayList<String>();
			for (int c = Math.min(a[1], b[1]); c <= Math.max(a[1], b[1]); c++)
				row.add(r < sheet.size() && c < sheet.get(r).size() ? sheet.get(r).get(c) : "");
			rows.add(row);
		}
		return rows;
	}

	/** Zero-based row and column of an address such as AB12. */
	private static int[] cell(String address)
	{
		int col = 0;
		int i = 0;
		String s = address.trim().toUpperCase();
		for (; i < s.length() && Character.isLetter(s.charAt(i)); i++)
			col = col * 26 + s.charAt(i) - 'A' + 1;
		return new int[] { Integer.parseInt(s.substring(i)) - 1, col - 1 };
	}

	/** The raw value a cell's text stands for, as JSON: a number, true/false, a date serial, a string or null. */
	private static String value(String text)
	{
		if (text.isEmpty())
			return "null";
		if (text.equalsIgnoreCase("TRUE") || text.equalsIgnoreCase("FALSE"))
			return text.toLowerCase();
		String plain = text.replace(",", "");
		if (plain.matches("-?\\d+(\\.\\d+)?"))
			return plain;
		if (text.matches("\\d{1,2}/\\d{1,2}/\\d{4}"))
			return String.valueOf(ChronoUnit.DAYS.between(LocalDate.of(1899, 12, 30), LocalDate.parse(text, DateTimeFormatter.ofPattern("M/d/yyyy"))));
		return quote(text);
	}

	private static String tablesAtom(Workbook book, String self)
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xmlns=\"" + ATOM + "\" xmlns:x=\"" + EXCEL_REST + "\">");
		sb.append("<title type=\"text\">Tables</title><id>").append(esc(self)).append("</id><author><name /></author>");
		for (String name : book.tables.keySet()) {
			String link = esc(self + "('" + name + "')");
			sb.append("\n<entry><category term=\"ExcelServices.Table\" /><title>").append(esc(name)).append("</title><id>").append(link)
					.append("</id><link rel=\"self\" title=\"").append(esc(name)).append("\" href=\"").append(link).append("?$format=atom\" /></entry>");
		}
		return sb.append("\n</feed>\n").toString();
	}

	private static String tablesJson(Workbook book)
	{
		StringBuilder sb = new StringBuilder("{\"items\":[");
		for (String name : book.tables.keySet())
			sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"name\":").append(quote(name)).append("}");
		return sb.append("]}").toString();
	}

	private static String rangeAtom(String name, List<List<String>> rows, String self)
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<entry xmlns=\"" + ATOM + "\" xmlns:x=\"" + EXCEL_REST + "\">");
		sb.append("<title type=\"text\">").append(esc(name)).append("</title><id>").append(esc(self)).append("</id>");
		sb.append("<category term=\"ExcelServices.Range\" /><content type=\"application/xml\"><x:range name=\"").append(esc(name)).append("\">");
		for (List<String> row : rows) {
			sb.append("\n<x:row>");
			for (String text : row) {
				String v = value(text);
				sb.append("<x:c>").append(v.equals("null") ? "" : "<x:v>" + esc(v.startsWith("\"") ? text : v) + "</x:v>")
						.append("<x:fv>").append(esc(text)).append("</x:fv></x:c>");
			}
			sb.append("</x:row>");
		}
		return sb.append("\n</x:range></content></entry>\n").toString();
	}

	private static String rangeJson(String name, List<List<String>> rows)
	{
		StringBuilder sb = new StringBuilder("{\"name\":" + quote(name) + ",\"rows\":[");
		for (int r = 0; r < rows.size(); r++) {
			sb.append(r > 0 ? ",\n[" : "\n[");
			for (int c = 0; c < rows.get(r).size(); c++) {
				String text = rows.get(r).get(c);
				sb.append(c > 0 ? "," : "").append("{\"v\":").append(value(text)).append(",\"fv\":").append(quote(text)).append("}");
			}
			sb.append("]");
		}
		return sb.append("]}").toString();
	}

	/**
	 * The function import RowsByCode of the $metadata: an OData feed of the rows of Table1 whose Code
	 * cell reads as the Code parameter ('text'), Row their number; null without the parameter.
	 */
	private static String rowsByCode(Workbook book, String query, String self)
	{
		Matcher m = Pattern.compile("(?:^|&)Code='((?:[^']|'')*)'(?:&|$)").matcher(String.valueOf(query));
		if (!m.find())
			return null;
		List<List<String>> rows = cells(book, book.tables.get("Table1"));
		List<String> head = rows.get(0);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xmlns=\"" + ATOM + "\" xmlns:d=\"" + DATA_SERVICES + "\" xmlns:m=\"" + DATA_SERVICES + "/metadata\">");
		sb.append("<title type=\"text\">RowsByCode</title><id>").append(esc(self)).append("</id>");
		for (int r = 1; r < rows.size(); r++) {
			List<String> row = rows.get(r);
			// The function import is hard-wired: it always filters Table1 by its Code column,
			// whatever the metadata file declares. A real OData service runs the function its
			// service defines.
			if (!row.get(head.indexOf("Code")).equals(m.group(1).replace("''", "'")))
				continue;
			sb.append("\n<entry><id>").append(esc(self + "(" + r + ")")).append("</id><content type=\"application/xml\"><m:properties><d:Row>").append(r).append("</d:Row>");
			for (int c = 0; c < head.size(); c++) {
				String text = row.get(c), v = value(text), name = head.get(c);
				if (name.isEmpty())
					continue;
				if (text.matches("\\d{1,2}/\\d{1,2}/\\d{4}"))
					v = LocalDate.parse(text, DateTimeFormatter.ofPattern("M/d/yyyy")) + "T00:00:00";
				sb.append("<d:").append(name).append(v.equals("null") ? " m:null=\"true\" />" : ">" + esc(v.startsWith("\"") ? text : v) + "</d:" + name + ">");
			}
			sb.append("</m:properties></content></entry>");
		}
		return sb.append("\n</feed>\n").toString();
	}

	private static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String quote(String s)
	{
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
