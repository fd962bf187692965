/*
 * One comparison of a WHERE clause: left op right, with op one of = <> != < <= > >=; a null side
 * keeps no row. With a date range function on the right of =, it keeps start <= left < end.
 */
package ElviRix;

public class Condition
{
	private final Expression left;
	private final String operator;
	private final Expression right;
	private final String rangeName;
	private DateRangeFunction range;

	public Condition(Expression left, String operator, Expression right, String rangeName)
	{
		this.left = left;
		this.operator = operator;
		this.right = right;
		this.rangeName = rangeName;
	}

	public boolean evaluate(QueryContext context, DataRecord record) throws Exception
	{
		Object value = left.evaluate(context, record);
		if (value == null) {
			return false;
		}
		ValueConverter converter = context.getConverter();
		if (rangeName != null) {
			if (range == null || range.context != context) {
				range = FunctionRegistry.createRange(rangeName, context);
			}
			Object start = range.getStart().getValue(), end = range.getEnd().getValue();
			return converter.toDateTime(value) != null && converter.compare(value, start) >= 0 && converter.compare(value, end) < 0;
		}
		Object other = right.evaluate(context, record);
		if (other == null) {
			return false;
		}
		int order = converter.compare(value, other);
		switch (operator) {
		case "=": return order == 0;
		case "<>": case "!=": return order != 0;
		case "<": return order < 0;
		case "<=": return order <= 0;
		case ">": return order > 0;
		default: return order >= 0;
		}
	}
}
