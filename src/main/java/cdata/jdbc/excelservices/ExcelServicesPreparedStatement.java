/*
 * A prepared statement: its SQL is parsed once, and each ? takes the value bound to it (numbered
 * from 1) when the statement runs. Streams, LOBs and batches throw
 * SQLFeatureNotSupportedException.
 */
package cdata.jdbc.excelservices;

import ElviRix.DataException;
import ElviRix.ExcelConnection;
import ElviRix.QueryDefinition;
import ElviRix.StatementBase;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;

/**
 * Each setter stores its value in the one parsed QueryDefinition. execute hands that query to run
 * from StatementBase, and executeQuery and executeUpdate read the resultSet and updateCount fields
 * it leaves.
 */
public class ExcelServicesPreparedStatement extends StatementBase implements PreparedStatement
{
	/**
	 * Parsed once and reused by every execution. Nothing in this class clears bound values between
	 * runs, except clearParameters.
	 */
	private final QueryDefinition query;

	public ExcelServicesPreparedStatement(ExcelConnection connection, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		super(connection, 1, resultSetType, resultSetConcurrency, resultSetHoldability);
		// The SQL is parsed in the constructor, before any value can be bound, so set always has a
		// query to write into.
		this.query = parse(sql);
	}

	/**
	 * setParameter's DataException is rethrown as SQLException with the same message and the
	 * original as cause, so callers see only SQL errors.
	 */
	private void set(int index, Object value) throws SQLException
	{
		try {
			query.setParameter(index, value);
		} catch (DataException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	/**
	 * execute runs the statement before its result is checked. A statement that gives no result
	 * set has therefore already run when this throws.
	 */
	public ResultSet executeQuery() throws SQLException { if (!execute()) throw new SQLException("The statement gives no result set."); return resultSet; }
	/**
	 * Likewise, a query that gives a result set has already run when this throws.
	 */
	public int executeUpdate() throws SQLException { if (execute()) throw new SQLException("The statement gives a result set."); return updateCount; }
	/**
	 * The sqlType is ignored: null is bound the same way for every type.
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException { set(parameterIndex, null); }
	public void setBoolean(int parameterIndex, boolean x) throws SQLException { set(parameterIndex, x); }
	public void setByte(int parameterIndex, byte x) throws SQLException { set(parameterIndex, x); }
	public void setShort(int parameterIndex, short x) throws SQLException { set(parameterIndex, x); }
	public void setInt(int parameterIndex, int x) throws SQLException { set(parameterIndex, x); }
	public void setLong(int parameterIndex, long x) throws SQLException { set(parameterIndex, x); }
	public void setFloat(int parameterIndex, float x) throws SQLException { set(parameterIndex, x); }
	public void setDouble(int parameterIndex, double x) throws SQLException { set(parameterIndex, x); }
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException { set(parameterIndex, x); }
	public void setString(int parameterIndex, String x) throws SQLException { set(parameterIndex, x); }
	/**
	 * The byte array is bound as it is, with no conversion here.
	 */
	public void setBytes(int parameterIndex, byte[] x) throws SQLException { set(parameterIndex, x); }
	public void setDate(int parameterIndex, Date x) throws SQLException { set(parameterIndex, x); }
	public void setTime(int parameterIndex, Time x) throws SQLException { set(parameterIndex, x); }
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException { set(parameterIndex, x); }
	/**
	 * Every stream, LOB, Ref, Array, URL, RowId and SQLXML setter throws the exception from no().
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException { throw no(); }
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException { throw no(); }
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException { throw no(); }
	/**
	 * Each index from 1 to getParameterCount is bound to null, rather than the binding being
	 * removed. With no ? in the SQL, the loop does nothing.
	 */
	public void clearParameters() throws SQLException { for (int i = 1; i <= query.getParameterCount(); i++) set(i, null); }
	/**
	 * targetSqlType is ignored: the object is bound as given, not converted to that type.
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException { set(parameterIndex, x); }
	public void setObject(int parameterIndex, Object x) throws SQLException { set(parameterIndex, x); }
	/**
	 * run's boolean, true when a result set was produced, is what executeQuery and executeUpdate
	 * test.
	 */
	public boolean execute() throws SQLException { return run(query); }
	/**
	 * Supplies the ExcelServicesSPResultSet built on this statement and its connection.
	 */
	protected ResultSet procedureResult() throws SQLException { return new ExcelServicesSPResultSet(this, connection); }
	/**
	 * Batches are not supported, so addBatch throws at once.
	 */
	public void addBatch() throws SQLException { throw no(); }
	public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException { throw no(); }
	public void setRef(int parameterIndex, Ref x) throws SQLException { throw no(); }
	public void setBlob(int parameterIndex, Blob x) throws SQLException { throw no(); }
	public void setClob(int parameterIndex, Clob x) throws SQLException { throw no(); }
	public void setArray(int parameterIndex, Array x) throws SQLException { throw no(); }
	/**
	 * Returns null, which JDBC allows when result metadata is not known before execution.
	 */
	public ResultSetMetaData getMetaData() { return null; }
	/**
	 * The Calendar is ignored: the value is bound exactly as setDate without a Calendar would bind
	 * it.
	 */
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException { set(parameterIndex, x); }
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException { set(parameterIndex, x); }
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException { set(parameterIndex, x); }
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException { set(parameterIndex, null); }
	public void setURL(int parameterIndex, URL x) throws SQLException { throw no(); }
	public ParameterMetaData getParameterMetaData() throws SQLException { throw no(); }
	public void setRowId(int parameterIndex, RowId x) throws SQLException { throw no(); }
	public void setNString(int parameterIndex, String x) throws SQLException { set(parameterIndex, x); }
	public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException { throw no(); }
	public void setNClob(int parameterIndex, NClob x) throws SQLException { throw no(); }
	public void setClob(int parameterIndex, Reader x, long length) throws SQLException { throw no(); }
	public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException { throw no(); }
	public void setNClob(int parameterIndex, Reader x, long length) throws SQLException { throw no(); }
	public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException { throw no(); }
	/**
	 * scaleOrLength and targetSqlType are both ignored.
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException { set(parameterIndex, x); }
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException { throw no(); }
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException { throw no(); }
	public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException { throw no(); }
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException { throw no(); }
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException { throw no(); }
	public void setCharacterStream(int parameterIndex, Reader x) throws SQLException { throw no(); }
	public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException { throw no(); }
	public void setClob(int parameterIndex, Reader x) throws SQLException { throw no(); }
	public void setBlob(int parameterIndex, InputStream x) throws SQLException { throw no(); }
	public void setNClob(int parameterIndex, Reader x) throws SQLException { throw no(); }
}
