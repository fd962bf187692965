/*
 * Static string, number, byte and file helpers shared by the driver's parts.
 */
package ElviRix;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public final class StringUtil
{
	private StringUtil()
	{
	}

	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	/** Also true for a string of white space only. */
	public static boolean isNullOrEmpty(String s)
	{
		return s == null || s.trim().length() == 0;
	}

	public static String nullToDefault(String s, String defaultValue)
	{
		return s == null ? defaultValue : s;
	}

	/** The default for a null or empty value. */
	public static String valueOrDefault(String s, String defaultValue)
	{
		return isEmpty(s) ? defaultValue : s;
	}

	/** The first value that is neither null nor empty, else null. */
	public static String coalesce(String... values)
	{
		for (String value : values) {
			if (!isEmpty(value)) {
				return value;
			}
		}
		return null;
	}

	public static String asString(Object value)
	{
		return value == null ? null : value.toString();
	}

	public static String trim(String s)
	{
		return s == null ? null : s.trim();
	}

	public static boolean equalsIgnoreCase(String a, String b)
	{
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean startsWith(String s, String prefix, boolean ignoreCase)
	{
		return s != null && prefix != null && s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
	}

	public static boolean containsIgnoreCase(String s, String part)
	{
		return s != null && part != null && s.toLowerCase().contains(part.toLowerCase());
	}

	public static boolean contains(String[] items, String item)
	{
		return items != null && Arrays.asList(items).contains(item);
	}

	/** Replaces every occurrence of a literal text. */
	public static String replace(String s, String from, String to)
	{
		return s == null ? null : s.replace(from, to);
	}

	public static String replaceRegex(String s, String regex, String replacement)
	{
		return s == null ? null : s.replaceAll(regex, replacement);
	}

	/** Fills {0}, {1}, ... with the values as plain text. */
	public static String format(String pattern, String[] values)
	{
		for (int i = 0; i < values.length; i++) {
			pattern = pattern.replace("{" + i + "}", nullToDefault(values[i], ""));
		}
		return pattern;
	}

	/** Trims the text and upper-cases it, so a1|c20 becomes A1|C20. */
	public static String normalize(String s)
	{
		return s == null ? null : s.trim().toUpperCase();
	}

	/** Splits at each delimiter character, dropping empty tokens. */
	public static String[] tokenize(String s, String delimiters)
	{
		StringTokenizer tokenizer = new StringTokenizer(nullToDefault(s, ""), delimiters);
		String[] tokens = new String[tokenizer.countTokens()];
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = tokenizer.nextToken();
		}
		return tokens;
	}

	/** Splits at each occurrence of the separator; with trim each part is trimmed and empty parts are dropped. */
	public static String[] split(String s, boolean trim, String separator)
	{
		List<String> parts = new ArrayList<String>();
		int start = 0;
		while (true) {
			int end = s.indexOf(separator, start);
			String part = end < 0 ? s.substring(start) : s.substring(start, end);
			if (trim) {
				part = part.trim();
			}
			if (!trim || part.length() > 0) {
				parts.add(part);
			}
			if (end < 0) {
				return parts.toArray(new String[0]);
			}
			start = end + separator.length();
		}
	}

	/** The lines between separators; an empty separator gives the whole text as one line. */
	public static String[] splitLines(String s, boolean trim, String separator, boolean removeEmpty)
	{
		if (isEmpty(separator)) {
			return new String[] { trim ? s.trim() : s };
		}
		List<String> lines = new ArrayList<String>();
		for (String line : split(s, false, separator)) {
			line = trim ? line.trim() : line;
			if (!removeEmpty || line.length() > 0) {
				lines.add(line);
			}
		}
		return lines.toArray(new String[0]);
	}

	public static Vector<String> toVector(String[] items)
	{
		return new Vector<String>(Arrays.asList(items));
	}

	/** Removes one pair of surrounding double quotes, and with trim the white space around them. */
	public static String unquote(String s, boolean trim)
	{
		if (s == null) {
			return null;
		}
		if (trim) {
			s = s.trim();
		}
		if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	public static String escapeXml(String s)
	{
		return s == null ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** The host of a URL, e.g. contoso.sharepoint.com for https://contoso.sharepoint.com/sites/a. */
	public static String getHost(String url)
	{
		return URI.create(url.trim().replace(" ", "%20")).getHost();
	}

	public static String urlDecode(String s)
	{
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** Simple names keep letters, digits and underscores; every other character becomes an underscore. */
	public static String toSimpleName(String s)
	{
		return s == null ? null : s.replaceAll("[^A-Za-z0-9_]", "_");
	}

	public static boolean toBoolean(String s, boolean defaultValue)
	{
		if (isNullOrEmpty(s)) {
			return defaultValue;
		}
		s = s.trim();
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
	}

	/** Parses an integer; invalid input fails with NumberFormatException. */
	public static int toInt(String s)
	{
		return Integer.parseInt(s.trim());
	}

	public static int toInt(String s, int defaultValue)
	{
		try {
			return toInt(s);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/** The default for an empty value; other values parse as toInt does. */
	public static int toIntOrDefault(String s, int defaultValue)
	{
		return isNullOrEmpty(s) ? defaultValue : toInt(s);
	}

	public static double toDouble(String s, double defaultValue)
	{
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static boolean isNumeric(String s)
	{
		return s != null && s.matches("\\s*[-+]?\\d+(\\.\\d+)?\\s*");
	}

	public static String intToString(int value)
	{
		return String.valueOf(value);
	}

	/** A column size as text; an unknown (negative) size is empty. */
	public static String toSizeString(int size)
	{
		return size < 0 ? "" : String.valueOf(size);
	}

	/** A double without a needless fraction: -2.0 gives -2, 1.5 gives 1.5. */
	public static String formatDouble(double value)
	{
		if (value == Math.rint(value) && !Double.isInfinite(value)) {
			return String.valueOf((long)value);
		}
		return String.valueOf(value);
	}

	public static byte[] toBytes(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] getBytes(String s, String charset)
	{
		return s.getBytes(Charset.forName(valueOrDefault(charset, "UTF-8")));
	}

	public static String bytesToString(byte[] bytes)
	{
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	/** Null bytes give an empty string. */
	public static String decodeBytes(byte[] bytes, String charset)
	{
		return bytes == null ? "" : new String(bytes, Charset.forName(valueOrDefault(charset, "UTF-8")));
	}

	public static String base64EncodeBytes(byte[] bytes)
	{
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static String base64EncodeString(String s)
	{
		return base64EncodeBytes(toBytes(s));
	}

	public static byte[] base64DecodeBytes(String s)
	{
		return Base64.getMimeDecoder().decode(s);
	}

	public static String base64DecodeString(String s)
	{
		return bytesToString(base64DecodeBytes(s));
	}

	public static String readFile(String path, String charset) throws HttpTestException
	{
		try {
			return new String(Files.readAllBytes(Paths.get(path)), Charset.forName(charset));
		} catch (java.io.IOException e) {
			throw new HttpTestException("readFile", "Could not read " + path + ": " + getErrorMessage(e), e);
		}
	}

	/** The folder of a file path, or "" when it has none. */
	public static String getDirectory(String path)
	{
		String parent = new File(path).getParent();
		return parent == null ? "" : parent;
	}

	public static String combinePath(String directory, String name)
	{
		return isEmpty(directory) ? name : new File(directory, name).getPath();
	}

	/** The message of an error, or its class name when it has none. */
	public static String getErrorMessage(Throwable e)
	{
		return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
	}

	public static String getStackTrace(Throwable e)
	{
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/** A column size given as text: a whole number of 0 or more as it is, anything else (Max, -1) empty. */
	public static String toSizeString(String size)
	{
		return toSizeString(toInt(size, -1));
	}

	/**
	 * Copies the values of one record into another, repeated values in order. With replace, the
	 * target's values of a name the source has are dropped first; without, a name the target
	 * already has keeps its values.
	 */
	public static void copyInto(PropertySet source, PropertySet target, boolean replace)
	{
		List<String> present = new ArrayList<String>();
		for (PropertySet.Item item : target.getItems()) {
			present.add(item.name.toLowerCase());
		}
		if (replace) {
			target.getItems().removeIf(item -> source.getValueCount(item.name) > 0);
		}
		for (PropertySet.Item item : source.getItems()) {
			if (replace || !present.contains(item.name.toLowerCase())) {
				target.addValue(item.name, item.value);
			}
		}
	}
}
