/*
 * Reads an Atom (XML) answer into rows. Each element at the row path is a row; each element below
 * it without child elements is a field named by its path below the row, the steps joined by _ and
 * a repeated element numbered from its second occurrence: c_v, c_fv, c_1_v, c_1_fv ... Element
 * mappings (elementmappath#n, elementmapname#n) add the text at a path of the document to every
 * row under a name.
 */
package ElviRix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class AtomRowReader
{
	/** The operation the rows are read for. */
	private final ConnectionContext context;
	private Hashtable<String, String> mappings;
	private String rowPath;
	private boolean rowFields = true;
	private ArrayList<ResultRow> rows = new ArrayList<ResultRow>();

	public AtomRowReader(ConnectionContext context)
	{
		this.context = context;
	}

	/** rowFields: whether a row gets the fields below it, not only the mapped ones. */
	public void setMappings(Hashtable<String, String> mappings, String rowPath, boolean rowFields)
	{
		this.mappings = mappings;
		this.rowPath = rowPath;
		this.rowFields = rowFields;
	}

	public void parse(String xml) throws HttpTestException
	{
		XmlDocument doc = new XmlDocument();
		try {
			doc.loadXml(xml);
		} catch (IllegalArgumentException e) {
			throw new HttpTestException("parse", e.getMessage(), e);
		}
		rows = new ArrayList<ResultRow>();
		List<String> steps = XmlDocument.steps(rowPath);
		String parent = "/" + String.join("/", steps.subList(0, steps.size() - 1));
		String rowName = XmlDocument.stepName(steps.get(steps.size() - 1));
		rowName = rowName.substring(rowName.indexOf(':') + 1);
		if (!doc.exists(parent))
			return;
		doc.setXPath(parent);
		int count = doc.getChildCount();
		for (int i = 1; i <= count; i++) {
			doc.setXPath(parent + "/[" + i + "]");
			if (!doc.getElementName().equals(rowName))
				continue;
			ResultRow row = new ResultRow();
			if (rowFields)
				readFields(doc, "", row);
			addMappings(doc, row);
			rows.add(row);
		}
	}

	public ArrayList<ResultRow> getRows()
	{
		return rows;
	}

	private static void readFields(XmlDocument doc, String prefix, ResultRow row)
	{
		String path = doc.getXPath();
		int count = doc.getChildCount();
		HashMap<String, Integer> seen = new HashMap<String, Integer>();
		for (int i = 1; i <= count; i++) {
			doc.setXPath(path + "/[" + i + "]");
			String name = doc.getElementName();
			int n = seen.merge(name, 1, Integer::sum) - 1;
			String field = (prefix.isEmpty() ? "" : prefix + "_") + (n == 0 ? name : name + "_" + n);
			if (doc.getChildCount() == 0)
				row.getColumns().addValue(field, doc.getText());
			else
				readFields(doc, field, row);
		}
		doc.setXPath(path);
	}

	private void addMappings(XmlDocument doc, ResultRow row)
	{
		for (int n = 1; mappings != null && mappings.containsKey("elementmappath#" + n); n++) {
			String path = mappings.get("elementmappath#" + n);
			if (doc.exists(path)) {
				doc.setXPath(path);
				row.getColumns().addValue(mappings.get("elementmapname#" + n), doc.getText());
			}
		}
	}
}
