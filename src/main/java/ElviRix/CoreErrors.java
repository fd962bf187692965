/*
 * The errors the core raises: a DataException with a code and a message whose {0}, {1}, ... are
 * filled with the arguments.
 */
package ElviRix;

class CoreErrors
{
	static DataException create(String code, String message, Object[] args)
	{
		String[] values = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			values[i] = String.valueOf(args[i]);
		}
		return new DataException(code, StringUtil.format(message, values));
	}
}
