/*
 * The context of one provider operation: its input properties (names match without case), the
 * records it writes (addProperty to the current record, endRecord to close it; a name ending in #
 * adds one more value of that name) and the component it runs for.
 */
package ElviRix;

import java.util.ArrayList;
import java.util.List;

public class ConnectionContext
{
	private final PropertySet properties;
	private final ComponentBase component;
	private PropertySet record = new PropertySet();
	private final ArrayList<PropertySet> records = new ArrayList<PropertySet>();

	public ConnectionContext(PropertySet properties, ComponentBase component)
	{
		this.properties = properties;
		this.component = component;
	}

	public String getProperty(String name)
	{
		return properties.getValue(name);
	}

	/** The index-th value of a repeated input property. */
	public String getValue(String name, int index)
	{
		return properties.getValueAt(name, index);
	}

	public int getValueCount(String name)
	{
		return properties.getValueCount(name);
	}

	public void addProperty(String name, String value)
	{
		if (name.endsWith("#"))
			record.addValue(name.substring(0, name.length() - 1), value);
		else
			record.setValue(name, value);
	}

	/** The record being written. */
	public PropertySet getRecord()
	{
		return record;
	}

	public void endRecord()
	{
		records.add(record);
		record = new PropertySet();
	}

	/** The records ended so far. */
	public List<PropertySet> getRecords()
	{
		return records;
	}

	public ComponentBase getComponent()
	{
		return component;
	}
}
