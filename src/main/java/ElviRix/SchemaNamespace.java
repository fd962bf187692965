/*
 * One CSDL Schema. entityTypes, entitySets and associationSets are keyed by qualified name
 * (namespace or alias, a dot, the name); entitySets by the qualified name of the set's entity
 * type. entitySetList holds the sets of the entity container declared in this schema, in order.
 */
package ElviRix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SchemaNamespace {
	public String name = "";
	public String alias = "";
	public Hashtable<String, EntityType> entityTypes = new Hashtable<String, EntityType>();
	public Hashtable<String, EntitySet> entitySets = new Hashtable<String, EntitySet>();
	public List<EntitySet> entitySetList = new ArrayList<EntitySet>();
	public Hashtable<String, Association> associationSets = new Hashtable<String, Association>();
	public List<ProcedureInfo> functionImports = new ArrayList<ProcedureInfo>();
}
