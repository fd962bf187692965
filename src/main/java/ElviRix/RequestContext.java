/*
 * The context of one metadata request: the connection, the operation's settings (url, format,
 * cookies as ConnectionSetup fills them) and the request's parameters (tablename, catalogname,
 * schemaname), whose names are matched without case.
 */
package ElviRix;

import java.util.Hashtable;

public class RequestContext {
	private final ExcelConnection connection;
	private final PropertySet settings;
	private final Hashtable<String, String> parameters = new Hashtable<String, String>();

	public RequestContext(ExcelConnection connection, PropertySet settings) {
		this.connection = connection;
		this.settings = settings;
	}

	/** A context for the connection, with its settings and what ConnectionSetup adds (url, cookies). */
	public static RequestContext forConnection(ExcelConnection connection) throws HttpTestException {
		DataSourceContext source = new DataSourceContext(connection, null);
		PropertySet settings = source.getSettings();
		try {
			ConnectionSetup.apply(source, connection, settings);
		} catch (DataException ex) {
			throw new HttpTestException(ex.getCode(), ex.getMessage(), ex);
		}
		return new RequestContext(connection, settings);
	}

	public ExcelConnection getConnection() {
		return connection;
	}

	public PropertySet getSettings() {
		return settings;
	}

	public String getParameter(String name) {
		return parameters.get(name.toLowerCase());
	}

	public void setParameter(String name, String value) {
		if (value != null) {
			parameters.put(name.toLowerCase(), value);
		}
	}

	/** Reads the service's $metadata into the builder. */
	public void loadSchema(SchemaModelBuilder builder, PropertySet props) throws HttpTestException {
		builder.load(props::getValue);
	}
}
