/*
 * The steps ExcelConnection.getTables chains: Listing lists the service's tables and the ones
 * DefineTables names (the defined ones win; with UseRESTAPI=false the service metadata's tables),
 * and NameFilter keeps those whose name matches a pattern (% and _ as in LIKE, without case),
 * the exact matches first.
 */
package ElviRix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

class TableProcessors
{
	static class Listing implements TableProcessor
	{
		@Override
		public void process(TableLookup lookup) throws Exception
		{
			TableMetadataReader reader = new TableMetadataReader();
			reader.init(lookup.source);
			Hashtable tables = reader.getDefinedTables();
			if (tables == null) {
				tables = reader.getTableDefinitions(lookup.source);
			}
			List<String> names = new ArrayList<String>();
			for (Object name : tables.keySet()) {
				names.add(name.toString());
			}
			Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
			lookup.result = new TableInfo[names.size()];
			for (int i = 0; i < names.size(); i++) {
				lookup.result[i] = new TableInfo(names.get(i));
			}
		}
	}

	static class NameFilter implements TableProcessor
	{
		private final String pattern;

		NameFilter(String pattern)
		{
			this.pattern = pattern;
		}

		@Override
		public void process(TableLookup lookup)
		{
			if (pattern == null || lookup.tables == null) {
				return;
			}
			List<TableInfo> kept = new ArrayList<TableInfo>();
			for (TableInfo table : lookup.tables) {
				if (table.getName().equalsIgnoreCase(pattern)) {
					kept.add(0, table);
				} else if (like(table.getName(), pattern)) {
					kept.add(table);
				}
			}
			lookup.result = kept.toArray(new TableInfo[0]);
		}
	}

	/** Whether the name matches a LIKE pattern (% any text, _ any one character), without case. */
	static boolean like(String name, String pattern)
	{
		if (pattern == null) {
			return true;
		}
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(name).matches();
	}
}
