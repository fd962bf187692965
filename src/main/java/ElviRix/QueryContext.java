/*
 * What evaluating a query needs besides the row: the query (for its ? values), the value and date
 * converter, and the columns of the table read, in order, with their types (these expand * and type
 * column references; an unlisted column is text).
 */
package ElviRix;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QueryContext
{
	private final QueryDefinition query;
	private final ValueConverter converter = new ValueConverter();
	private final Map<String, TypeInfo> columns = new LinkedHashMap<String, TypeInfo>();
	private final List<String> columnNames = new ArrayList<String>();

	public QueryContext(QueryDefinition query)
	{
		this.query = query;
	}

	public QueryDefinition getQuery()
	{
		return query;
	}

	public ValueConverter getConverter()
	{
		return converter;
	}

	public ValueConverter getDateConverter()
	{
		return converter;
	}

	/** Adds a column of the table read, with its JDBC type and scale. */
	public void addColumn(String name, int dataType, int scale)
	{
		columnNames.add(name);
		columns.put(name.toUpperCase(), new TypeInfo(dataType, scale));
	}

	public List<String> getColumnNames()
	{
		return columnNames;
	}

	public TypeInfo getColumnType(String name)
	{
		TypeInfo type = columns.get(name.toUpperCase());
		return type != null ? type : new TypeInfo(java.sql.Types.VARCHAR, 0);
	}
}
