/*
 * Where a query's rows come from: a table, or another query (the SELECT of an UPSERT).
 */
package ElviRix;

public class QuerySource
{
	private final TableReference table;
	private final QueryDefinition query;

	public QuerySource(TableReference table, QueryDefinition query)
	{
		this.table = table;
		this.query = query;
	}

	public TableReference getTable()
	{
		return table;
	}

	public QueryDefinition getQuery()
	{
		return query;
	}
}
