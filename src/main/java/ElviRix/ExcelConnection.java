/*
 * The driver's connection: the properties of its URL and Properties,
 * names matched without case, its catalog and schema, the workbook's tables (getTables, through
 * ChainedProcessor) and the ranges DefineTables names, the statements, the database metadata, the
 * logger and the TelemetryClient. The service is only read.
 */
package ElviRix;

import cdata.jdbc.excelservices.ExcelServicesPreparedStatement;
import cdata.jdbc.excelservices.ExcelServicesStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class ExcelConnection extends ConnectionBase implements ConnectionConfig
{
	public static final String URL_PREFIX = "jdbc:excelservices:";

	/** Defaults of the properties whose readers disagree on them (TableMetadataReader). */
	private static final String[][] DEFAULTS = { { "UseRESTAPI", "true" } };

	private final TreeMap<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private final String url;
	private String catalog = "ExcelServices";
	private String schema = "ExcelServices";
	private final TelemetryClient telemetry = new TelemetryClient();
	private final ConnectionLogger logger;

	/** The cookies of the sign-in with User and Password, made once (ConnectionSetup). */
	String signInCookies;

	/** Reads Name=Value;... after the prefix (a value in "" or '' may hold ;), then the Properties. */
	public ExcelConnection(String url, Properties info)
	{
		this.url = url;
		String text = url.substring(URL_PREFIX.length());
		int i = 0;
		while (i < text.length()) {
			int eq = text.indexOf('=', i);
			if (eq < 0) {
				break;
			}
			String name = text.substring(i, eq).trim();
			int start = eq + 1;
			int end;
			String value;
			char quote = start < text.length() ? text.charAt(start) : 0;
			if (quote == '"' || quote == '\'') {
				end = text.indexOf(quote, start + 1);
				end = end < 0 ? text.length() : end;
				value = text.substring(start + 1, end);
				end = text.indexOf(';', end);
			} else {
				end = text.indexOf(';', start);
				value = text.substring(start, end < 0 ? text.length() : end).trim();
			}
			if (name.length() > 0) {
				properties.put(name, value);
			}
			i = end < 0 ? text.length() : end + 1;
		}
		if (info != null) {
			for (String name : info.stringPropertyNames()) {
				properties.put(name, info.getProperty(name));
			}
		}
		for (String[] entry : DEFAULTS) {
			properties.putIfAbsent(entry[0], entry[1]);
		}
		logger = new ConnectionLogger(getIntProperty("Verbosity", 1));
	}

	/** The property's value, or null when it is not set. */
	public String getProperty(String name)
	{
		return properties.get(name);
	}

	public boolean getBooleanProperty(String name, boolean defaultValue)
	{
		return StringUtil.toBoolean(getProperty(name), defaultValue);
	}

	public int getIntProperty(String name, int defaultValue)
	{
		return StringUtil.toInt(getProperty(name), defaultValue);
	}

	public void setProperty(String name, String value)
	{
		properties.put(name, value);
	}

	/** All properties, by name. */
	public Map<String, String> getProperties()
	{
		return new TreeMap<String, String>(properties);
	}

	@Override
	public boolean getBoolean(String name, boolean defaultValue)
	{
		return getBooleanProperty(name, defaultValue);
	}

	public String getURL()
	{
		return url;
	}

	@Override
	public String getCatalog()
	{
		return catalog;
	}

	@Override
	public void setCatalog(String catalog)
	{
		this.catalog = catalog;
	}

	@Override
	public String getSchema()
	{
		return schema;
	}

	@Override
	public void setSchema(String schema)
	{
		this.schema = schema;
	}

	/**
	 * The tables of the catalog and schema whose name matches (% and _ as in LIKE, without case;
	 * null for all): the service's tables and the defined ones, by name.
	 */
	public TableInfo[] getTables(String catalog, String schema, String name) throws Exception
	{
		if ((catalog != null && !catalog.equalsIgnoreCase(this.catalog)) || (schema != null && !TableProcessors.like(this.schema, schema))) {
			return new TableInfo[0];
		}
		TableLookup lookup = new TableLookup(new DataSourceContext(this, null), null);
		new ChainedProcessor(new TableProcessors.Listing(), new TableProcessors.NameFilter(name)).process(lookup);
		return lookup.result == null ? new TableInfo[0] : lookup.result;
	}

	/** The ranges DefineTables names ("name=Sheet1!A1:C20,..."): TableName and TableRange. */
	public RangeDefinition[] getRanges(String catalog, String schema, String name)
	{
		List<RangeDefinition> ranges = new ArrayList<RangeDefinition>();
		String setting = getProperty("DefineTables");
		if (!StringUtil.isEmpty(setting)) {
			for (String entry : StringUtil.split(setting, true, ",")) {
				String[] pair = StringUtil.split(entry, true, "=");
				if (pair.length > 1 && (name == null || pair[0].equalsIgnoreCase(name))) {
					String[] parts = QualifiedNames.split(pair[1]);
					ranges.add(new RangeDefinition(pair[0], parts[1] != null ? parts[0] + "!" + parts[1] : pair[1]));
				}
			}
		}
		return ranges.toArray(new RangeDefinition[0]);
	}

	/** The stored procedures (the service metadata's function imports) whose name matches without case; null for all. */
	public ProcedureInfo[] getProcedures(String catalog, String schema, String name) throws Exception
	{
		return MetadataLookup.getProcedures(this, name);
	}

	/** The tables of a FeedURL; the workbook service has no feeds, so there are none. */
	public TableInfo[] getFeedTables(String catalog, String schema, String name)
	{
		return new TableInfo[0];
	}

	public ConnectionLogger getLogger()
	{
		return logger;
	}

	public TelemetryClient getTelemetryClient()
	{
		return telemetry;
	}

	@Override
	public DatabaseMetaData getMetaData()
	{
		return DriverMetaData.create(this);
	}

	@Override
	public Statement createStatement() throws SQLException
	{
		return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	@Override
	public Statement createStatement(int type, int concurrency) throws SQLException
	{
		return createStatement(type, concurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	@Override
	public Statement createStatement(int type, int concurrency, int holdability) throws SQLException
	{
		checkOpen();
		return new ExcelServicesStatement(this, type, concurrency, holdability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException
	{
		return prepareStatement(sql, type, concurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException
	{
		checkOpen();
		return new ExcelServicesPreparedStatement(this, sql, type, concurrency, holdability);
	}

	private void checkOpen() throws SQLException
	{
		if (closed) {
			throw new SQLException("The connection is closed.");
		}
	}
}
