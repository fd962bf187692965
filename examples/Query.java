/*
 * Example application of the driver: runs one SQL text through DriverManager, its ? taking the
 * values given after it, and prints the rows (tab-separated, a header line first) or the update
 * count; with -tables instead of SQL it prints the tables and columns DatabaseMetaData reports.
 *
 *   java -cp <driver classes and jars> examples/Query.java "<jdbc url>" "SELECT * FROM Table1 WHERE Amount > ?" 15
 *   java -cp <driver classes and jars> examples/Query.java "<jdbc url>" -tables
 */
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class Query
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 2) {
			System.err.println("usage: Query <jdbc url> <sql> [values of the ?...] | Query <jdbc url> -tables");
			System.exit(2);
		}
		try (Connection connection = DriverManager.getConnection(args[0])) {
			if (args[1].equals("-tables")) {
				DatabaseMetaData meta = connection.getMetaData();
				try (ResultSet tables = meta.getTables(null, null, null, null)) {
					while (tables.next()) {
						String table = tables.getString("TABLE_NAME");
						System.out.println(table);
						try (ResultSet columns = meta.getColumns(null, null, table, null)) {
							while (columns.next()) {
								System.out.println("\t" + columns.getString("COLUMN_NAME") + "\t" + columns.getString("TYPE_NAME"));
							}
						}
					}
				}
				return;
			}
			try (PreparedStatement statement = connection.prepareStatement(args[1])) {
				for (int i = 2; i < args.length; i++) {
					statement.setString(i - 1, args[i]);
				}
				if (!statement.execute()) {
					System.out.println(statement.getUpdateCount() + " row(s)");
					return;
				}
				try (ResultSet rows = statement.getResultSet()) {
					int count = rows.getMetaData().getColumnCount();
					StringBuilder line = new StringBuilder();
					for (int i = 1; i <= count; i++) {
						line.append(i > 1 ? "\t" : "").append(rows.getMetaData().getColumnLabel(i));
					}
					System.out.println(line);
					while (rows.next()) {
						line.setLength(0);
						for (int i = 1; i <= count; i++) {
							line.append(i > 1 ? "\t" : "").append(rows.getString(i));
						}
						System.out.println(line);
					}
				}
			}
		}
	}
}
