/*
 * The statement that result sets hang from: the java.sql.Statement base holding the connection,
 * the current result (a row reader with its column names and JDBC types, which ResultSetBase reads) or
 * update count, and the settings JDBC lets a caller change. What a read-only service can't do
 * throws SQLFeatureNotSupportedException.
 */
package ElviRix;

import java.sql.*;

public abstract class AbstractStatement implements Statement
{
	protected final ExcelConnection connection;
	protected ResultSet resultSet;
	protected int updateCount = -1;
	protected int maxRows;
	protected int fetchSize;
	protected int queryTimeout;
	protected boolean closed;
	protected boolean poolable;
	protected boolean closeOnCompletion;

	/** The current result, read by the result set built on this statement. */
	RowReader reader;
	String[] columnNames = new String[0];
	int[] columnTypes = new int[0];

	protected AbstractStatement(ExcelConnection connection)
	{
		this.connection = connection;
	}

	void setResult(RowReader reader, String[] columnNames, int[] columnTypes)
	{
		this.reader = reader;
		this.columnNames = columnNames;
		this.columnTypes = columnTypes;
	}

	protected static SQLException no()
	{
		return new SQLFeatureNotSupportedException();
	}

	public void close() throws SQLException { if (resultSet != null) resultSet.close(); resultSet = null; closed = true; }
	public int getMaxFieldSize() { return 0; }
	public void setMaxFieldSize(int a) { }
	public int getMaxRows() { return maxRows; }
	public void setMaxRows(int a) { maxRows = a; }
	public void setEscapeProcessing(boolean a) { }
	public int getQueryTimeout() { return queryTimeout; }
	public void setQueryTimeout(int a) { queryTimeout = a; }
	public void cancel() throws SQLException { throw no(); }
	public SQLWarning getWarnings() { return null; }
	public void clearWarnings() { }
	public void setCursorName(String a) throws SQLException { throw no(); }
	public ResultSet getResultSet() { return resultSet; }
	public int getUpdateCount() { return updateCount; }
	public boolean getMoreResults() throws SQLException { return getMoreResults(CLOSE_CURRENT_RESULT); }
	public void setFetchDirection(int a) throws SQLException { if (a != ResultSet.FETCH_FORWARD) throw new SQLFeatureNotSupportedException(); }
	public int getFetchDirection() { return ResultSet.FETCH_FORWARD; }
	public void setFetchSize(int a) { fetchSize = a; }
	public int getFetchSize() { return fetchSize; }
	public int getResultSetConcurrency() { return ResultSet.CONCUR_READ_ONLY; }
	public int getResultSetType() { return ResultSet.TYPE_FORWARD_ONLY; }
	public void addBatch(String a) throws SQLException { throw no(); }
	public void clearBatch() throws SQLException { throw no(); }
	public int[] executeBatch() throws SQLException { throw no(); }
	public Connection getConnection() { return connection; }
	public boolean getMoreResults(int a) throws SQLException { if (resultSet != null && a != KEEP_CURRENT_RESULT) resultSet.close(); resultSet = null; updateCount = -1; return false; }
	public ResultSet getGeneratedKeys() throws SQLException { throw no(); }
	public int executeUpdate(String a, int b) throws SQLException { throw no(); }
	public int executeUpdate(String a, int[] b) throws SQLException { throw no(); }
	public int executeUpdate(String a, String[] b) throws SQLException { throw no(); }
	public boolean execute(String a, int b) throws SQLException { throw no(); }
	public boolean execute(String a, int[] b) throws SQLException { throw no(); }
	public boolean execute(String a, String[] b) throws SQLException { throw no(); }
	public int getResultSetHoldability() { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
	public boolean isClosed() { return closed; }
	public void setPoolable(boolean a) { poolable = a; }
	public boolean isPoolable() { return poolable; }
	public void closeOnCompletion() { closeOnCompletion = true; }
	public boolean isCloseOnCompletion() { return closeOnCompletion; }
	public <T> T unwrap(Class<T> a) throws SQLException { if (a.isInstance(this)) return a.cast(this); throw new SQLException("Not a wrapper for " + a.getName()); }
	public boolean isWrapperFor(Class<?> a) throws SQLException { return a.isInstance(this); }
}
