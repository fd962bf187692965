/*
 * A CSDL entity type, or a complex type (isComplex) that properties of that type expand into.
 * references maps a property name to the navigation references whose referential constraint
 * makes that property a foreign key.
 */
package ElviRix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class EntityType {
	public String name = "";
	public String namespace = "";
	public String fullName = "";
	public boolean isComplex = false;
	public boolean isNavigation = false;
	public EntityType baseType = null;
	public List<EntityType> derivedTypes = new ArrayList<EntityType>();
	public List<EntityProperty> properties = new ArrayList<EntityProperty>();
	public List<NavigationProperty> navigationProperties = new ArrayList<NavigationProperty>();
	public Vector<String> keyNames = new Vector<String>();
	public Hashtable<String, Vector<NavigationReference>> references = new Hashtable<String, Vector<NavigationReference>>();
}
