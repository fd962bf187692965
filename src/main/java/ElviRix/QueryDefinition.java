/*
 * A parsed SQL statement (SqlParser.parse): a SELECT (select list, one table, WHERE conditions), an
 * UPSERT (run by its ModifyStatement) or an EXEC (procedure name and named parameters). The values
 * of its ? parameters, numbered from 1, are bound on it before it runs.
 */
package ElviRix;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QueryDefinition implements Cloneable
{
	public enum Kind { SELECT, UPSERT, EXEC }

	private final Kind kind;
	final List<Column> columns = new ArrayList<Column>();
	final List<Condition> where = new ArrayList<Condition>();
	final Map<String, Expression> procedureParameters = new LinkedHashMap<String, Expression>();
	QuerySource from;
	ModifyStatement statement;
	String procedureName;
	private Object[] parameters = new Object[0];

	QueryDefinition(Kind kind)
	{
		this.kind = kind;
	}

	public Kind getKind()
	{
		return kind;
	}

	/** The table a SELECT reads, or null for other statements. */
	public QuerySource getFrom()
	{
		return from;
	}

	/** The select list; * is a column named * without an expression. */
	public List<Column> getColumns()
	{
		return columns;
	}

	public ResultSchema getSchema()
	{
		return new ResultSchema(columns.toArray(new Column[0]));
	}

	public int getParameterCount()
	{
		return parameters.length;
	}

	void setParameterCount(int count)
	{
		parameters = new Object[count];
	}

	/** Binds the value of the ? numbered index (from 1). */
	public void setParameter(int index, Object value) throws DataException
	{
		if (index < 1 || index > parameters.length) {
			throw QueryErrors.create("Query", "The parameter index {0} is out of range.", new Object[] { index });
		}
		parameters[index - 1] = value;
	}

	/** The value bound to the ? numbered index (from 1); null when none is bound. */
	public Object getParameter(int index)
	{
		return parameters[index - 1];
	}

	/** Runs a SELECT over the rows: the cursor keeps the rows that pass WHERE and gives the select list's values. */
	public SelectCursor select(QueryContext context, DataRecord rows) throws DataException
	{
		checkKind(Kind.SELECT);
		return new SelectCursor(context, rows, columns, where);
	}

	/** Runs an UPSERT against the service's provider and returns the update count. */
	public int executeUpdate(QueryContext context) throws Exception
	{
		checkKind(Kind.UPSERT);
		return statement.execute(context, new DataConnection());
	}

	/** The RETURNING list of an UPSERT, or null when it has none. */
	public List<Column> getReturning()
	{
		return statement == null ? null : statement.returning;
	}

	public String getProcedureName()
	{
		return procedureName;
	}

	/** The EXEC parameters by name (without @), with their values. */
	public Map<String, Object> getProcedureArguments(QueryContext context) throws Exception
	{
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Expression> entry : procedureParameters.entrySet()) {
			values.put(entry.getKey(), entry.getValue().evaluate(context, null));
		}
		return values;
	}

	/** A copy whose parameter values are bound apart from this one's. */
	@Override
	public QueryDefinition clone()
	{
		try {
			QueryDefinition copy = (QueryDefinition)super.clone();
			copy.parameters = parameters.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	private void checkKind(Kind expected) throws DataException
	{
		if (kind != expected) {
			throw QueryErrors.create("Query", "The statement is not a {0}.", new Object[] { expected });
		}
	}
}
