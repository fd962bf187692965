/*
 * Reads workbook data from an Excel Services REST endpoint and turns it into table and column
 * metadata, or into result rows, on a ConnectionContext. readTable picks one of three paths: a
 * cell range, one sheet, or all sheets. Each path builds a /Model/Ranges or /Model/Tables URL,
 * fetches it with fetchContent, and loads the reply into the shared resultRows through the Atom or
 * JSON row reader. Column names come from the first loaded row, and detectColumnType then samples
 * later rows of that same resultRows, so a load must come before each type detection. Metadata is
 * written as tablename, columnname# and columnType# properties, closed by endRecord.
 */
package ElviRix;

import java.util.ArrayList;
import java.util.Hashtable;

public class ExcelServiceReader
{
	/**
	 * Element map paths and names handed to the JSON row reader; cleared before each JSON load.
	 */
	private Hashtable<String, String> elementMappings = new Hashtable<String, String>();

	/**
	 * Row paths for the JSON row reader; each JSON load clears it before adding its own path.
	 */
	private ArrayList<String> rowPaths = new ArrayList<String>();

	/**
	 * Rows from the most recent Atom or JSON load, shared by every reader method; null until a
	 * load yields rows, and null again after an empty JSON response.
	 */
	private ArrayList<ResultRow> resultRows = null;

	/**
	 * Zero-based bounds set by parseRange, always ordered so that start is not past end; -1 until
	 * a range is parsed.
	 */
	private int startRow = -1;

	private int startCol = -1;

	private int endCol = -1;

	private int endRow = -1;

	/**
	 * Set from the showEmptyRows property in pushResult and reused by every later JSON load.
	 */
	private boolean showEmptyRows = true;

	/**
	 * Runs one HTTP call for the URL and returns the body. Any failure, an empty body, or a server
	 * error page saying the item does not exist becomes a ValidationException.
	 */
	protected static String fetchContent(ConnectionContext connProps, String query) throws HttpTestException
	{
		HttpConnection conn = new HttpConnection(HttpConfig.fromContext(connProps), connProps.getComponent());

		conn.setUrl(query);
		
		HttpRequest httpCall = null;
		HttpSender sender = new HttpSender();
		String responseContent = "";
		
		try
		{
			// Only the text after SPOIDCRL= is sent, as that cookie's value: for a cookies value
			// of "a=1; SPOIDCRL=xyz" the cookie becomes "xyz", and anything after it would stay in
			// the value.
			String cookie = connProps.getProperty("cookies");	
			if(!StringUtil.isNullOrEmpty(cookie))
			{
				String tag = "SPOIDCRL=";
				int start = cookie.indexOf(tag);
				if(start > -1)
					conn.addCookie("SPOIDCRL", cookie.substring(start + tag.length()));
			}
			
			httpCall = new HttpRequest(conn);
			httpCall.setSender(sender);
			
			httpCall.send();
			responseContent = sender.getContent();
		}
		catch(Exception e)
		{
			throw new ValidationException(e.getMessage());
		}
		finally
		{
			// The call is closed even when execute throws.
			httpCall.close();
		}
		if (StringUtil.isNullOrEmpty(responseContent))
			throw new ValidationException("Unable to get data from " + query);
		
		// Both phrases must appear, so other error pages are returned as ordinary content.
		if (responseContent.contains("Sorry, something went wrong")
				&& responseContent.contains("Item does not exist. It may have been deleted by another user."))
					throw new ValidationException("The file '" + connProps.getProperty("file")
							+ "' specified in connection string does not exist.");
		
		return responseContent;
	}

	/**
	 * A null tableName goes to readAllSheets whatever columnName holds; columnName is used only
	 * together with a table, where it is the cell range.
	 */
	protected void readTable(ConnectionContext connProps, String tableName, String columnName) throws HttpTestException
	{

		if ((tableName != null) && (columnName != null))
		{
			readRange(connProps, tableName, columnName);
		}
		else if (tableName != null)
		{
			readSheet(connProps, tableName);
		}
		else
		{
			readAllSheets(connProps);
		}
	}

