/*
 * Parses numeric function arguments given as text and reports the ones that are not numbers.
 */
package ElviRix;

public final class NumberArguments
{
	private NumberArguments()
	{
	}

	/** Puts the number in result[0]; false for null or text that is not a number. */
	public static boolean tryParse(String text, double[] result)
	{
		if (text == null) {
			return false;
		}
		try {
			result[0] = Double.parseDouble(text.trim());
			return !Double.isNaN(result[0]);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static void invalidNumber(String function, String text) throws DataException
	{
		throw FunctionErrors.create(function, "The argument '{1}' of {0} is not a number.", new Object[] { function, text });
	}
}
