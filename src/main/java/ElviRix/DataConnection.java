/*
 * The service's data provider as a modify statement sees it. The Excel Services REST API only
 * reads workbooks, so it supports no write operation and no bulk upsert.
 */
package ElviRix;

public class DataConnection
{
	/** Whether the provider supports an operation (8: an upsert fed by a select). */
	public boolean supports(int operation)
	{
		return false;
	}

	/** The table's capabilities, a list of names such as BULK_UPSERT; none here. */
	public String getTableCapabilities(String table)
	{
		return "";
	}

	public String getOption(ProviderOption option)
	{
		return "General";
	}

	/** Runs one INSERT or UPDATE built by a modify statement; the service refuses every one. */
	public int executeUpdate(String sql) throws DataException
	{
		throw QueryErrors.create("DataConnection", "The provider does not allow the \"{0}\" operation.", new Object[] { sql.trim().split("\\s")[0] });
	}
}
