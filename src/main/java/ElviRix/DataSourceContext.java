/*
 * The context of one provider operation on a connection, as TableMetadataReader runs it: the
 * connection and the parsed query (getObject), the connection's settings, the operation's own
 * properties (table, tablename), and the requests the workbook's REST API serves through
 * ExcelServiceReader: a column list (readTable on TableName, a table or sheet!range), the table
 * list, the rows of a table or range, and the service metadata (RequestContext.loadSchema). Each
 * request runs on a ConnectionContext made from the properties it is given and returns its
 * records.
 */
package ElviRix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSourceContext
{
	private final ExcelConnection connection;
	private final QueryDefinition query;
	private final PropertySet properties = new PropertySet();

	public DataSourceContext(ExcelConnection connection, QueryDefinition query)
	{
		this.connection = connection;
		this.query = query;
	}

	/** "connection" or "query"; null for other names. */
	public Object getObject(String name)
	{
		return "connection".equalsIgnoreCase(name) ? connection : "query".equalsIgnoreCase(name) ? query : null;
	}

	/** The connection's properties; PreferredDateFormats gives one value per comma-separated format. */
	public PropertySet getSettings()
	{
		PropertySet settings = new PropertySet();
		for (Map.Entry<String, String> entry : connection.getProperties().entrySet()) {
			if (entry.getKey().equalsIgnoreCase("PreferredDateFormats")) {
				for (String format : StringUtil.split(entry.getValue(), true, ",")) {
					settings.addValue(entry.getKey(), format);
				}
			} else {
				settings.setValue(entry.getKey(), entry.getValue());
			}
		}
		return settings;
	}

	public PropertySet createPropertySet()
	{
		return new PropertySet();
	}

	public String getProperty(String name)
	{
		return properties.getValue(name);
	}

	public void setProperty(String name, String value)
	{
		properties.setValue(name, value);
	}

	/** The columns of TableName: one record per table with tablename, columnname and columnType. */
	public List<PropertySet> query(ColumnListRequest request, PropertySet props) throws DataException
	{
		ConnectionContext context = new ConnectionContext(props, new ComponentBase());
		String[] parts = QualifiedNames.split(props.getValue("TableName"));
		try {
			new ExcelServiceReader().readTable(context, parts[0], parts[1]);
		} catch (HttpTestException e) {
			throw new DataException(e.getCode(), e.getMessage(), e);
		}
		return context.getRecords();
	}

	/** The workbook's tables: one record with tablename per table. */
	public List<PropertySet> query(TableListRequest request, PropertySet props) throws DataException
	{
		ConnectionContext context = new ConnectionContext(props, new ComponentBase());
		List<PropertySet> records = new ArrayList<PropertySet>();
		try {
			for (String name : new ExcelServiceReader().getTableNames(context, props.getValue("url"), props.getValue("format"))) {
				PropertySet record = new PropertySet();
				record.setValue("tablename", name);
				records.add(record);
			}
		} catch (HttpTestException e) {
			throw new DataException(e.getCode(), e.getMessage(), e);
		}
		return records;
	}

	/** The rows of a /Model/Tables or /Model/Ranges URL, one record of cell fields per row. */
	public List<PropertySet> readRows(String url, PropertySet props) throws DataException
	{
		ConnectionContext context = new ConnectionContext(props, new ComponentBase());
		try {
			new ExcelServiceReader().pushResult(context, url, props.getValue("format"));
		} catch (HttpTestException e) {
			throw new DataException(e.getCode(), e.getMessage(), e);
		}
		return context.getRecords();
	}

	/** Reads the service's $metadata into the builder. */
	public void loadMetadata(SchemaModelBuilder builder, PropertySet props) throws DataException
	{
		try {
			new RequestContext(connection, props).loadSchema(builder, props);
		} catch (HttpTestException e) {
			throw new DataException(e.getCode(), e.getMessage(), e);
		}
	}
}
