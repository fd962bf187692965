/*
 * A table as EntityResolver finds it: the name the connection lists it under.
 */
package ElviRix;

class EntityDescriptor
{
	final String name;

	EntityDescriptor(String name)
	{
		this.name = name;
	}
}
