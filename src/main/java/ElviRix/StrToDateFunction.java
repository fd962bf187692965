/*
 * STRTODATE scalar function that parses its first argument with the pattern given in its second.
 */
package ElviRix;

import java.sql.Types;

public class StrToDateFunction
	extends ScalarFunction
{
	public StrToDateFunction()
	{
		super("STRTODATE", Types.TIMESTAMP, 2, 2);
	}

	@Override
	public Object evaluate(QueryContext pcontext, Object[] arguments)
			throws Exception
	{
		checkArguments(arguments);

		if (isNull(arguments[0])) {
			return null;
		}
		String dateString = converter.asString(arguments[0], "");
		String datePattern = converter.asString(arguments[1], "");

		try
		{
			// Any parse error yields null instead of an error, just as a null first argument does.
			return DateFormatter.parse(dateString, datePattern);
		}
		catch(Exception e) {}
		return null;
	}
}
