/*
 * The connection's log: writes a message to the DriverManager log writer, when one is set, if its
 * level is at most the connection's Verbosity (default 1).
 */
package ElviRix;

import java.io.PrintWriter;
import java.sql.DriverManager;

public class ConnectionLogger
{
	private final int verbosity;

	ConnectionLogger(int verbosity)
	{
		this.verbosity = verbosity;
	}

	public void log(int level, String category, String message)
	{
		PrintWriter writer = DriverManager.getLogWriter();
		if (writer != null && level <= verbosity) {
			writer.println("[" + level + "]" + (StringUtil.isEmpty(category) ? "" : "[" + category + "]") + " " + message);
			writer.flush();
		}
	}
}
