/*
 * A function naming a range of datetimes: in WHERE, col = NAME() keeps rows with
 * start <= col < end.
 */
package ElviRix;

public abstract class DateRangeFunction
{
	protected final QueryContext context;

	protected DateRangeFunction(QueryContext context)
	{
		this.context = context;
	}

	public abstract String getName();

	public abstract TypedValue getStart();

	public abstract TypedValue getEnd();
}
