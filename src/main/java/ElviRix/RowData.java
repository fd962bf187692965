/*
 * The rows a modify statement writes: its target columns and, per row, their values.
 */
package ElviRix;

import java.util.ArrayList;
import java.util.List;

public class RowData
{
	private final Column[] columns;
	private final List<Tuple<ColumnValue>> rows = new ArrayList<Tuple<ColumnValue>>();

	public RowData(Column[] columns)
	{
		this.columns = columns;
	}

	public Column[] getColumns()
	{
		return columns;
	}

	public List<Tuple<ColumnValue>> getRows()
	{
		return rows;
	}
}
