/*
 * Checks that an operation has the properties it needs.
 */
package ElviRix;

public class PropertyValidator
{
	public static void require(String name, ConnectionContext context) throws ValidationException
	{
		if (StringUtil.isNullOrEmpty(context.getProperty(name)))
			throw new ValidationException("The property '" + name + "' is required.");
	}
}
