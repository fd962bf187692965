/*
 * Formats a number as US currency with a fixed count of decimals.
 */
package ElviRix;

import java.text.NumberFormat;
import java.util.Locale;

public class CurrencyFormatter
	extends ValueFunctionBase
	implements ValueFunction
{
	@Override
	public String apply(String param, String[] arguments)
			throws HttpTestException
	{
		int decimalDigit = 2;

		// Argument 0 sets the decimals, default 2; a negative count keeps the locale's default
		// digits.
		if ((arguments != null) && (arguments.length > 0)) {
			decimalDigit = StringUtil.toInt(arguments[0], 2);
		}

		// Unparsable input formats as 0; e.g. 1234.5 gives $1,234.50, or $1,234.5 with argument 1.
		double dValue = StringUtil.toDouble(param, 0.0D);

		NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.US);
		if (decimalDigit >= 0)
		{
			nf.setMaximumFractionDigits(decimalDigit);
			nf.setMinimumFractionDigits(decimalDigit);
		}

		return nf.format(dValue);
	}
}
