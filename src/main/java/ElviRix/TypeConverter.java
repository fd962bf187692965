/*
 * Turns an OData type as the metadata writes it into a java.sql.Types code. A collection is typed
 * by its items, and a prefixed Edm name ("Ns.Edm.Int32") by its Edm part.
 */
package ElviRix;

public class TypeConverter {
	public static int toSqlType(String type, TypeMapper mapper) {
		if (type == null) {
			type = "";
		}
		if (type.startsWith("Collection(") && type.endsWith(")")) {
			type = type.substring(11, type.length() - 1);
		}
		if (!type.startsWith("Edm.") && type.contains(".Edm.")) {
			type = type.substring(type.indexOf(".Edm.") + 1);
		}
		return (mapper == null ? new TypeMapper(null) : mapper).toSqlType(type);
	}
}
