/*
 * A table named in a query: a table or defined range name, or sheet!range, without brackets.
 */
package ElviRix;

public class TableReference
{
	private final String name;

	public TableReference(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