	/**
	 * Describes one range such as Sheet1 with A1:C20. It records tablename as Sheet1!A1:C20,
	 * parses the bounds, fetches at most RowScanDepth rows after the first, and writes one
	 * columnname#/columnType# pair per column before a single endRecord.
	 */
	private void readRange(ConnectionContext connProps, String sheetName, String range) throws HttpTestException
	{
		connProps.addProperty("tablename", sheetName + "!" + range);
		String tableName = ODataUtil.encodeKey(sheetName, true);

		String url = connProps.getProperty("url");
		boolean containHeader = StringUtil.toBoolean(connProps.getProperty("header"), true);
		int rowScanDepth = StringUtil.toInt(connProps.getProperty("RowScanDepth"), 50);
		// The range A1:Z100 is read without a header unless definetables lists this exact
		// sheet!range.
		if (range.equals("A1:Z100") && StringUtil.nullToDefault(connProps.getProperty("definetables"), "").contains(sheetName + "!" + range) == false)
			containHeader = false;
		
		// parseRange expects the two corners split by |, so A1:C20 is passed as A1|C20.
		parseRange(StringUtil.replace(range, ":", "|"));
		
		if (containHeader)
		{
			if (StringUtil.equalsIgnoreCase(connProps.getProperty("typeDetectionScheme"), "none"))
			{
				// With type detection off only the header row is needed, e.g. A1:C20 becomes
				// A1:C1.
				range = rangeAddress(startRow, startCol, startRow, endCol);
			}
			// Caps the fetch at the first row plus RowScanDepth rows: rows 0 to 199 over three
			// columns with a depth of 50 become A1:C51.
			if (Math.abs(endRow - startRow) > rowScanDepth)
				range = rangeAddress(startRow, startCol, startRow + rowScanDepth, endCol);

			// The Ranges key is the encoded sheet name, then !, then the range normalized with |
			// between its corners.
			String formula = tableName + "!" + StringUtil.normalize(StringUtil.replace(range, ":", "|"));

			String tableObject = ODataUtil.encodeKey(formula, false);
			String query = StringUtil.format(url + "/Model/Ranges({0})?$format=atom", new String[] { tableObject });
			try
			{
				
				loadAtomRows(connProps, "/entry/content/x:range/x:row", fetchContent(connProps, query));

				if ((resultRows != null) && (resultRows.size() > 0))
				{
					// Width comes from the parsed bounds, so a header name is read for every
					// column of the requested range.
					int colCount = countColumns();

					ArrayList<String> headerNames = readHeaderNames(resultRows.get(0), colCount);

					for (int i = 0; i < colCount; i++)
					{
						// Each column adds its name and then its detected type, with i counting
						// from 0 at the range's first column.
						connProps.addProperty("columnname#", headerNames.get(i));
						connProps.addProperty("columnType#", detectColumnType(connProps, resultRows, i, headerNames.get(i), "atom", 1));
					}
				}
			}
			catch(Exception e)
			{
				throw new HttpTestException("query", StringUtil.getErrorMessage(e));
			}
		}
		else if ((startCol != -1) && (endCol != -1))
		{
			if (Math.abs(endRow - startRow) > rowScanDepth)
				range = rangeAddress(startRow, startCol, startRow + rowScanDepth, endCol);

			String formula = tableName + "!" + StringUtil.normalize(StringUtil.replace(range, ":", "|"));

			String tableObject = ODataUtil.encodeKey(formula, false);
			String query = StringUtil.format(url + "/Model/Ranges({0})?$format=atom", new String[] { tableObject });

			loadAtomRows(connProps, "/entry/content/x:range/x:row", fetchContent(connProps, query));

			// Without a header, columns are named by their sheet letters, and i - startCol, the
			// column's place in the range, selects the c_i fields that are sampled from row 0 on.
			for (int i = startCol; i < endCol + 1; i++)
			{
				String columnName = columnLetters(i);
				if (StringUtil.isNullOrEmpty(columnName))
					continue;

				connProps.addProperty("columnname#", columnName);
				connProps.addProperty("columnType#", detectColumnType(connProps, resultRows, i - startCol, columnName, "atom", 0));			}
		}
		// One record describes the whole range, even when nothing was loaded.
		connProps.endRecord();
	}

	/**
	 * Inclusive width of the parsed columns, e.g. columns 0 through 2 give 3.
	 */
	private int countColumns()
	{
		int colCount = 0;
		if (endCol >= startCol)
			colCount = endCol - startCol + 1;
		return colCount;
	}

