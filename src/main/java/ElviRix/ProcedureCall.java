/*
 * Runs EXEC name [@p = v, ...]: the procedure is a function import of the service metadata. Each
 * argument must name one of its parameters, and each required parameter must be given (not null).
 * The call goes over the HTTP client as the REST reads do (the operation's url and cookies):
 * GET <url>/OData/<name>?<p>=<v>&..., v an OData literal ('text' for Edm.String); the Atom feed
 * answered gives one row per entry, with a column per property of the returned entity type (its
 * base types' first), each value in the property's JDBC type (null where it is none).
 */
package ElviRix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class ProcedureCall
{
	/** Calls the procedure and makes its rows the statement's result. */
	static void run(AbstractStatement statement, ExcelConnection connection, QueryDefinition query) throws Exception
	{
		String name = query.getProcedureName();
		List<ProcedureParameter> parameters = MetadataLookup.getParameters(connection, name);
		ProcedureInfo procedure = connection.getProcedures(connection.getCatalog(), connection.getSchema(), name)[0];
		Map<String, Object> arguments = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		arguments.putAll(query.getProcedureArguments(new QueryContext(query)));
		ValueConverter converter = new ValueConverter();
		StringBuilder queryString = new StringBuilder();
		for (ProcedureParameter parameter : parameters) {
			Object value = arguments.remove(parameter.getName());
			if (value == null) {
				if (parameter.isRequired()) {
					throw CoreErrors.create("MissingParameter", "The parameter {0} of the procedure {1} is required.", new Object[] { parameter.getName(), procedure.getName() });
				}
				continue;
			}
			String text = converter.asString(value, "");
			queryString.append(queryString.length() == 0 ? "?" : "&").append(ExcelUrlEncoder.encodeForUrl(parameter.getName())).append('=')
					.append("Edm.String".equals(parameter.getAttribute("other:odataparamtype")) ? ODataUtil.encodeKey(text, true) : ExcelUrlEncoder.encodeForUrl(text));
		}
		if (!arguments.isEmpty()) {
			throw CoreErrors.create("UnknownParameter", "The procedure {0} has no parameter {1}.", new Object[] { procedure.getName(), arguments.keySet().iterator().next() });
		}
		DataSourceContext source = new DataSourceContext(connection, query);
		PropertySet props = source.getSettings();
		ConnectionSetup.apply(source, connection, props);
		ConnectionContext context = new ConnectionContext(props, new ComponentBase());
		AtomRowReader reader = new AtomRowReader(context);
		reader.setMappings(null, "/feed/entry", true);
		reader.parse(ExcelServiceReader.fetchContent(context, props.getValue("url") + "/OData/" + ExcelUrlEncoder.encodeForUrl(procedure.getName()) + queryString));

		String type = procedure.getAttribute("other:returntype").replaceAll("^Collection\\((.*)\\)$", "$1");
		EntityType entity = null;
		for (SchemaNamespace ns : MetadataLookup.getModel(connection).namespaces) {
			entity = entity != null ? entity : ns.entityTypes.get(ns.name + "." + type.substring(type.lastIndexOf('.') + 1));
		}
		List<EntityProperty> columns = new ArrayList<EntityProperty>();
		for (EntityType t = entity; t != null; t = t.baseType) {
			columns.addAll(0, t.properties);
		}
		String[] names = new String[columns.size()];
		int[] types = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = columns.get(i).name;
			types[i] = TypeConverter.toSqlType(columns.get(i).type, null);
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		for (ResultRow row : reader.getRows()) {
			Object[] values = new Object[names.length];
			for (int i = 0; i < names.length; i++) {
				String text = row.getValue("content_properties_" + names[i]);
				try {
					values[i] = StringUtil.isEmpty(text) ? null : converter.convert(text, types[i], Math.max(columns.get(i).scale, 0), null);
				} catch (DataException e) {
					values[i] = null;
				}
			}
			rows.add(values);
		}
		statement.setResult(new TelemetryReader(connection, new RowList(names, rows), connection.getTelemetryClient()), names, types);
	}
}
