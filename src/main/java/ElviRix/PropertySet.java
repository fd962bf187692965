/*
 * A record of named values kept in the order they were added. A name may hold several values
 * (getValueAt, getValueCount); names match without case.
 */
package ElviRix;

import java.util.ArrayList;
import java.util.List;

public class PropertySet
{
	/** One named value; type is set by a reader that detects it, else null. */
	public static class Item
	{
		public final String name;
		public String value;
		public String type;

		public Item(String name, String value)
		{
			this.name = name;
			this.value = value;
		}
	}

	private final ArrayList<Item> items = new ArrayList<Item>();

	/** The first value of the name, or null. */
	public String getValue(String name)
	{
		return getValueAt(name, 0);
	}

	/** The index-th (0-based) value of the name, or null when it has fewer. */
	public String getValueAt(String name, int index)
	{
		for (Item item : items)
			if (item.name.equalsIgnoreCase(name) && index-- == 0)
				return item.value;
		return null;
	}

	public int getValueCount(String name)
	{
		int count = 0;
		for (Item item : items)
			if (item.name.equalsIgnoreCase(name))
				count++;
		return count;
	}

	/** Makes the value the name's only one. */
	public void setValue(String name, String value)
	{
		items.removeIf(item -> item.name.equalsIgnoreCase(name));
		items.add(new Item(name, value));
	}

	/** Adds one more value to the name. */
	public Item addValue(String name, String value)
	{
		Item item = new Item(name, value);
		items.add(item);
		return item;
	}

	/** Adds the fields of a row. */
	public void add(ResultRow row)
	{
		items.addAll(row.getColumns().getItems());
	}

	public List<Item> getItems()
	{
		return items;
	}
}
