/*
 * A range that DefineTables names: a record with TableName (the name) and TableRange (the
 * sheet!range or table it stands for).
 */
package ElviRix;

public class RangeDefinition extends PropertySet
{
	public RangeDefinition(String tableName, String tableRange)
	{
		setValue("TableName", tableName);
		setValue("TableRange", tableRange);
	}
}