	/**
	 * Reads the formatted header values c_fv, c_1_fv, c_2_fv and so on from the row, then replaces
	 * each null or empty name with a generated COLUMNn not already in the list.
	 */
	private static ArrayList<String> readHeaderNames(ResultRow row, int columnNumber) throws HttpTestException
	{
		ArrayList<String> headerName = new ArrayList<String>();
		String fieldName = "c_fv";

		for (int i = 0; i < columnNumber; i++)
		{
			if (i > 0)
				fieldName = "c_" + i + "_fv";
			
			headerName.add(i, row.getValue(fieldName));
		}
		if (headerName.size() > 0)
		{
			for (int i = 0; i < headerName.size(); i++)
				if (StringUtil.isNullOrEmpty(headerName.get(i)))
					headerName.set(i, generateColumnName(headerName));
		}
		return headerName;
	}

	/**
	 * Returns the first of COLUMN1, COLUMN2 and so on that is absent from the list, compared
	 * without case. For headers Id, empty and column1, the empty one becomes COLUMN2.
	 */
	private static String generateColumnName(ArrayList<String> headerName)
	{
		int i = 1;
		do
		{
			String name = "COLUMN" + i++;
			boolean same = false;

			for (String n : headerName)
				if ((n != null) && (StringUtil.equalsIgnoreCase(name, n)))
				{
					same = true;
					break;
				}
			
			if (same == false) return name;
		} while (true);
	}

	/**
	 * Guesses a column type from up to RowScanDepth rows, sampled from firstRow on (1 past a
	 * header row, 0 without one). Returns string when there are no rows, when detection is off,
	 * or when the detector reports unknown.
	 */
	private String detectColumnType(ConnectionContext connProps, ArrayList<ResultRow> rows, int index, String columnName, String format, int firstRow) throws HttpTestException {
		if ((rows == null) || (rows.size() < 1))
			return "string";
		
		if (StringUtil.equalsIgnoreCase(connProps.getProperty("typeDetectionScheme"), "none"))
			return "string";
		
		int rowScanDepth = StringUtil.toInt(connProps.getProperty("RowScanDepth"), 50);
		// count bounds the sample: with a depth of 50 and 200 rows, only rows 1 to 49 are sampled.
		int count = rows.size() > rowScanDepth ? rowScanDepth : rows.size();

		// JSON rows name their fields _i_v and _i_fv; Atom rows use c_v/c_fv for column 0 and
		// c_i_v/c_i_fv for the others.
		String columnStr = "_" + index + "_v";
		String columnFormatedStr = "_" + index + "_fv";

		if (format.equals("atom"))
		{
			if (index == 0)
			{
				columnStr = "c_v";
				columnFormatedStr = "c_fv";
			}
			else
			{
				columnStr = "c_" + index + "_v";
				columnFormatedStr = "c_" + index + "_fv";
			}
		}
		// On by default: #REF! cells are sampled as null so a broken reference does not sway the
		// detected type.
		boolean ignoreCalcError = StringUtil.toBoolean(connProps.getProperty("IgnoreCalcError"), true);
		
		TypeDetectionOptions options = new TypeDetectionOptions();

		// PreferredDateFormats is multi-valued; all its values are passed to the detector in
		// order.
		int preferredFormatCount = connProps.getValueCount("PreferredDateFormats");	
		if(preferredFormatCount > 0)
		{
			String[] dateFormats = new String[preferredFormatCount];
			for(int i = 0; i < preferredFormatCount; i++)
				dateFormats[i] = connProps.getValue("PreferredDateFormats", i);
			
			options.preferredDateFormats = dateFormats;
		}
		
		TypeDetector typeDetector = new TypeDetector(options);

		// with a header in the first row, sampling starts at the second one
		for (int i = firstRow; i < count; i++)
		{
			// The formatted value is preferred, with the raw value used when it is absent.
			String sample = rows.get(i).getValue(columnFormatedStr);
			if (sample == null)
				sample = rows.get(i).getValue(columnStr);
			
			if(ignoreCalcError && sample != null && StringUtil.equalsIgnoreCase(sample, "#REF!"))
				sample = null;

			typeDetector.addSample(columnName, sample);
		}

		if (!typeDetector.getDetectedType(columnName).equals("unknown"))
			return typeDetector.getDetectedType(columnName);
		
		return "string";
	}

