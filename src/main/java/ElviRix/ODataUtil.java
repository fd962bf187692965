/*
 * OData helpers for REST URLs.
 */
package ElviRix;

public class ODataUtil
{
	/**
	 * A string key in quotes, URL-encoded inside them. A name (isName) has its quotes doubled, so
	 * Table1 gives 'Table1'. Otherwise the value is built from such keys, such as 'Sheet1'!A1|C20:
	 * their quotes are dropped, the text between them encoded and the whole quoted once, giving
	 * 'Sheet1!A1|C20' (sent as 'Sheet1%21A1%7CC20').
	 */
	public static String encodeKey(String value, boolean isName) throws HttpTestException
	{
		try {
			if (isName)
				return "'" + ExcelUrlEncoder.encodeForUrl(value.replace("'", "''")) + "'";
			StringBuilder key = new StringBuilder("'");
			String[] parts = value.split("'", -1);
			for (int i = 0; i < parts.length; i++)
				key.append(i % 2 == 1 || parts[i].isEmpty() ? parts[i] : ExcelUrlEncoder.encodeForUrl(parts[i]));
			return key.append("'").toString();
		} catch (VerifyException e) {
			throw new HttpTestException("encodeKey", e.getMessage(), e);
		}
	}
}
