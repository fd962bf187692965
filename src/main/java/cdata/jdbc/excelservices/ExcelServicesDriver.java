/*
 * The JDBC driver: accepts jdbc:excelservices:Name=Value;... URLs (names without case) and opens
 * an ExcelConnection. It registers itself with DriverManager when loaded, and is listed in
 * META-INF/services/java.sql.Driver.
 */
package cdata.jdbc.excelservices;

import ElviRix.ExcelConnection;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Registration happens once, in the static block, when the class is first initialized. If
 * registerDriver throws, the error is wrapped in ExceptionInInitializerError, so loading the class
 * fails instead of leaving an unregistered driver.
 */
public class ExcelServicesDriver implements Driver
{
	static {
		try {
			DriverManager.registerDriver(new ExcelServicesDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException
	{
		// Returns null for a URL it does not accept, so DriverManager can try its other drivers.
		return acceptsURL(url) ? new ExcelConnection(url, info) : null;
	}

	@Override
	public boolean acceptsURL(String url)
	{
		// The prefix is matched ignoring case, so jdbc:ExcelServices: is accepted too. A null URL
		// gives false.
		return url != null && url.regionMatches(true, 0, ExcelConnection.URL_PREFIX, 0, ExcelConnection.URL_PREFIX.length());
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		// No connection properties are described, so tools get an empty array.
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion()
	{
		return 1;
	}

	@Override
	public int getMinorVersion()
	{
		return 0;
	}

	@Override
	public boolean jdbcCompliant()
	{
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		// This driver exposes no logger.
		throw new SQLFeatureNotSupportedException();
	}
}
