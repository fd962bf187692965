/*
 * The java.sql.Connection base of ExcelConnection: the parts of a connection to a read-only
 * service with no transactions; what such a service can't do throws
 * SQLFeatureNotSupportedException.
 */
package ElviRix;

import java.sql.*;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public abstract class ConnectionBase implements Connection
{
	protected boolean closed;

	private static SQLException no()
	{
		return new SQLFeatureNotSupportedException();
	}

	public CallableStatement prepareCall(String a) throws SQLException { throw no(); }
	public String nativeSQL(String a) { return a; }
	public void setAutoCommit(boolean a) { }
	public boolean getAutoCommit() { return true; }
	public void commit() { }
	public void rollback() { }
	public void close() { closed = true; }
	public boolean isClosed() { return closed; }
	public void setReadOnly(boolean a) { }
	public boolean isReadOnly() { return true; }
	public void setTransactionIsolation(int a) { }
	public int getTransactionIsolation() { return TRANSACTION_NONE; }
	public SQLWarning getWarnings() { return null; }
	public void clearWarnings() { }
	public CallableStatement prepareCall(String a, int b, int c) throws SQLException { throw no(); }
	public void setTypeMap(Map<String, Class<?>> a) throws SQLException { throw no(); }
	public Map<String, Class<?>> getTypeMap() { return new HashMap<String, Class<?>>(); }
	public void setHoldability(int a) { }
	public int getHoldability() { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
	public Savepoint setSavepoint() throws SQLException { throw no(); }
	public Savepoint setSavepoint(String a) throws SQLException { throw no(); }
	public void rollback(Savepoint a) throws SQLException { throw no(); }
	public void releaseSavepoint(Savepoint a) throws SQLException { throw no(); }
	public CallableStatement prepareCall(String a, int b, int c, int d) throws SQLException { throw no(); }
	public PreparedStatement prepareStatement(String a, int b) throws SQLException { throw no(); }
	public PreparedStatement prepareStatement(String a, int[] b) throws SQLException { throw no(); }
	public PreparedStatement prepareStatement(String a, String[] b) throws SQLException { throw no(); }
	public Clob createClob() throws SQLException { throw no(); }
	public Blob createBlob() throws SQLException { throw no(); }
	public NClob createNClob() throws SQLException { throw no(); }
	public SQLXML createSQLXML() throws SQLException { throw no(); }
	public boolean isValid(int a) { return !closed; }
	public void setClientInfo(String a, String b) { }
	public void setClientInfo(Properties a) { }
	public String getClientInfo(String a) { return null; }
	public Properties getClientInfo() throws SQLException { return new Properties(); }
	public Array createArrayOf(String a, Object[] b) throws SQLException { throw no(); }
	public Struct createStruct(String a, Object[] b) throws SQLException { throw no(); }
	public void abort(Executor a) { closed = true; }
	public void setNetworkTimeout(Executor a, int b) { }
	public int getNetworkTimeout() { return 0; }
	public <T> T unwrap(Class<T> a) throws SQLException { if (a.isInstance(this)) return a.cast(this); throw new SQLException("Not a wrapper for " + a.getName()); }
	public boolean isWrapperFor(Class<?> a) throws SQLException { return a.isInstance(this); }
}
