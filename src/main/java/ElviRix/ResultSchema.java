/*
 * The columns a query yields.
 */
package ElviRix;

public class ResultSchema
{
	private final Column[] columns;

	public ResultSchema(Column[] columns)
	{
		this.columns = columns;
	}

	public Column[] getColumns()
	{
		return columns;
	}
}
