/*
 * One end of an association: its role, the qualified entity type and the multiplicity.
 */
package ElviRix;

public class AssociationEnd {
	public String role = "";
	public String type = "";
	public String multiplicity = "";
}
