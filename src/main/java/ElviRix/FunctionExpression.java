/*
 * A function call in a query (the SQL reader checks the name): the registry's ScalarFunction of
 * that name, applied to the values of the argument expressions; the result takes the function's
 * JDBC return type.
 */
package ElviRix;

import java.util.List;

public class FunctionExpression extends Expression
{
	private final ScalarFunction function;
	private final List<Expression> arguments;

	/** The query is the one the call is in; ? values are read from it through the context. */
	public FunctionExpression(QueryDefinition query, String name, List<Expression> arguments)
	{
		this.function = FunctionRegistry.create(name);
		this.arguments = arguments;
	}

	public Expression getArgument(int index)
	{
		return arguments.get(index);
	}

	@Override
	public Object evaluate(QueryContext context, DataRecord record) throws Exception
	{
		Object[] values = new Object[arguments.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = arguments.get(i).evaluate(context, record);
		}
		Object value = function.evaluate(context, values);
		return context.getConverter().convert(value, function.getReturnType(), 0, null);
	}

	@Override
	public TypeInfo getTypeInfo(QueryContext context) throws Exception
	{
		return new TypeInfo(function.getReturnType(), 0);
	}

	@Override
	public String getLabel()
	{
		return function.getName();
	}
}
