/*
 * Builds the errors of reading and running a query: a DataException whose message has {0}, {1}, ...
 * filled.
 */
package ElviRix;

public final class QueryErrors
{
	private QueryErrors()
	{
	}

	public static DataException create(String code, String message, Object[] args)
	{
		return FunctionErrors.create(code, message, args);
	}
}
