/*
 * The java.sql.Statement base: parses the SQL (SqlParser), runs a SELECT through TableQuery (an
 * EXEC through ProcedureCall, an UPSERT through its ModifyStatement) and hands its rows, through a TelemetryReader with the connection's TelemetryClient, to a ResultSetBase
 * result set. kind tells the statement apart: 1 prepared, 2 plain, 0 a metadata result.
 */
package ElviRix;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.List;

public class StatementBase extends AbstractStatement
{
	protected final int kind;

	public StatementBase(ExcelConnection connection, int kind, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		super(connection);
		this.kind = kind;
		if (resultSetType != ResultSet.TYPE_FORWARD_ONLY || resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
			throw new SQLFeatureNotSupportedException("Only forward-only, read-only result sets are supported.");
		}
	}

	/** A result set over rows held in memory (a metadata result). */
	static ResultSet rows(ExcelConnection connection, String[] names, int[] types, List<Object[]> rows) throws SQLException
	{
		StatementBase statement = new StatementBase(connection, 0, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
		statement.setResult(new RowReader(new RowList(names, rows)), names, types);
		return statement.resultSet = new ResultSetBase(statement, connection);
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException
	{
		if (!execute(sql)) {
			throw new SQLException("The statement gives no result set.");
		}
		return resultSet;
	}

	@Override
	public int executeUpdate(String sql) throws SQLException
	{
		if (execute(sql)) {
			throw new SQLException("The statement gives a result set.");
		}
		return updateCount;
	}

	@Override
	public boolean execute(String sql) throws SQLException
	{
		return run(parse(sql));
	}

	protected QueryDefinition parse(String sql) throws SQLException
	{
		try {
			return SqlParser.parse(sql);
		} catch (Exception e) {
			throw new SQLException(StringUtil.getErrorMessage(e), e);
		}
	}

	/** The result set of an EXEC; the JDBC package's statements give an ExcelServicesSPResultSet. */
	protected ResultSet procedureResult() throws SQLException
	{
		return new ResultSetBase(this, connection);
	}

	/** Runs the query; true when it gives a result set. */
	protected boolean run(QueryDefinition query) throws SQLException
	{
		if (closed) {
			throw new SQLException("The statement is closed.");
		}
		if (resultSet != null) {
			resultSet.close();
		}
		resultSet = null;
		updateCount = -1;
		try {
			if (query.getKind() == QueryDefinition.Kind.UPSERT) {
				updateCount = query.executeUpdate(new QueryContext(query));
				return false;
			}
			if (query.getKind() == QueryDefinition.Kind.EXEC) {
				ProcedureCall.run(this, connection, query);
				resultSet = procedureResult();
				return true;
			}
			SelectCursor cursor = new TableQuery().execute(new DataSourceContext(connection, query));
			String[] names = new String[cursor.getColumnCount()];
			int[] types = new int[names.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = cursor.getColumnName(i);
				types[i] = cursor.getTypeInfo(i).dataType;
			}
			setResult(new TelemetryReader(connection, cursor, connection.getTelemetryClient()), names, types);
			resultSet = new ResultSetBase(this, connection);
			return true;
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(StringUtil.getErrorMessage(e), e);
		}
	}
}
