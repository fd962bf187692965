/*
 * Finds the table a name stands for among the tables the operation's connection lists.
 */
package ElviRix;

class EntityResolver
{
	/** The table listed under the name (matched without case), or null. */
	static EntityDescriptor find(DataSourceContext source, String name) throws DataException
	{
		try {
			for (TableInfo table : ((ExcelConnection)source.getObject("connection")).getTables(null, null, name)) {
				if (table.getName().equalsIgnoreCase(name)) {
					return new EntityDescriptor(table.getName());
				}
			}
			return null;
		} catch (Exception e) {
			throw new DataException("ConnectionException", StringUtil.getErrorMessage(e), e);
		}
	}
}
