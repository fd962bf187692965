/*
 * A ValueFunction of one value: evaluate hands the first parameter (null when there is none) to
 * apply with the arguments.
 */
package ElviRix;

public abstract class ValueFunctionBase implements ValueFunction
{
	@Override
	public String evaluate(String[] parameters, String[] arguments) throws HttpTestException
	{
		String param = (parameters != null && parameters.length > 0) ? parameters[0] : null;
		return apply(param, arguments);
	}

	public abstract String apply(String param, String[] arguments) throws HttpTestException;
}
