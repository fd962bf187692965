/*
 * Runs a SELECT the way TableMetadataReader lays it out: init, getQueryTableName,
 * resolveTableName and getTableDefinitions give the table and its columns with their detected
 * types; pushResult reads the rows of /Model/Tables('name') or /Model/Ranges('sheet!A1|C20'), the
 * header row skipped; cell i becomes column i's value in its type (a cell that isn't one is null),
 * and the query's SelectCursor keeps and computes what the SELECT asks for.
 */
package ElviRix;

import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

class TableQuery extends TableMetadataReader
{
	private static final String[] DATE_FORMATS = { "M/d/yyyy", "M/d/yyyy H:mm", "M/d/yyyy H:mm:ss", "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss" };

	/** The columns (ColumnName, ColumnType) of the named table, or of the query's table for null. */
	Vector<PropertySet> describe(DataSourceContext source, String name) throws DataException
	{
		init(source);
		String table = resolveTableName(name != null ? name : getQueryTableName());
		if (!QualifiedNames.isQualified(table) && findEntity(source, table) == null) {
			throw CoreErrors.create("TableNotFound", "The table {0} does not exist.", new Object[] { table });
		}
		source.setProperty("table", table);
		Hashtable<String, Vector> tables;
		try {
			tables = getTableDefinitions(source);
		} catch (DataException e) {
			throw CoreErrors.create("TableNotFound", "The table {0} could not be read: {1}", new Object[] { table, e.getMessage() });
		}
		for (String key : tables.keySet()) {
			if (key.equalsIgnoreCase(table)) {
				return tables.get(key);
			}
		}
		throw CoreErrors.create("TableNotFound", "The table {0} does not exist.", new Object[] { table });
	}

	SelectCursor execute(DataSourceContext source) throws Exception
	{
		Vector<PropertySet> columns = describe(source, null);
		QueryContext context = new QueryContext(this.query);
		int[] types = new int[columns.size()];
		for (int i = 0; i < types.length; i++) {
			types[i] = jdbcType(columns.get(i).getValue("ColumnType"));
			context.addColumn(columns.get(i).getValue("ColumnName"), types[i], 0);
		}
		String target = StringUtil.valueOrDefault(this.connProps.getValue("TableName"), source.getProperty("table"));
		String format = this.connProps.getValue("format");
		String[] parts = QualifiedNames.split(target);
		boolean header = true;
		String key;
		if (parts[1] == null) {
			key = "Tables(" + ODataUtil.encodeKey(target, true) + ")";
		} else {
			// The header rule of ExcelServiceReader.readRange
			header = StringUtil.toBoolean(this.connProps.getValue("header"), true)
					&& !(parts[1].equals("A1:Z100") && !StringUtil.nullToDefault(this.connProps.getValue("definetables"), "").contains(target));
			String formula = ODataUtil.encodeKey(parts[0], true) + "!" + StringUtil.normalize(StringUtil.replace(parts[1], ":", "|"));
			key = "Ranges(" + ODataUtil.encodeKey(formula, false) + ")";
		}
		List<PropertySet> records = source.readRows(this.connProps.getValue("url") + "/Model/" + key + "?$format=" + format, this.connProps);
		String[] names = new String[types.length];
		int[] cells = new int[types.length];
		PropertySet first = header && !records.isEmpty() ? records.get(0) : null;
		for (int i = 0, next = 0; i < names.length; i++) {
			names[i] = columns.get(i).getValue("ColumnName");
			// A column's cell is the next one with its name in the header row, else the next one
			// without a name (its name was generated); without a header, cell i.
			cells[i] = first == null ? i : -1;
			for (int pass = 0; first != null && cells[i] < 0 && pass < 2; pass++) {
				for (int c = next; c < first.getItems().size(); c++) {
					String fv = first.getValue(cell(format, c) + "fv"), v = first.getValue(cell(format, c) + "v");
					if (pass == 0 ? names[i].equals(fv) || names[i].equals(v) : StringUtil.isEmpty(fv) && StringUtil.isEmpty(v)) {
						cells[i] = c;
						next = c + 1;
						break;
					}
				}
			}
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		for (int r = header ? 1 : 0; r < records.size(); r++) {
			Object[] values = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				String cell = cell(format, cells[i]);
				values[i] = cells[i] < 0 ? null : typed(types[i], records.get(r).getValue(cell + "v"), records.get(r).getValue(cell + "fv"));
			}
			rows.add(values);
		}
		return this.query.select(context, new RowList(names, rows));
	}

	/** The start of the field names of cell i in a row of the format: c_, c_1_, ... or _0_, _1_, ... */
	private static String cell(String format, int i)
	{
		return format.equals("atom") ? (i == 0 ? "c_" : "c_" + i + "_") : "_" + i + "_";
	}

	/** The JDBC type of a detected type (bool, int, long, double, datetime, string) or an Edm type. */
	int jdbcType(String type)
	{
		type = StringUtil.nullToDefault(type, "string");
		if (type.startsWith("Edm.") || type.contains(".Edm.")) {
			type = mapEdmType(type);
		}
		switch (type.toLowerCase()) {
		case "bool": case "boolean": return Types.BOOLEAN;
		case "int": return Types.INTEGER;
		case "long": return Types.BIGINT;
		case "double": return Types.DOUBLE;
		case "decimal": return Types.DECIMAL;
		case "datetime": return Types.TIMESTAMP;
		case "time": return Types.TIME;
		default: return Types.VARCHAR;
		}
	}

	/** A cell's value in the column's type: text from its formatted value, others from its raw one. */
	private Object typed(int type, String value, String formatted)
	{
		String text = StringUtil.isEmpty(formatted) ? value : formatted;
		String raw = StringUtil.isEmpty(value) ? StringUtil.replace(formatted, ",", "") : value;
		if (StringUtil.isNullOrEmpty(text) && StringUtil.isNullOrEmpty(raw)) {
			return null;
		}
		try {
			switch (type) {
			case Types.VARCHAR: return text;
			case Types.BOOLEAN: return raw.trim().equalsIgnoreCase("true") ? Boolean.TRUE : raw.trim().equalsIgnoreCase("false") ? Boolean.FALSE : null;
			case Types.TIMESTAMP: case Types.TIME: return toTimestamp(raw, text);
			default: return new ValueConverter().convert(raw.trim(), type, 0, null);
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** A date serial (days since 1899-12-30) or a text in PreferredDateFormats or a common format. */
	private Timestamp toTimestamp(String raw, String text)
	{
		if (StringUtil.isNumeric(raw)) {
			double serial = Double.parseDouble(raw.trim());
			long days = (long)Math.floor(serial);
			return Timestamp.valueOf(LocalDate.of(1899, 12, 30).plusDays(days).atStartOfDay().plusSeconds(Math.round((serial - days) * 86400)));
		}
		List<String> formats = new ArrayList<String>();
		for (int i = 0; i < this.connProps.getValueCount("PreferredDateFormats"); i++) {
			formats.add(this.connProps.getValueAt("PreferredDateFormats", i));
		}
		for (String format : DATE_FORMATS) {
			formats.add(format);
		}
		for (String format : formats) {
			SimpleDateFormat parser = new SimpleDateFormat(format);
			parser.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			java.util.Date date = parser.parse(text.trim(), position);
			if (date != null && position.getIndex() == text.trim().length()) {
				return new Timestamp(date.getTime());
			}
		}
		return null;
	}
}
