/*
 * The base of the metadata providers: the connection, the operation's settings and the result
 * rows of one request, the options the providers share (Id, Etag and ParentReference pseudo
 * columns are off here), and the lookups and names they use.
 */
package ElviRix;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public abstract class MetadataProviderBase {
	protected ExcelConnection connection = null;
	protected PropertySet properties = null;
	protected MetadataResult result = new MetadataResult();
	protected boolean includeIdColumn = false;
	protected boolean includeEtagColumn = false;
	protected boolean includeParentReferenceColumn = false;
	protected boolean recursive = true;
	protected boolean expandComplex = true;
	protected TypeMapper typeSettings = new TypeMapper(null);
	protected StringCache stringCache = new StringCache();

	/** Keeps one instance of each name built, so equal names share one string. */
	protected static class StringCache {
		private final HashMap<String, String> names = new HashMap<String, String>();

		public String intern(CharSequence text) {
			String name = text.toString();
			String kept = names.putIfAbsent(name, name);
			return kept == null ? name : kept;
		}
	}

	public abstract String getDescription();

	public MetadataResult getResult() {
		return result;
	}

	/** Options a caller that collects columns directly may set; the providers keep them. */
	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	public void setExpandComplex(boolean expandComplex) {
		this.expandComplex = expandComplex;
	}

	public abstract void addKeyColumns(List<ColumnInfo> columns, SchemaModel schemaModel, String parentEntityName, EntityType parent, EntityProperty key, String parentKeyName, String parentKeyPath, boolean initialCall, String entityName, Hashtable<String, Boolean> keysTracked, String topLevelEntityName) throws HttpTestException;

	/** addKeyColumns for a caller outside a request, whose errors are DataExceptions. */
	public void collect(List<ColumnInfo> columns, SchemaModel schemaModel, String parentEntityName, EntityType parent, EntityProperty key, String parentKeyName, String parentKeyPath, boolean initialCall, String entityName, Hashtable<String, Boolean> keysTracked, String topLevelEntityName) throws DataException {
		try {
			addKeyColumns(columns, schemaModel, parentEntityName, parent, key, parentKeyName, parentKeyPath, initialCall, entityName, keysTracked, topLevelEntityName);
		} catch (HttpTestException ex) {
			throw new DataException(ex.getCode(), ex.getMessage(), ex);
		}
	}

	/** Takes the connection and settings from the request and starts an empty result for it. */
	protected void initialize(RequestContext context) {
		this.connection = context.getConnection();
		this.properties = context.getSettings();
		this.result = new MetadataResult();
		for (String name : new String[] { "catalogname", "schemaname", "tablename" }) {
			result.setCriterion(name, context.getParameter(name));
		}
	}

	/** The schema the rows are reported under: the settings' schemaname, else the connection's. */
	public static String getSchemaName(ExcelConnection connection, PropertySet properties) {
		return StringUtil.coalesce(properties == null ? null : properties.getValue("schemaname"), connection.getSchema());
	}

	/** The connection's table of this name in the given (or else the current) schema, or null. */
	public static TableInfo getTableInfo(ExcelConnection connection, RequestContext context, PropertySet properties, String schema, String name, boolean exact) throws HttpTestException {
		return MetadataLookup.getTable(connection, connection.getCatalog(), StringUtil.isNullOrEmpty(schema) ? getSchemaName(connection, properties) : schema, name, exact, false);
	}

	/** The table's other:ResponseFormat, else the connection's Format, else ATOM. */
	protected String getResponseFormat(TableInfo table, ExcelConnection connection) {
		return StringUtil.coalesce(table == null ? null : table.getAttribute("other:ResponseFormat"), connection.getProperty("Format"), "ATOM");
	}

	/** A name without surrounding blanks and without the characters that close a quoted name ([ ] " `). */
	protected String cleanName(String name) {
		return name == null ? null : name.trim().replaceAll("[\\[\\]\"`]", "");
	}

	protected String getTypeName(int sqlType) {
		return typeSettings.getTypeName(sqlType);
	}

	/** The entity type of this qualified name, or of this name in any namespace; null if none. */
	protected EntityType findEntityType(List<SchemaNamespace> namespaces, String name) {
		for (SchemaNamespace ns : namespaces) {
			EntityType type = ns.entityTypes.containsKey(name) ? ns.entityTypes.get(name) : ns.entityTypes.get(ns.name + "." + name);
			if (type != null) {
				return type;
			}
		}
		return null;
	}
}
