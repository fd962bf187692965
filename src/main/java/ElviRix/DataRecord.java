/*
 * A row cursor and its current row: next moves to the following row, getValue reads a value of the
 * current row by 0-based index or by column name.
 */
package ElviRix;

public interface DataRecord
{
	boolean next() throws Exception;

	Object getValue(int index) throws Exception;

	Object getValue(String column) throws Exception;

	void close() throws Exception;
}
