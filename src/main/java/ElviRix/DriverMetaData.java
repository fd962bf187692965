/*
 * The connection's DatabaseMetaData, made as a proxy: getTables lists the connection's tables
 * (ExcelConnection.getTables), getColumns their columns as TableMetadataReader.getTableDefinitions
 * gives them (with UseRESTAPI=false, ColumnMetadataBuilder's tables, views and columns); the methods named in INFO answer from it, other questions answer false, 0 or "",
 * and the other result sets throw SQLFeatureNotSupportedException.
 */
package ElviRix;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

class DriverMetaData implements InvocationHandler
{
	/**
	 * Fixed answers, by method name, for questions that take no arguments. A name is looked up
	 * here only after the switch in invoke finds no case for it. Values are boxed, and the proxy
	 * unboxes them for primitive return types, so an int method needs an Integer entry and a
	 * boolean method a Boolean. Map.ofEntries throws at class load if a key repeats.
	 */
	private static final Map<String, Object> INFO = Map.ofEntries(Map.entry("getDatabaseProductName", "Excel Services"),
			Map.entry("getDatabaseProductVersion", "1.0"), Map.entry("getDriverName", "Excel Services JDBC"), Map.entry("getDriverVersion", "1.0"),
			Map.entry("getDriverMajorVersion", 1), Map.entry("getDatabaseMajorVersion", 1), Map.entry("getJDBCMajorVersion", 4), Map.entry("getJDBCMinorVersion", 2),
			Map.entry("getIdentifierQuoteString", " "), Map.entry("getSchemaTerm", "schema"), Map.entry("getCatalogTerm", "catalog"),
			Map.entry("getProcedureTerm", "procedure"), Map.entry("getCatalogSeparator", "."), Map.entry("isReadOnly", true),
			Map.entry("allTablesAreSelectable", true), Map.entry("supportsColumnAliasing", true), Map.entry("nullPlusNonNullIsNull", true),
			Map.entry("getResultSetHoldability", ResultSet.CLOSE_CURSORS_AT_COMMIT), Map.entry("getSQLStateType", DatabaseMetaData.sqlStateSQL),
			Map.entry("getRowIdLifetime", RowIdLifetime.ROWID_UNSUPPORTED));
	/**
	 * The ten getTables columns in JDBC order. Each row built in getTables must hold exactly this
	 * many values.
	 */
	private static final String[] TABLE_COLUMNS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM",
			"TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION" };
	/**
	 * The 24 getColumns columns in JDBC order. Indexes 4 (DATA_TYPE), 9 (NUM_PREC_RADIX), 10
	 * (NULLABLE) and 16 (ORDINAL_POSITION) are the ones typed INTEGER when the result set is
	 * built.
	 */
	private static final String[] COLUMN_COLUMNS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME",
			"COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE",
			"SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE",
			"SOURCE_DATA_TYPE", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN" };

	private final ExcelConnection connection;

	private DriverMetaData(ExcelConnection connection)
	{
		this.connection = connection;
	}

	static DatabaseMetaData create(ExcelConnection connection)
	{
		// The proxy implements only DatabaseMetaData, and every call on it, including hashCode,
		// equals and toString, reaches invoke.
		return (DatabaseMetaData)Proxy.newProxyInstance(DriverMetaData.class.getClassLoader(), new Class<?>[] { DatabaseMetaData.class }, new DriverMetaData(connection));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		String name = method.getName();
		Class<?> type = method.getReturnType();
		// Default interface methods run their own bodies, so neither INFO nor the return-type
		// fallback below answers them.
		if (method.isDefault()) {
			return InvocationHandler.invokeDefault(proxy, method, args);
		}
		switch (name) {
		case "getTables": case "getColumns":
			try {
				// Both methods take four arguments in the same positions; only the fourth differs
				// in type, a String[] of table types or a column pattern.
				return name.equals("getTables") ? getTables((String)args[0], (String)args[1], (String)args[2], (String[])args[3])
						: getColumns((String)args[0], (String)args[1], (String)args[2], (String)args[3]);
			} catch (java.sql.SQLException e) {
				// SQLExceptions pass through unchanged; any other failure is wrapped so that
				// callers only see SQLException.
				throw e;
			} catch (Exception e) {
				throw new java.sql.SQLException(StringUtil.getErrorMessage(e), e);
			}
		case "getConnection": return connection;
		case "getURL": return connection.getURL();
		case "getUserName": return connection.getProperty("User");
		// supportsResultSetType gets one argument and supportsResultSetConcurrency two. For
		// example, TYPE_SCROLL_INSENSITIVE gives false, and (TYPE_FORWARD_ONLY, CONCUR_UPDATABLE)
		// also gives false.
		case "supportsResultSetType": case "supportsResultSetConcurrency": return (Integer)args[0] == ResultSet.TYPE_FORWARD_ONLY && (args.length == 1 || (Integer)args[1] == ResultSet.CONCUR_READ_ONLY);
		case "unwrap": if (((Class<?>)args[0]).isInstance(proxy)) return proxy; throw new java.sql.SQLException("Not a wrapper for " + args[0]);
		case "isWrapperFor": return ((Class<?>)args[0]).isInstance(proxy);
		// Identity-based, which matches equals below: a proxy is equal only to itself.
		case "hashCode": return System.identityHashCode(proxy);
		case "equals": return proxy == args[0];
		case "toString": return "DatabaseMetaData of " + connection.getURL();
		}
		if (INFO.containsKey(name)) {
			return INFO.get(name);
		}
		// Fallback by return type. supportsTransactions answers false, getMaxRowSize 0 and
		// getSearchStringEscape "". Methods returning anything else, such as the ResultSet of
		// getProcedures, throw.
		if (type == boolean.class) return false;
		if (type == int.class) return 0;
		if (type == long.class) return 0L;
		if (type == String.class) return "";
		throw new SQLFeatureNotSupportedException(name + " is not supported.");
	}

	private ResultSet getTables(String catalog, String schema, String pattern, String[] types) throws Exception
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		// A null types array means every type. TABLE_CAT and TABLE_SCHEM come from the connection,
		// not from the catalog and schema arguments.
		if (types == null || Arrays.asList(types).contains("TABLE")) {
			for (TableInfo table : connection.getTables(catalog, schema, pattern)) {
				rows.add(new Object[] { connection.getCatalog(), connection.getSchema(), table.getName(), "TABLE", null, null, null, null, null, null });
			}
		}
		// Views are listed only when UseRESTAPI is explicitly false; it defaults to true.
		if (!connection.getBooleanProperty("UseRESTAPI", true) && (types == null || Arrays.asList(types).contains("VIEW"))) {
			for (String view : MetadataLookup.getViews(connection, pattern)) {
				rows.add(new Object[] { connection.getCatalog(), connection.getSchema(), view, "VIEW", null, null, null, null, null, null });
			}
		}
		// No indexes are passed, so every getTables column is typed VARCHAR.
		return StatementBase.rows(connection, TABLE_COLUMNS, types(TABLE_COLUMNS, 0), rows);
	}

	private ResultSet getColumns(String catalog, String schema, String tablePattern, String columnPattern) throws Exception
	{
		if (!connection.getBooleanProperty("UseRESTAPI", true)) {
			// The service metadata's tables and views, as ColumnMetadataBuilder describes them
			String[] names = Arrays.copyOf(COLUMN_COLUMNS, COLUMN_COLUMNS.length + 3);
			// The three extra columns follow the 24 standard ones, so each row from
			// MetadataLookup.getColumnRows must carry 27 values.
			System.arraycopy(new String[] { "IS_KEY", "IS_READONLY", "REFERENCES" }, 0, names, COLUMN_COLUMNS.length, 3);
			return StatementBase.rows(connection, names, types(names, 4, 9, 10, 16), MetadataLookup.getColumnRows(connection, tablePattern, columnPattern));
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		for (TableInfo table : connection.getTables(catalog, schema, tablePattern)) {
			TableQuery reader = new TableQuery();
			// Each table matching tablePattern is described anew on a fresh DataSourceContext with
			// no parsed query.
			Vector<PropertySet> columns = reader.describe(new DataSourceContext(connection, null), table.getName());
			for (int i = 0; i < columns.size(); i++) {
				String name = columns.get(i).getValue("ColumnName");
				String type = columns.get(i).getValue("ColumnType");
				// Filtering happens after the position is fixed, so ORDINAL_POSITION (i + 1) keeps
				// the column's place in the table. For example, with columns A, B and C and the
				// pattern "C", the single row reports 3.
				if (TableProcessors.like(name, columnPattern)) {
					// The radix is always 10, every column is reported nullable ("YES"), and none
					// is autoincrement or generated.
					rows.add(new Object[] { connection.getCatalog(), connection.getSchema(), table.getName(), name, reader.jdbcType(type), type,
							null, null, null, 10, DatabaseMetaData.columnNullable, null, null, null, null, null, i + 1, "YES", null, null, null, null, "NO", "NO" });
				}
			}
		}
		return StatementBase.rows(connection, COLUMN_COLUMNS, types(COLUMN_COLUMNS, 4, 9, 10, 16), rows);
	}

	/** VARCHAR for every column but the INTEGER ones at the given indexes. */
	private static int[] types(String[] names, int... integers)
	{
		int[] types = new int[names.length];
		Arrays.fill(types, Types.VARCHAR);
		for (int i : integers) {
			// An index at or beyond names.length throws ArrayIndexOutOfBoundsException.
			types[i] = Types.INTEGER;
		}
		return types;
	}
}
