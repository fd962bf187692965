/*
 * The settings of a connection as the row readers read them.
 */
package ElviRix;

public interface ConnectionConfig
{
	boolean getBoolean(String name, boolean defaultValue);
}
