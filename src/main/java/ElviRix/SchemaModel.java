/*
 * A service's OData metadata ($metadata) as SchemaModelBuilder reads it: its schemas and the
 * OData version (2, 3 or 4) that the document declares.
 */
package ElviRix;

import java.util.ArrayList;
import java.util.List;

public class SchemaModel {
	public List<SchemaNamespace> namespaces = new ArrayList<SchemaNamespace>();
	public int version = 2;
}
