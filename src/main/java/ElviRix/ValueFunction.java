/*
 * A function over text values: evaluate takes the values it works on (parameters) and the
 * settings that shape its result (arguments), and returns the result as text.
 */
package ElviRix;

public interface ValueFunction
{
	String evaluate(String[] parameters, String[] arguments) throws HttpTestException;
}
