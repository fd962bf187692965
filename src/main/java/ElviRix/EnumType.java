/*
 * A CSDL enum type; a property of this type stays one column.
 */
package ElviRix;

import java.util.ArrayList;
import java.util.List;

public class EnumType extends EntityType {
	public List<String> members = new ArrayList<String>();
}
