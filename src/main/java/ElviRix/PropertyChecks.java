/*
 * Checks that a property an operation needs is there, failing with a DataException that names it.
 */
package ElviRix;

class PropertyChecks
{
	/** The operation's property must be set. */
	static void requireProperty(String name, DataSourceContext source) throws DataException
	{
		if (StringUtil.isEmpty(source.getProperty(name))) {
			throw CoreErrors.create("MissingProperty", "The property {0} is required.", new Object[] { name });
		}
	}

	/** The record must hold at least one value of the name. */
	static void requireValues(String name, PropertySet record) throws DataException
	{
		if (record.getValueCount(name) == 0) {
			throw CoreErrors.create("MissingValue", "The record has no {0} values.", new Object[] { name });
		}
	}

	/** The record's value of the name must not be empty. */
	static void requireValue(String name, PropertySet record) throws DataException
	{
		if (StringUtil.isEmpty(record.getValue(name))) {
			throw CoreErrors.create("MissingValue", "The record has no {0}.", new Object[] { name });
		}
	}
}
