/*
 * A value in a query, computed for the current row: a column, a literal, a ? parameter or a
 * function call (FunctionExpression).
 */
package ElviRix;

public abstract class Expression
{
	public abstract Object evaluate(QueryContext context, DataRecord record) throws Exception;

	public abstract TypeInfo getTypeInfo(QueryContext context) throws Exception;

	/** The column label the value gets in a result when it has no alias. */
	public abstract String getLabel();

	/** A column of the row, read by name. */
	public static class ColumnRef extends Expression
	{
		private final String name;

		public ColumnRef(String name)
		{
			this.name = name;
		}

		@Override
		public Object evaluate(QueryContext context, DataRecord record) throws Exception
		{
			return record.getValue(name);
		}

		@Override
		public TypeInfo getTypeInfo(QueryContext context)
		{
			return context.getColumnType(name);
		}

		@Override
		public String getLabel()
		{
			return name;
		}
	}

	/** A text, number or NULL written in the query. */
	public static class Literal extends Expression
	{
		private final Object value;

		public Literal(Object value)
		{
			this.value = value;
		}

		@Override
		public Object evaluate(QueryContext context, DataRecord record)
		{
			return value;
		}

		@Override
		public TypeInfo getTypeInfo(QueryContext context)
		{
			return TypeInfo.of(value);
		}

		@Override
		public String getLabel()
		{
			return null;
		}
	}

	/** A ? parameter, numbered from 1 in the order of the text; its value is bound on the query. */
	public static class Parameter extends Expression
	{
		private final int index;

		public Parameter(int index)
		{
			this.index = index;
		}

		@Override
		public Object evaluate(QueryContext context, DataRecord record)
		{
			return context.getQuery().getParameter(index);
		}

		@Override
		public TypeInfo getTypeInfo(QueryContext context)
		{
			return TypeInfo.of(context.getQuery().getParameter(index));
		}

		@Override
		public String getLabel()
		{
			return null;
		}
	}
}
