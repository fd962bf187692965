/*
 * Builds the errors of SQL functions: a DataException whose message has {0}, {1}, ... filled.
 */
package ElviRix;

public final class FunctionErrors
{
	private FunctionErrors()
	{
	}

	public static DataException create(String code, String message, Object[] args)
	{
		return new DataException(code, format(message, args));
	}

	/** Fills {0}, {1}, ... with the arguments as plain text. */
	public static String format(String message, Object[] args)
	{
		String[] texts = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			texts[i] = StringUtil.asString(args[i]);
		}
		return StringUtil.format(message, texts);
	}
}
