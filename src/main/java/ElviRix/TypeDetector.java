/*
 * Works out a column's type from its sample values: bool, int, long, double, datetime or string,
 * the narrowest type that all non-empty samples fit; "unknown" for a column without one. Dates
 * are tried with the preferred formats first, then the built-in ones.
 */
package ElviRix;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class TypeDetector
{
	private static final String[] DATE_FORMATS = { "M/d/yyyy", "M/d/yyyy H:mm", "M/d/yyyy H:mm:ss", "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss" };

	private final List<String> dateFormats = new ArrayList<String>();
	private final HashMap<String, String> types = new HashMap<String, String>();

	public TypeDetector(TypeDetectionOptions options)
	{
		if (options != null && options.preferredDateFormats != null)
			dateFormats.addAll(Arrays.asList(options.preferredDateFormats));
		dateFormats.addAll(Arrays.asList(DATE_FORMATS));
	}

	/** An empty or null sample decides nothing. */
	public void addSample(String column, String value)
	{
		if (StringUtil.isNullOrEmpty(value))
			return;
		String type = typeOf(value.trim());
		String known = types.get(column);
		types.put(column, known == null ? type : widen(known, type));
	}

	public String getDetectedType(String column)
	{
		return types.containsKey(column) ? types.get(column) : "unknown";
	}

	/** The type of one value; numbers may group thousands with commas. */
	String typeOf(String value)
	{
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
			return "bool";
		String number = value.matches("[-+]?\\d{1,3}(,\\d{3})+(\\.\\d+)?") ? value.replace(",", "") : value;
		if (number.matches("[-+]?\\d+")) {
			try {
				long n = Long.parseLong(number);
				return n == (int) n ? "int" : "long";
			} catch (NumberFormatException e) {
				return "double";
			}
		}
		if (number.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?"))
			return "double";
		for (String format : dateFormats) {
			SimpleDateFormat parser = new SimpleDateFormat(format);
			parser.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			if (parser.parse(value, position) != null && position.getIndex() == value.length())
				return "datetime";
		}
		return "string";
	}

	/** The narrowest type that fits values of both types. */
	private static String widen(String a, String b)
	{
		if (a.equals(b))
			return a;
		List<String> numbers = Arrays.asList("int", "long", "double");
		if (numbers.contains(a) && numbers.contains(b))
			return numbers.get(Math.max(numbers.indexOf(a), numbers.indexOf(b)));
		return "string";
	}
}
