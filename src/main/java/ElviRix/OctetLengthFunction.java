/*
 * OCTET_LENGTH scalar function: returns the byte count of its single argument's string form, and
 * null for a null argument.
 */
package ElviRix;

import java.sql.Types;

public class OctetLengthFunction
	extends ScalarFunction
{
	public OctetLengthFunction()
	{
		super("OCTET_LENGTH", Types.INTEGER, 1, 1);
	}

	@Override
	public Object evaluate(QueryContext pcontext, Object[] arguments)
		throws Exception
	{
		checkArguments(arguments);

		if (isNull(arguments[0])) {
			return null;
		}
		String str = converter.asString(arguments[0], "");

		try
		{
			// Any failure to get the bytes is reported as a function error naming the argument's
			// class and BINARY.
			return StringUtil.toBytes(str).length;
		}
		catch(Exception ex)
		{
			throw FunctionErrors.create("Function", FunctionErrors.format("It doesn't support to convert the '{0}' to '{1}'.", new Object[] { arguments[0].getClass().toString(), "BINARY" }), new Object[0]);
		}
	}
}
