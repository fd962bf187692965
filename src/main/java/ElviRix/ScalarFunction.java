/*
 * Base of the SQL scalar functions: a name, the JDBC type of the result and the allowed argument
 * count. A function that is a StringFunction is evaluated on the text form of its arguments.
 */
package ElviRix;

public abstract class ScalarFunction
{
	protected final ValueConverter converter = new ValueConverter();
	private final String name;
	private final int returnType;
	private final int minArgs;
	private final int maxArgs;

	/** A text function that counts its arguments itself. */
	protected ScalarFunction()
	{
		this(null, java.sql.Types.VARCHAR, 0, Integer.MAX_VALUE);
	}

	protected ScalarFunction(String name, int returnType, int minArgs, int maxArgs)
	{
		this.name = name;
		this.returnType = returnType;
		this.minArgs = minArgs;
		this.maxArgs = maxArgs;
	}

	public String getName()
	{
		return name;
	}

	public int getReturnType()
	{
		return returnType;
	}

	public Object evaluate(QueryContext context, Object[] args) throws Exception
	{
		String[] texts = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			texts[i] = converter.asString(args[i], null);
		}
		return ((StringFunction)this).evaluate(texts);
	}

	protected void checkArguments(Object[] args) throws DataException
	{
		if (args.length < minArgs || args.length > maxArgs) {
			String count = minArgs == maxArgs ? String.valueOf(minArgs) : minArgs + " to " + maxArgs;
			throw FunctionErrors.create(name, "The function {0} takes {1} arguments.", new Object[] { name, count });
		}
	}

	protected boolean isNull(Object value)
	{
		return value == null;
	}
}
