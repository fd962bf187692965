/*
 * A referential constraint: the dependent property (column, in the dependent role) refers to the
 * principal property of the other end. On an EntityType's references it also names the
 * navigation property that follows the constraint.
 */
package ElviRix;

public class NavigationReference {
	public Association association = null;
	public NavigationProperty navigationProperty = null;
	public String role = "";
	public String column = "";
	public String principalProperty = "";
	public String principalColumn = "";
	public String filter = "";
}
