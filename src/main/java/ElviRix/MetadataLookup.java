/*
 * Lookups of a connection's tables and of the stored procedures that its service metadata
 * declares (the function imports of $metadata, read once per connection).
 */
package ElviRix;

import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class MetadataLookup {
	private static final Map<ExcelConnection, SchemaModel> MODELS = new WeakHashMap<ExcelConnection, SchemaModel>();

	/**
	 * The table the connection lists under this name: with exact, only one whose name matches
	 * without case, else the first listed. None gives null, or an error when required.
	 */
	public static TableInfo getTable(ExcelConnection connection, String catalog, String schema, String name, boolean exact, boolean required) throws HttpTestException {
		TableInfo[] tables;
		try {
			tables = connection.getTables(catalog, schema, name);
		} catch (Exception ex) {
			throw new HttpTestException("ConnectionException", StringUtil.getErrorMessage(ex), ex);
		}
		for (int i = 0; tables != null && i < tables.length; i++) {
			if (!exact || StringUtil.equalsIgnoreCase(tables[i].getName(), name)) {
				return tables[i];
			}
		}
		if (required) {
			throw new HttpTestException("TableNotFound", "The table " + name + " does not exist.");
		}
		return null;
	}

	/** The service metadata of the connection's workbook. */
	public static synchronized SchemaModel getModel(ExcelConnection connection) throws HttpTestException {
		SchemaModel model = MODELS.get(connection);
		if (model == null) {
			SchemaModelBuilder builder = new SchemaModelBuilder();
			RequestContext context = RequestContext.forConnection(connection);
			context.loadSchema(builder, context.getSettings());
			model = builder.getModel();
			builder.close();
			MODELS.put(connection, model);
		}
		return model;
	}

	/**
	 * The rows of getColumns with UseRESTAPI=false: ColumnMetadataBuilder run for the connection,
	 * with the table's name (null for none). The rows cover every table and view; TableName says
	 * whose each is.
	 */
	public static MetadataResult.Table getColumns(ExcelConnection connection, String table) throws HttpTestException {
		RequestContext context = RequestContext.forConnection(connection);
		context.setParameter("tablename", table);
		ColumnMetadataBuilder builder = new ColumnMetadataBuilder();
		builder.execute(context);
		return builder.getResult().getMetadata();
	}

	/**
	 * DatabaseMetaData.getColumns' rows with UseRESTAPI=false, for tables and views whose names
	 * match the patterns (LIKE, null for all): the 24 JDBC columns, then IS_KEY, IS_READONLY and
	 * REFERENCES. A table pattern without % is ColumnMetadataBuilder's table name.
	 */
	public static List<Object[]> getColumnRows(ExcelConnection connection, String tablePattern, String columnPattern) throws HttpTestException {
		MetadataResult.Table rows = getColumns(connection, tablePattern == null || tablePattern.contains("%") ? null : tablePattern);
		TypeMapper types = new TypeMapper(null);
		List<Object[]> found = new ArrayList<Object[]>();
		String last = null;
		int position = 0;
		for (int i = 0; i < rows.getRows().size(); i++) {
			String table = rows.getValue(i, "TableName");
			String column = rows.getValue(i, "ColumnName");
			position = table.equals(last) ? position + 1 : 1;
			last = table;
			if (TableProcessors.like(table, tablePattern) && TableProcessors.like(column, columnPattern)) {
				boolean nullable = !"false".equals(rows.getValue(i, "IsNullable"));
				String type = rows.getValue(i, "DataTypeName");
				found.add(new Object[] { rows.getValue(i, "BaseCatalogName"), rows.getValue(i, "BaseSchemaName"), table, column, types.toSqlTypeOfName(type), type,
					rows.getValue(i, "ColumnSize"), null, rows.getValue(i, "NumericScale"), 10, nullable ? DatabaseMetaData.columnNullable : DatabaseMetaData.columnNoNulls, rows.getValue(i, "Description"), null, null, null, null,
					position, nullable ? "YES" : "NO", null, null, null, null, "NO", "NO", rows.getValue(i, "IsKey"), rows.getValue(i, "IsReadOnly"), rows.getValue(i, "References") });
			}
		}
		return found;
	}

	/** The views (navigation views, procedures as views) with UseRESTAPI=false whose names match the pattern. */
	public static List<String> getViews(ExcelConnection connection, String pattern) throws Exception {
		List<String> views = new ArrayList<String>();
		for (TableInfo table : connection.getTables(connection.getCatalog(), connection.getSchema(), null)) {
			views.add(table.getName());
		}
		int tableCount = views.size();
		MetadataResult.Table rows = getColumns(connection, null);
		for (int i = 0; i < rows.getRows().size(); i++) {
			String table = rows.getValue(i, "TableName");
			if (!views.contains(table) && TableProcessors.like(table, pattern)) {
				views.add(table);
			}
		}
		return views.subList(tableCount, views.size());
	}

	/** The procedures (function imports) of this name, matched without case, or all for null. */
	public static ProcedureInfo[] getProcedures(ExcelConnection connection, String name) throws HttpTestException {
		List<ProcedureInfo> found = new ArrayList<ProcedureInfo>();
		for (SchemaNamespace ns : getModel(connection).namespaces) {
			for (ProcedureInfo procedure : ns.functionImports) {
				if (name == null || StringUtil.equalsIgnoreCase(procedure.getName(), name)) {
					found.add(procedure);
				}
			}
		}
		return found.toArray(new ProcedureInfo[0]);
	}

	/** The parameters of the named procedure; an unknown name fails. */
	public static List<ProcedureParameter> getParameters(ExcelConnection connection, String procedure) throws Exception {
		ProcedureInfo[] procedures = connection.getProcedures(connection.getCatalog(), connection.getSchema(), procedure);
		if (procedures == null || procedures.length == 0) {
			throw new HttpTestException("ProcedureNotFound", "The procedure " + procedure + " does not exist.");
		}
		return procedures[0].getParameters();
	}
}
