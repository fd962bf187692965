/*
 * Returns the smallest parameter as a formatted double; unparsable values count as 0 and no
 * parameters give 0, e.g. 3, x and -2 give -2.
 */
package ElviRix;

public class MinFunction implements ValueFunction
{
	@Override
	public String evaluate(String[] parameters, String[] arguments)
			throws HttpTestException
	{
		double min = 0.0D;
		for (int i = 0; i < parameters.length; i++)
		{
			double value = StringUtil.toDouble(parameters[i], 0.0D);
			
			if (i == 0)
				min = value;
			else
				min = Math.min(min, value);
		}
		
		return StringUtil.formatDouble(min);
	}
}