	/**
	 * Describes one whole sheet. getColumnNames loads the sheet's rows into resultRows and returns
	 * the first row's values, which then feed detectColumnType. Empty names are skipped but keep
	 * their index, so field names stay aligned with columns.
	 */
	private void readSheet(ConnectionContext connProps, String sheetName) throws HttpTestException
	{
		PropertyValidator.require("url", connProps);
		PropertyValidator.require("format", connProps);

		String url = connProps.getProperty("url");
		String format = connProps.getProperty("format");

		ArrayList<String> columnNames = getColumnNames(connProps, url, sheetName, format);

		connProps.addProperty("tablename", sheetName);

		for (int i = 0; i < columnNames.size(); i++)
			if (!StringUtil.isNullOrEmpty(columnNames.get(i)))
			{
				connProps.addProperty("columnname#", columnNames.get(i));
				connProps.addProperty("columnType#", detectColumnType(connProps, resultRows, i, columnNames.get(i), format, 1));
			}
		connProps.endRecord();
	}

	/**
	 * Lists every sheet, then repeats the readSheet steps for each one and ends one record per
	 * sheet; getColumnNames reloads resultRows for each sheet before its types are detected.
	 */
	private void readAllSheets(ConnectionContext connProps) throws HttpTestException
	{
		PropertyValidator.require("url", connProps);
		PropertyValidator.require("format", connProps);

		String url = connProps.getProperty("url");
		String format = connProps.getProperty("format");

		ArrayList<String> sheetNames = getTableNames(connProps, url, format);
		if ((sheetNames != null) && (sheetNames.size() > 0))
			for (int k = 0; k < sheetNames.size(); k++)
			{
				String sheetName = sheetNames.get(k);

				ArrayList<String> columnNames = getColumnNames(connProps, url, sheetName, format);

				connProps.addProperty("tablename", sheetName);

				for (int i = 0; i < columnNames.size(); i++)
					if (!StringUtil.isNullOrEmpty(columnNames.get(i)))
					{
						connProps.addProperty("columnname#", columnNames.get(i));
						connProps.addProperty("columnType#", detectColumnType(connProps, resultRows, i, columnNames.get(i), format, 1));
					}
					connProps.endRecord();
			}
	}

	/**
	 * Fetches a query result and adds every row that has at least one column to the connection's
	 * record, ending a record after each row; a load with no rows adds nothing. Any failure is
	 * rethrown as an HttpTestException tagged pushQueryResult.
	 */
	protected void pushResult(ConnectionContext connProps, String query, String dataFormat)
		throws HttpTestException
	{
		try
		{
			String responseContent = fetchContent(connProps, query);

			// Stored before loading, so this load and later JSON loads use the same setting.
			showEmptyRows = StringUtil.toBoolean(connProps.getProperty("showEmptyRows"), true);
			
			if (dataFormat.equals("atom"))
			{
				loadAtomRows(connProps, "/entry/content/x:range/x:row", responseContent);
			}
			else
			{
				elementMappings.clear();
				rowPaths.clear();
				rowPaths.add("/json/rows[i]");
				elementMappings.put("elementmappath#1", "/json/name");
				elementMappings.put("elementmapname#1", "name");

				loadJsonRows(connProps, responseContent, showEmptyRows);
			}
			if ((resultRows == null) || (resultRows.size() <= 0))
				return;
			
			for(int i=0; i<resultRows.size(); i++)
			{
				if(resultRows.get(i).getColumns().getItems().size() != 0)  {
					connProps.getRecord().add(resultRows.get(i));
					connProps.endRecord();
				}
			}
		}
		catch(Exception e)
		{
			throw new HttpTestException("pushQueryResult", StringUtil.getErrorMessage(e));
		}
	}

