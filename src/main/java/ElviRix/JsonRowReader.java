/*
 * Reads a JSON answer into rows. A row path ending in [i], or naming an array, gives one row per
 * item, else the value there is one row; paths that are missing give none, and a leading /json
 * stands for the top value. A row's fields are its scalars, named by their path below the row: the
 * steps joined by _, an array item named _ and its index and a repeated member numbered from its
 * second occurrence: _0_v, _0_fv, _1_v ... Element mappings (elementmappath#n, elementmapname#n) add
 * the value at a path of the document to every row under a name. With detectTypes a JSON null
 * reads as null and each value gets its type; with flatten a row that is an array gives one row per
 * item; without showEmptyRows, rows whose values are all null or empty are left out.
 */
package ElviRix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class JsonRowReader
{
	/** The operation the rows are read for. */
	private final ConnectionContext context;
	private Hashtable<String, String> mappings;
	private ArrayList<String> rowPaths = new ArrayList<String>();
	private boolean rowFields = true;
	private boolean flatten;
	private boolean detectTypes;
	private boolean showEmptyRows = true;
	private ArrayList<ResultRow> rows = new ArrayList<ResultRow>();
	private final TypeDetector typeDetector = new TypeDetector(null);

	public JsonRowReader(ConnectionContext context)
	{
		this.context = context;
	}

	/** rowFields: whether a row gets the fields below it, not only the mapped ones. */
	public void setMappings(Hashtable<String, String> mappings, ArrayList<String> rowPaths, boolean rowFields)
	{
		this.mappings = mappings;
		this.rowPaths = rowPaths;
		this.rowFields = rowFields;
	}

	public void setFlatten(boolean flatten)
	{
		this.flatten = flatten;
	}

	public void setDetectTypes(boolean detectTypes)
	{
		this.detectTypes = detectTypes;
	}

	public void setShowEmptyRows(boolean showEmptyRows)
	{
		this.showEmptyRows = showEmptyRows;
	}

	public void parse(String json) throws HttpTestException
	{
		JsonNode doc = new JsonNode();
		try {
			doc.loadJson(json);
		} catch (IllegalArgumentException e) {
			throw new HttpTestException("parse", e.getMessage(), e);
		}
		rows = new ArrayList<ResultRow>();
		for (String path : rowPaths) {
			boolean each = path.endsWith("[i]");
			path = withoutJsonRoot(each ? path.substring(0, path.length() - 3) : path);
			if (!moveTo(doc, path))
				continue;
			if (each || isArray(doc, path)) {
				int count = doc.getChildCount();
				for (int i = 1; i <= count; i++)
					readRow(doc, path + "/[" + i + "]");
			} else {
				readRow(doc, path);
			}
		}
	}

	public ArrayList<ResultRow> getRows()
	{
		return rows;
	}

	private void readRow(JsonNode doc, String path)
	{
		doc.setXPath(path);
		if (flatten && isArray(doc, path)) {
			int count = doc.getChildCount();
			for (int i = 1; i <= count; i++)
				readRow(doc, path + "/[" + i + "]");
			return;
		}
		ResultRow row = new ResultRow();
		boolean empty = readFields(doc, "", row);
		if (!showEmptyRows && empty)
			return;
		if (!rowFields)
			row = new ResultRow();
		for (int n = 1; mappings != null && mappings.containsKey("elementmappath#" + n); n++)
			if (moveTo(doc, withoutJsonRoot(mappings.get("elementmappath#" + n))))
				addField(row, mappings.get("elementmapname#" + n), doc.getValue());
		rows.add(row);
	}

	/** Adds the scalars below the cursor; true when all of them are null or empty. */
	private boolean readFields(JsonNode doc, String prefix, ResultRow row)
	{
		boolean empty = true;
		String path = doc.getXPath();
		int count = doc.getChildCount();
		HashMap<String, Integer> seen = new HashMap<String, Integer>();
		for (int i = 1; i <= count; i++) {
			doc.setXPath(path + "/[" + i + "]");
			String name = doc.getElementName();
			int n = seen.merge(name, 1, Integer::sum) - 1;
			String step = name.isEmpty() ? "_" + (i - 1) : (n == 0 ? name : name + "_" + n);
			String field = (prefix.isEmpty() ? "" : prefix + "_") + step;
			if (doc.getChildCount() > 0)
				empty &= readFields(doc, field, row);
			else
				empty &= StringUtil.isEmpty(addField(row, field, doc.getValue()));
		}
		doc.setXPath(path);
		return empty;
	}

	private String addField(ResultRow row, String name, String value)
	{
		if (detectTypes && "null".equals(value))
			value = null;
		PropertySet.Item item = row.getColumns().addValue(name, value);
		if (detectTypes && value != null)
			item.type = typeDetector.typeOf(value);
		return value;
	}

	private static String withoutJsonRoot(String path)
	{
		return path.equals("/json") ? "/" : path.startsWith("/json/") ? path.substring(5) : path;
	}

	private static boolean moveTo(JsonNode doc, String path)
	{
		try {
			doc.setXPath(path);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** Array items have no name. */
	private static boolean isArray(JsonNode doc, String path)
	{
		boolean array = doc.getChildCount() > 0 && moveTo(doc, path + "/[1]") && doc.getElementName().isEmpty();
		doc.setXPath(path);
		return array;
	}
}
