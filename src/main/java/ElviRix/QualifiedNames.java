/*
 * Names of the form sheet!range (Sheet1!A1:C20), the sheet possibly in [] or '' quotes.
 */
package ElviRix;

class QualifiedNames
{
	static boolean isQualified(String name)
	{
		return name != null && name.indexOf('!') > 0;
	}

	/** The sheet and the range of a qualified name; for another name, the name and null. */
	static String[] split(String name)
	{
		int bang = name == null ? -1 : name.lastIndexOf('!');
		if (bang <= 0) {
			return new String[] { name, null };
		}
		return new String[] { unquote(name.substring(0, bang).trim()), unquote(name.substring(bang + 1).trim()) };
	}

	private static String unquote(String part)
	{
		if (part.length() > 1 && ((part.startsWith("[") && part.endsWith("]")) || (part.startsWith("'") && part.endsWith("'")))) {
			return part.substring(1, part.length() - 1);
		}
		return part;
	}
}