	/**
	 * Loads the table through /Model/Tables(key) in the given format and returns the first row's
	 * values as column names. The column count comes from the first row's *_fv (Atom) or _*_v
	 * (JSON) value, and is 0 if that value is missing or not a number.
	 */
	private ArrayList<String> getColumnNames(ConnectionContext connProps, String url, String tableName, String dataFormat) throws HttpTestException {
		String tableObject = ODataUtil.encodeKey(tableName, true);

		String query = StringUtil.format(url + "/Model/Tables({0})?$format={1}", new String[] { tableObject, dataFormat });

		ArrayList<String> columnNames = new ArrayList<String>();
		try
		{
			String responseContent = fetchContent(connProps, query);

			if (dataFormat.equals("atom"))
			{
				loadAtomRows(connProps, "/entry/content/x:range/x:row", responseContent);
			}
			else
			{
				elementMappings.clear();
				rowPaths.clear();
				rowPaths.add("/json/rows[i]");
				elementMappings.put("elementmappath#1", "/json/name");
				elementMappings.put("elementmapname#1", "name");

				loadJsonRows(connProps, responseContent, showEmptyRows);
			}

			if ((resultRows != null) && (resultRows.size() > 0))
			{
	        	String countColumn = "_*_v";
	        	if(dataFormat.equals("atom"))
	        		countColumn = "*_fv";
	        	
				int columnCount = StringUtil.toInt(resultRows.get(0).getValue(countColumn), 0);
				for (int i = 0; i < columnCount; i++)
				{
					String columnStr = "_" + i + "_v";

					if (dataFormat.equals("atom"))
					{
						if (i == 0)
							columnStr = "c_fv";
						else
							columnStr = "c_" + i + "_fv";
					}
					
					columnNames.add(resultRows.get(0).getValue(columnStr));
				}
			}
			return columnNames;
		}
		catch(Exception e)
		{
			throw new HttpTestException("GetColumnName", StringUtil.getErrorMessage(e));

		}
	}

	/**
	 * Returns one name per loaded row: title for Atom entries under /feed/entry, or name for JSON
	 * rows under /items. An empty load gives an empty list.
	 */
	protected ArrayList<String> getTableNames(ConnectionContext connProps, String url, String dataFormat) throws HttpTestException
	{
		String query = url + "/Model/Tables?$format=" + dataFormat;
		try
		{
			String responseContent = fetchContent(connProps, query);
			ArrayList<String> sheetNames = new ArrayList<String>();

			if (dataFormat.equals("atom"))
			{
				loadAtomRows(connProps, "/feed/entry", responseContent);
			}
			else
			{
				elementMappings.clear();
				rowPaths.clear();
				rowPaths.add("/items");
				loadJsonRows(connProps, responseContent, showEmptyRows);
			}

			if ((resultRows == null) || (resultRows.size() <= 0))
				return sheetNames;
			
			for (ResultRow row : resultRows)
			{
				String tablename = "name";
				if (dataFormat.equals("atom"))
					tablename = "title";
				
				sheetNames.add(row.getValue(tablename));
			}

			return sheetNames;
		}
		catch(Exception e)
		{
			throw new HttpTestException("GetTableName", StringUtil.getErrorMessage(e));
		}
	}

	/**
	 * An empty response sets resultRows to null, so callers see no rows instead of rows left from
	 * an earlier load.
	 */
	private void loadJsonRows(ConnectionContext connProps, String json, boolean showEmptyRows) throws HttpTestException
	{
		JsonRowReader jsonLoader = null;

		if (!StringUtil.isNullOrEmpty(json))
		{
			jsonLoader = new JsonRowReader(connProps);
			jsonLoader.setFlatten(false);
			jsonLoader.setMappings(this.elementMappings, this.rowPaths, true);
			jsonLoader.setDetectTypes(true);
			jsonLoader.setShowEmptyRows(showEmptyRows);

			jsonLoader.parse(json);
			this.resultRows = jsonLoader.getRows();
		}
		else
		{
			this.resultRows = null;
		}
	}

	/**
	 * Unlike the JSON path, an empty response here leaves resultRows unchanged.
	 */
	private void loadAtomRows(ConnectionContext connProps, String rowPath, String responseText) throws HttpTestException
	{
		if (!StringUtil.isNullOrEmpty(responseText))
		{
			AtomRowReader atomLoader = new AtomRowReader(connProps);
			atomLoader.setMappings(null, rowPath, true);
			atomLoader.parse(responseText);

			this.resultRows = atomLoader.getRows();
		}
	}

