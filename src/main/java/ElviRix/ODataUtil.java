/*
 * OData helpers for REST URLs.
 */
package ElviRix;

public class ODataUtil
{
	/**
	 * A string key in quotes. A name (isName) has its quotes doubled and is URL-encoded, so Table1
	 * gives 'Table1'. Otherwise the value is built from such keys, such as 'Sheet1'!A1|C20: their
	 * quotes are dropped and the whole is quoted once, giving 'Sheet1!A1|C20'.
	 */
	public static String encodeKey(String value, boolean isName) throws HttpTestException
	{
		if (!isName)
			return "'" + value.replace("'", "") + "'";
		try {
			return "'" + ExcelUrlEncoder.encodeForUrl(value.replace("'", "''")) + "'";
		} catch (VerifyException e) {
			throw new HttpTestException("encodeKey", e.getMessage(), e);
		}
	}
}
