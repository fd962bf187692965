/*
 * Rows held in memory, with their column names: the rows a table or range read gives, and the
 * rows of a metadata result.
 */
package ElviRix;

import java.util.List;

class RowList implements DataRecord
{
	private final String[] names;
	private final List<Object[]> rows;
	private int index = -1;

	RowList(String[] names, List<Object[]> rows)
	{
		this.names = names;
		this.rows = rows;
	}

	@Override
	public boolean next()
	{
		return ++index < rows.size();
	}

	@Override
	public Object getValue(int column)
	{
		return rows.get(index)[column];
	}

	@Override
	public Object getValue(String column) throws DataException
	{
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(column)) {
				return getValue(i);
			}
		}
		throw CoreErrors.create("Query", "Unknown column: {0}.", new Object[] { column });
	}

	@Override
	public void close()
	{
		index = rows.size();
	}
}
