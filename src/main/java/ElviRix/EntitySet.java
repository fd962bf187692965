/*
 * An entity set (isCollection) or OData 4 singleton of the entity container. navigationBindings
 * maps a navigation property path to the target set's name.
 */
package ElviRix;

import java.util.Hashtable;

public class EntitySet {
	public String name = "";
	public String entityTypeName = "";
	public EntityType entityType = null;
	public boolean isCollection = true;
	public Hashtable<String, String> navigationBindings = new Hashtable<String, String>();
}