	/**
	 * Sets the bounds from A1-style text with | between the corners, taking min and max so that
	 * C5|A2 gives rows 1 to 4 and columns 0 to 2. A single cell sets start and end to the same
	 * values; a | with either side empty throws.
	 */
	private void parseRange(String cell) throws HttpTestException
	{
		int sep = cell.indexOf('|');
		if (sep != -1)
		{
			String cell1 = cell.substring(0, sep);
			String cell2 = cell.substring(sep + 1);
			if ((StringUtil.isNullOrEmpty(cell1)) || (StringUtil.isNullOrEmpty(cell2)))
			{
				throw new HttpTestException("Query", "Invalid cell name: " + cell + ".");
			}
			
			long cellIndex1 = toCellIndex(cell1);
			int col1 = (int) cellIndex1;
			// The row sits in the high 32 bits; the unsigned shift and the cast recover it, and a
			// row of -1 comes back as -1.
			int row1 = (int) (cellIndex1 >>> 32 & 0xFFFFFFFF);

			long cellIndex2 = toCellIndex(cell2);
			int col2 = (int) cellIndex2;
			int row2 = (int) (cellIndex2 >>> 32 & 0xFFFFFFFF);

			this.startRow = (row1 < row2 ? row1 : row2);
			this.endRow = (row1 > row2 ? row1 : row2);

			this.startCol = (col1 < col2 ? col1 : col2);
			this.endCol = (col1 > col2 ? col1 : col2);
		}
		else
		{
			long cellIndex = toCellIndex(cell);
			this.endCol = ((int) cellIndex);
			this.startCol = this.endCol;

			this.endRow = ((int) (cellIndex >>> 32 & 0xFFFFFFFF));
			this.startRow = this.endRow;
		}
	}

	/**
	 * Turns a zero-based column index into letters in bijective base 26: 0 gives A, 25 gives Z,
	 * and 27 gives AB, because 28 splits into remainder 2 for B and 1 for A.
	 */
	private static String columnLetters(int colIndex)
	{
		StringBuffer colLetters = new StringBuffer();

		colIndex++;
		
		while (colIndex > 0)
		{
			int num = colIndex % 26;
			// A remainder of 0 stands for Z, not a zero digit, which is why 26 is used and then
			// subtracted before dividing.
			if (num == 0) num = 26;
				
			colIndex = (colIndex - num) / 26;

			colLetters.insert(0, (char) (65 + num - 1));
		}
		return colLetters.toString();
	}

	private static String cellAddress(int row, int col)
	{
		String columnName = columnLetters(col);

		// Rows are zero-based inside this class, so row 0 with column 2 becomes C1.
		return columnName + (row + 1);
	}

	/**
	 * Joins two zero-based corners as A1-style text, e.g. (0, 0, 50, 2) gives A1:C51.
	 */
	public static String rangeAddress(int r1, int c1, int r2, int c2)
	{
		String topLeft = cellAddress(r1, c1);
		String bottomRight = cellAddress(r2, c2);

		return topLeft + ":" + bottomRight;
	}

	// zero-based row in the high 32 bits, zero-based column in the low 32 bits
	private long toCellIndex(String cellName)
	{
		int col = 0;
		int row = 0;

		int i = 0;
		// Letters of either case add up as base-26 digits that start at 1, so AB gives 28 before
		// the decrement; the first non-letter ends the column part.
		for (i = 0; i < cellName.length(); i++)
		{
			char ch = cellName.charAt(i);

			if ((ch >= 'a') && (ch <= 'z'))
			{
				col = col * 26 + ch - 'a' + 1;
			}
			else
			{
				if ((ch < 'A') || (ch > 'Z')) {
					break;
				}
				col = col * 26 + ch - 'A' + 1;
			}

		}

		col--;
		// Digits after the letters form the one-based row, so AB12 yields column 27 and row 11.
		// With no letters or no digits, the decrement leaves -1.
		for (; i < cellName.length(); i++)
		{
			char ch = cellName.charAt(i);
			if ((ch < '0') || (ch > '9')) {
				break;
			}
			row = row * 10 + cellName.charAt(i) - '0';
		}

		row--;
		// The masks keep a negative column from spilling into the row bits.
		return (row & 0xFFFFFFFFL) << 32 | col & 0xFFFFFFFFL;
	}
}
