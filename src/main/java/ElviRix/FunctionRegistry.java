/*
 * The SQL functions by name: the scalar functions, and the date range functions that WHERE
 * accepts as col = NAME().
 */
package ElviRix;

public final class FunctionRegistry
{
	private FunctionRegistry()
	{
	}

	/** A new instance of the scalar function of that name, or null. */
	public static ScalarFunction create(String name)
	{
		switch (name.toUpperCase()) {
		case "ATN2": return new Atan2Function();
		case "OCTET_LENGTH": return new OctetLengthFunction();
		case "QUOTENAME": return new QuoteNameFunction();
		case "STRTODATE": return new StrToDateFunction();
		case "LAST_YEAR": return new LastYearFunction();
		case "ISNULL":
			// The value is the first argument, or the second when the first is null; IsNullFunction
			// gives it the first argument's type.
			return new ScalarFunction("ISNULL", java.sql.Types.OTHER, 2, 2) {
				@Override
				public Object evaluate(QueryContext context, Object[] args) throws Exception
				{
					checkArguments(args);
					return isNull(args[0]) ? args[1] : args[0];
				}
			};
		}
		return null;
	}

	public static boolean isDateRange(String name)
	{
		return "THIS_QUARTER".equalsIgnoreCase(name);
	}

	/** The date range function of that name, or null. */
	public static DateRangeFunction createRange(String name, QueryContext context)
	{
		return isDateRange(name) ? new ThisQuarterFunction(context) : null;
	}
}
