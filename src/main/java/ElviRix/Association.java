/*
 * A CSDL association (OData 2 and 3) or the association of an OData 4 navigation property that has
 * a referential constraint. constraint is never null; its principalProperty is empty without one.
 */
package ElviRix;

import java.util.ArrayList;
import java.util.List;

public class Association {
	public String name = "";
	public List<AssociationEnd> ends = new ArrayList<AssociationEnd>();
	public NavigationReference constraint = new NavigationReference();
}
