/*
 * The rows of a SELECT: reads the table's rows, keeps those that pass every WHERE condition and
 * gives the select list's values (0-based, or by label). * stands for the context's columns.
 */
package ElviRix;

import java.util.ArrayList;
import java.util.List;

public class SelectCursor implements DataRecord
{
	private final QueryContext context;
	private final DataRecord rows;
	private final List<Condition> where;
	private final List<String> names = new ArrayList<String>();
	private final List<Expression> expressions = new ArrayList<Expression>();
	private Object[] values;

	/**
	 * Each item with a null expression (the * item) expands into one ColumnRef per name from
	 * context.getColumnNames(), in that order. This keeps names and expressions parallel, so index
	 * i means the same column in both: "a, *" over context columns x, y gives a, x, y.
	 */
	SelectCursor(QueryContext context, DataRecord rows, List<Column> columns, List<Condition> where)
	{
		this.context = context;
		this.rows = rows;
		this.where = where;
		for (Column column : columns) {
			if (column.getExpression() != null) {
				names.add(column.getName());
				expressions.add(column.getExpression());
			} else {
				for (String name : context.getColumnNames()) {
					names.add(name);
					expressions.add(new Expression.ColumnRef(name));
				}
			}
		}
	}

	public int getColumnCount()
	{
		return names.size();
	}

	public String getColumnName(int index)
	{
		return names.get(index);
	}

	public TypeInfo getTypeInfo(int index) throws Exception
	{
		return expressions.get(index).getTypeInfo(context);
	}

	@Override
	public boolean next() throws Exception
	{
		// A row that fails any condition is skipped by continuing this labeled loop. An empty
		// where list keeps every row. values is built fresh for each kept row, in select-list
		// order.
		rows:
		while (rows.next()) {
			for (Condition condition : where) {
				if (!condition.evaluate(context, rows)) {
					continue rows;
				}
			}
			values = new Object[expressions.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = expressions.get(i).evaluate(context, rows);
			}
			return true;
		}
		// Once the rows run out, values is cleared and next reports false.
		values = null;
		return false;
	}

	@Override
	public Object getValue(int index)
	{
		return values[index];
	}

	@Override
	public Object getValue(String column) throws DataException
	{
		// Lookup by label ignores case and returns the first match when two select items share a
		// label.
		for (int i = 0; i < names.size(); i++) {
			if (names.get(i).equalsIgnoreCase(column)) {
				return values[i];
			}
		}
		throw QueryErrors.create("Query", "Unknown column: {0}.", new Object[] { column });
	}

	@Override
	public void close() throws Exception
	{
		rows.close();
	}
}
