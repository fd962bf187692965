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

public class ExcelServicesPreparedStatement extends StatementBase implements PreparedStatement
{
	private final QueryDefinition query;

	public ExcelServicesPreparedStatement(ExcelConnection connection, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		super(connection, 1, resultSetType, resultSetConcurrency, resultSetHoldability);
		this.query = parse(sql);
	}

	private void set(int index, Object value) throws SQLException
	{
		try {
			query.setParameter(index, value);
		} catch (DataException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	public ResultSet executeQuery() throws SQLException { if (!execute()) throw new SQLException("The statement gives no result set."); return resultSet; }
	public int executeUpdate() throws SQLException { if (execute()) throw new SQLException("The statement gives a result set."); return updateCount; }
	public void setNull(int a, int b) throws SQLException { set(a, null); }
	public void setBoolean(int a, boolean b) throws SQLException { set(a, b); }
	public void setByte(int a, byte b) throws SQLException { set(a, b); }
	public void setShort(int a, short b) throws SQLException { set(a, b); }
	public void setInt(int a, int b) throws SQLException { set(a, b); }
	public void setLong(int a, long b) throws SQLException { set(a, b); }
	public void setFloat(int a, float b) throws SQLException { set(a, b); }
	public void setDouble(int a, double b) throws SQLException { set(a, b); }
	public void setBigDecimal(int a, BigDecimal b) throws SQLException { set(a, b); }
	public void setString(int a, String b) throws SQLException { set(a, b); }
	public void setBytes(int a, byte[] b) throws SQLException { set(a, b); }
	public void setDate(int a, Date b) throws SQLException { set(a, b); }
	public void setTime(int a, Time b) throws SQLException { set(a, b); }
	public void setTimestamp(int a, Timestamp b) throws SQLException { set(a, b); }
	public void setAsciiStream(int a, InputStream b, int c) throws SQLException { throw no(); }
	public void setUnicodeStream(int a, InputStream b, int c) throws SQLException { throw no(); }
	public void setBinaryStream(int a, InputStream b, int c) throws SQLException { throw no(); }
	public void clearParameters() throws SQLException { for (int i = 1; i <= query.getParameterCount(); i++) set(i, null); }
	public void setObject(int a, Object b, int c) throws SQLException { set(a, b); }
	public void setObject(int a, Object b) throws SQLException { set(a, b); }
	public boolean execute() throws SQLException { return run(query); }
	protected ResultSet procedureResult() throws SQLException { return new ExcelServicesSPResultSet(this, connection); }
	public void addBatch() throws SQLException { throw no(); }
	public void setCharacterStream(int a, Reader b, int c) throws SQLException { throw no(); }
	public void setRef(int a, Ref b) throws SQLException { throw no(); }
	public void setBlob(int a, Blob b) throws SQLException { throw no(); }
	public void setClob(int a, Clob b) throws SQLException { throw no(); }
	public void setArray(int a, Array b) throws SQLException { throw no(); }
	public ResultSetMetaData getMetaData() { return null; }
	public void setDate(int a, Date b, Calendar c) throws SQLException { set(a, b); }
	public void setTime(int a, Time b, Calendar c) throws SQLException { set(a, b); }
	public void setTimestamp(int a, Timestamp b, Calendar c) throws SQLException { set(a, b); }
	public void setNull(int a, int b, String c) throws SQLException { set(a, null); }
	public void setURL(int a, URL b) throws SQLException { throw no(); }
	public ParameterMetaData getParameterMetaData() throws SQLException { throw no(); }
	public void setRowId(int a, RowId b) throws SQLException { throw no(); }
	public void setNString(int a, String b) throws SQLException { set(a, b); }
	public void setNCharacterStream(int a, Reader b, long c) throws SQLException { throw no(); }
	public void setNClob(int a, NClob b) throws SQLException { throw no(); }
	public void setClob(int a, Reader b, long c) throws SQLException { throw no(); }
	public void setBlob(int a, InputStream b, long c) throws SQLException { throw no(); }
	public void setNClob(int a, Reader b, long c) throws SQLException { throw no(); }
	public void setSQLXML(int a, SQLXML b) throws SQLException { throw no(); }
	public void setObject(int a, Object b, int c, int d) throws SQLException { set(a, b); }
	public void setAsciiStream(int a, InputStream b, long c) throws SQLException { throw no(); }
	public void setBinaryStream(int a, InputStream b, long c) throws SQLException { throw no(); }
	public void setCharacterStream(int a, Reader b, long c) throws SQLException { throw no(); }
	public void setAsciiStream(int a, InputStream b) throws SQLException { throw no(); }
	public void setBinaryStream(int a, InputStream b) throws SQLException { throw no(); }
	public void setCharacterStream(int a, Reader b) throws SQLException { throw no(); }
	public void setNCharacterStream(int a, Reader b) throws SQLException { throw no(); }
	public void setClob(int a, Reader b) throws SQLException { throw no(); }
	public void setBlob(int a, InputStream b) throws SQLException { throw no(); }
	public void setNClob(int a, Reader b) throws SQLException { throw no(); }
}
