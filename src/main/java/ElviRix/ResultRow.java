/*
 * One row from the Atom or JSON row reader: its fields, named by their path below the row
 * (c_v, c_1_fv, _0_v ...). A name with * stands for any text and gives how many fields match it.
 */
package ElviRix;

import java.util.regex.Pattern;

public class ResultRow
{
	private final PropertySet columns = new PropertySet();

	public PropertySet getColumns()
	{
		return columns;
	}

	public String getValue(String name)
	{
		if (!name.contains("*"))
			return columns.getValue(name);
		Pattern pattern = Pattern.compile(("\\Q" + name + "\\E").replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
		int count = 0;
		for (PropertySet.Item item : columns.getItems())
			if (pattern.matcher(item.name).matches())
				count++;
		return String.valueOf(count);
	}
}
