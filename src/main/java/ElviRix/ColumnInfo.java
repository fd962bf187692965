/*
 * One column that ColumnMetadataBuilder describes, before it becomes a metadata row. Sizes are
 * text; precision and scale are -1 when unknown. navProperty, navigationEntitySet and
 * navIsCollection grow into comma-joined lists when several navigations reach the column.
 */
package ElviRix;

import java.sql.Types;
import java.util.Hashtable;

public class ColumnInfo {
	public String columnName = "";
	public String internalColumnName = "";
	public String aliasName = "";
	public String tableName = "";
	public String schemaName = null;
	public String entityName = "";
	public String schemaNamespace = "";
	public int dataType = Types.VARCHAR;
	public String internalDataType = "";
	public String columnSize = "";
	public int precision = -1;
	public int scale = -1;
	public String defaultValue = null;
	public String description = null;
	public String references = null;
	public boolean isKey = false;
	public boolean internalKey = false;
	public boolean nullable = true;
	public boolean required = false;
	public boolean readOnly = false;
	public boolean isCollection = false;
	public boolean isEnumeration = false;
	public boolean isNavigation = false;
	public boolean pseudoColumn = false;
	public boolean reflectValue = false;
	public boolean requiredInSelect = false;
	public boolean supportsSelect = true;
	public boolean supportsOrderBy = true;
	public boolean supportsFilter = true;
	public String navProperty = "";
	public String navigationEntitySet = null;
	public String navigationRefTable = null;
	public String navIsCollection = null;
	public String parentEntitySet = null;
	public Hashtable<String, String> extraProperties = null;
}
