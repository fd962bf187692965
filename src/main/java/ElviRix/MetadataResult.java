/*
 * The rows a metadata provider builds: the request's criteria (catalogname, schemaname,
 * tablename) and a table of rows written by position, whose columns are named by the index map
 * the provider registers. getMetadata() gives the table; addRow() keeps its current row and
 * starts the next.
 */
package ElviRix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MetadataResult {
	private final Hashtable<String, String> criteria = new Hashtable<String, String>();
	private final Table table = new Table();

	public static class Table {
		private boolean indexed = false;
		private Map<String, Integer> columnIndexes = new HashMap<String, Integer>();
		private Vector currentRow = new Vector();
		private final List<Vector> rows = new ArrayList<Vector>();

		public void setIndexed(boolean indexed) {
			this.indexed = indexed;
		}

		public void setColumnIndexes(Map columnIndexes) {
			this.columnIndexes = columnIndexes;
		}

		public Vector getCurrentRow() {
			return currentRow;
		}

		public List<Vector> getRows() {
			return rows;
		}

		/** The value in the named column (matched without case) of a row, or null. */
		public String getValue(int row, String column) {
			Integer index = indexed ? columnIndexes.get(column.toLowerCase()) : null;
			Vector values = rows.get(row);
			return index == null || index >= values.size() ? null : (String)values.get(index);
		}
	}

	public Table getMetadata() {
		return table;
	}

	public String getCriterion(String name) {
		return criteria.get(name.toLowerCase());
	}

	public void setCriterion(String name, String value) {
		if (value != null) {
			criteria.put(name.toLowerCase(), value);
		}
	}

	public void addRow() {
		table.rows.add(table.currentRow);
		table.currentRow = new Vector();
	}
}
