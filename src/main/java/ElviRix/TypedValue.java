/*
 * A value with the kind it is to be read as.
 */
package ElviRix;

public class TypedValue
{
	private final ValueType type;
	private final Object value;

	public TypedValue(ValueType type, Object value)
	{
		this.type = type;
		this.value = value;
	}

	public ValueType getType()
	{
		return type;
	}

	public Object getValue()
	{
		return value;
	}
}
