/*
 * Lookups of a connection's tables and of the stored procedures that its service metadata
 * declares (the function imports of $metadata, read once per connection).
 */
package ElviRix;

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
