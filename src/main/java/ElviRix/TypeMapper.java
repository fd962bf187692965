/*
 * The table between OData (Edm) types, java.sql.Types codes and the driver's type names. The
 * constructor takes extra Edm type mappings, or null for none; an extra mapping wins over the
 * table.
 */
package ElviRix;

import java.sql.Types;
import java.util.Hashtable;
import java.util.Map;

public class TypeMapper {
	private static final Hashtable<String, Integer> EDM = new Hashtable<String, Integer>();
	static {
		EDM.put("Edm.Boolean", Types.BOOLEAN);
		EDM.put("Edm.Byte", Types.TINYINT);
		EDM.put("Edm.SByte", Types.TINYINT);
		EDM.put("Edm.Int16", Types.SMALLINT);
		EDM.put("Edm.Int32", Types.INTEGER);
		EDM.put("Edm.Int64", Types.BIGINT);
		EDM.put("Edm.Single", Types.REAL);
		EDM.put("Edm.Double", Types.DOUBLE);
		EDM.put("Edm.Decimal", Types.DECIMAL);
		EDM.put("Edm.DateTime", Types.TIMESTAMP);
		EDM.put("Edm.DateTimeOffset", Types.TIMESTAMP);
		EDM.put("Edm.Date", Types.DATE);
		EDM.put("Edm.Time", Types.TIME);
		EDM.put("Edm.TimeOfDay", Types.TIME);
		EDM.put("Edm.Binary", Types.VARBINARY);
	}
	private final Map<String, Integer> extra;

	public TypeMapper(Map<String, Integer> extra) {
		this.extra = extra;
	}

	/** The java.sql.Types code of an Edm type; other types (strings, guids, enums) are VARCHAR. */
	public int toSqlType(String edmType) {
		if (extra != null && extra.containsKey(edmType)) {
			return extra.get(edmType);
		}
		Integer type = EDM.get(edmType);
		return type == null ? Types.VARCHAR : type;
	}

	/** The driver's name of a java.sql.Types code, as getColumns reports it. */
	public String getTypeName(int sqlType) {
		switch (sqlType) {
			case Types.BOOLEAN: case Types.BIT: return "boolean";
			case Types.TINYINT: return "tinyint";
			case Types.SMALLINT: return "smallint";
			case Types.INTEGER: return "int";
			case Types.BIGINT: return "long";
			case Types.REAL: return "float";
			case Types.DOUBLE: return "double";
			case Types.DECIMAL: case Types.NUMERIC: return "decimal";
			case Types.TIMESTAMP: return "datetime";
			case Types.DATE: return "date";
			case Types.TIME: return "time";
			case Types.VARBINARY: case Types.BINARY: return "binary";
			default: return "string";
		}
	}

	/** The java.sql.Types code of a type name that getTypeName gives; VARCHAR for others. */
	public int toSqlTypeOfName(String name) {
		for (int type : new int[] { Types.BOOLEAN, Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.REAL, Types.DOUBLE, Types.DECIMAL, Types.TIMESTAMP, Types.DATE, Types.TIME, Types.VARBINARY }) {
			if (getTypeName(type).equals(name)) {
				return type;
			}
		}
		return Types.VARCHAR;
	}

	/** The largest number of digits a numeric type holds; 0 for other types. */
	public int getPrecision(int sqlType) {
		switch (sqlType) {
			case Types.TINYINT: return 3;
			case Types.SMALLINT: return 5;
			case Types.INTEGER: return 10;
			case Types.BIGINT: return 19;
			case Types.REAL: return 7;
			case Types.DOUBLE: return 15;
			case Types.DECIMAL: case Types.NUMERIC: return 38;
			default: return 0;
		}
	}
}
