/*
 * Base of the statements that write rows (UPSERT). read takes the statement from the SQL reader
 * through parse; execute runs validate, evaluates the VALUES rows and hands them to the provider,
 * in bulk through executeBatch or row by row through the SQL-building hooks.
 */
package ElviRix;

import java.util.ArrayList;
import java.util.List;

abstract class ModifyStatement
{
	/** The table written and the rows: VALUES lists or a SELECT. */
	static class Target
	{
		private final String tableName;
		final List<Column> columns = new ArrayList<Column>();
		final List<List<Expression>> rows = new ArrayList<List<Expression>>();
		QuerySource select;

		Target(String tableName)
		{
			this.tableName = tableName;
		}

		public String getTableName()
		{
			return tableName;
		}

		public QuerySource getSelect()
		{
			return select;
		}
	}

	protected SqlParser parser;
	protected QueryDefinition query;
	protected boolean upsertMode;
	protected DataConnection provider;
	protected Target target;
	protected List<Column> returning;

	/** Reads the statement from the parser, which stands at its first word. */
	void read(SqlParser parser, QueryDefinition query) throws Exception
	{
		this.parser = parser;
		this.query = query;
		upsertMode = parser.accept("UPSERT");
		parse();
	}

	/** Runs the statement against the provider and returns the update count. */
	int execute(QueryContext context, DataConnection provider) throws Exception
	{
		this.provider = provider;
		validate();
		RowData data = new RowData(target.columns.toArray(new Column[0]));
		for (List<Expression> values : target.rows) {
			Tuple<ColumnValue> row = new Tuple<ColumnValue>();
			for (int i = 0; i < values.size(); i++) {
				row.add(new ColumnValue(data.getColumns()[i], values.get(i).evaluate(context, null)));
			}
			data.getRows().add(row);
		}
		if (useBulkUpsert()) {
			return executeBatch(provider, data);
		}
		int count = 0;
		for (Tuple<ColumnValue> row : data.getRows()) {
			String sql = buildUpdateSql(row, data.getColumns());
			if (sql == null) {
				sql = buildInsertSql(row);
			}
			if (sql != null) {
				count += provider.executeUpdate(sql);
			}
		}
		return count;
	}

	protected abstract void parse() throws Exception;

	/** INTO table [(col, ...)] VALUES (v, ...), ... | SELECT ... */
	protected void parseBody() throws Exception
	{
		parser.expect("INTO");
		target = new Target(parser.readName());
		if (parser.accept("(")) {
			do {
				target.columns.add(new Column(parser.readName(), null));
			} while (parser.accept(","));
			parser.expect(")");
		}
		if (parser.accept("VALUES")) {
			do {
				parser.expect("(");
				List<Expression> values = new ArrayList<Expression>();
				do {
					values.add(parser.readValue(query));
				} while (parser.accept(","));
				parser.expect(")");
				target.rows.add(values);
			} while (parser.accept(","));
		} else if (parser.peek("SELECT")) {
			target.select = new QuerySource(null, parser.readSelect());
		} else {
			throw parser.unexpected();
		}
	}

	protected boolean hasReturning()
	{
		return parser.peek("RETURNING");
	}

	protected List<Column> parseReturning() throws Exception
	{
		parser.expect("RETURNING");
		return parser.readSelectList(query);
	}

	/** The target columns, given or those of the SELECT, must be there, one for each value. */
	protected void validate() throws Exception
	{
		ResultSchema schema = hasSelect() ? getSelectSchema() : null;
		int count = !target.columns.isEmpty() ? target.columns.size() : schema != null ? schema.getColumns().length : 0;
		if (count == 0) {
			throw QueryErrors.create("ModifyStatement", "The columns of {0} must be named.", new Object[] { target.getTableName() });
		}
		for (List<Expression> values : target.rows) {
			if (values.size() != count) {
				throw QueryErrors.create("ModifyStatement", "{0} values are given for {1} columns.", new Object[] { values.size(), count });
			}
		}
	}

	protected abstract boolean useBulkUpsert();

	protected abstract int executeBatch(DataConnection conn, RowData data) throws Exception;

	protected abstract boolean hasSelect();

	protected abstract ResultSchema getSelectSchema();

	protected abstract String buildInsertSql(Tuple<ColumnValue> row) throws Exception;

	protected abstract String buildUpdateSql(Tuple<ColumnValue> row, Column[] targetColumns) throws Exception;

	protected abstract String buildDeleteSql(Tuple<ColumnValue> row) throws Exception;
}
