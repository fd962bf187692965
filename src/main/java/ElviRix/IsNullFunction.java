/*
 * Expression node for ISNULL: takes the value from the base FunctionExpression evaluation and
 * converts a non-null result to the type of the first argument.
 */
package ElviRix;

import java.util.List;

final class IsNullFunction
	extends FunctionExpression
{
	/**
	 * Type info of argument 0, computed on the first request and reused afterward.
	 */
	private TypeInfo cachedResult;

	public IsNullFunction(QueryDefinition pquery, List<Expression> exprs)
	{
		super(pquery, "ISNULL", exprs);
	}

	@Override
	public Object evaluate(QueryContext pcontext, DataRecord pcurrentRecord)
			throws Exception
	{
		Object val = super.evaluate(pcontext, pcurrentRecord);
		// Null is returned without conversion.
		if (val == null) {
			return null;
		}
		TypeInfo typeInfo = getTypeInfo(pcontext);
		return pcontext.getConverter().convert(val, typeInfo.dataType, typeInfo.scale, null);
	}

	@Override
	public TypeInfo getTypeInfo(QueryContext pcontext)
			throws Exception
	{
		if (cachedResult == null) {
			cachedResult = getArgument(0).getTypeInfo(pcontext);
		}
		return cachedResult;
	}
}
