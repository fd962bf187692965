/*
 * A navigation property. targetType is the target entity type's name without its namespace,
 * namespace the target's namespace; relationship is the association it uses ("" if none);
 * entitySet the target entity set when the metadata names it.
 */
package ElviRix;

public class NavigationProperty {
	public String name = "";
	public String namespace = "";
	public String targetType = "";
	public String relationship = "";
	public String entitySet = null;
	public boolean isCollection = false;
	public boolean nullable = true;
}
