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
}
