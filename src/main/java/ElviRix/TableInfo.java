/*
 * A table the connection lists: its name and named attributes (such as other:TableRange, the
 * range or table a defined name stands for).
 */
package ElviRix;

import java.util.Hashtable;

public class TableInfo
{
	private final String name;
	private final Hashtable<String, String> attributes = new Hashtable<String, String>();

	public TableInfo(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/** The attribute's value, matched without case, or null. */
	public String getAttribute(String name)
	{
		return attributes.get(name.toLowerCase());
	}

	public void setAttribute(String name, String value)
	{
		if (value != null) {
			attributes.put(name.toLowerCase(), value);
		}
	}
}
