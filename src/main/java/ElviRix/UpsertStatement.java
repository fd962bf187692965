/*
 * Upsert statement that parses a body and an optional RETURNING clause, and in validate checks
 * whether the provider can run an upsert fed by a select. It chooses bulk upsert from the table's
 * capabilities and the batch mode option. Its batch and SQL-building hooks return 0 or null here.
 */
package ElviRix;

class UpsertStatement extends ModifyStatement
{
	@Override
	protected void parse()
		throws Exception
	{
		parseBody();

		// RETURNING is parsed only after the body.
		if (hasReturning()) {
			returning = parseReturning();
		}
	}

	@Override
	protected void validate()
		throws Exception
	{
		// Base validation runs first; the extra check applies only in upsert mode.
		super.validate();

		if (this.upsertMode)
		{
			if (!this.provider.supports(8))
			{
				// Without capability 8, an upsert is refused only when its target has a select.
				if (this.target.getSelect() != null) {
					throw QueryErrors.create("UpsertStatement", "The provider does not allow the \"{0}\" operation.", new Object[] { "UPSERT" });
				}
			}
		}
	}

	@Override
	protected boolean useBulkUpsert()
	{
		// Bulk upsert needs BULK_UPSERT in the table's capabilities, matched without case, and a
		// BatchOperationMode other than General.
		return (StringUtil.containsIgnoreCase(this.provider.getTableCapabilities(this.target.getTableName()), "BULK_UPSERT")) && (!StringUtil.equalsIgnoreCase("General", this.provider.getOption(ProviderOption.BatchOperationMode)));
	}

	@Override
	protected int executeBatch(DataConnection conn, RowData data)
		throws Exception
	{
		return 0;
	}

	@Override
	protected boolean hasSelect()
	{
		// Each link is checked for null, so a target without a select query counts as having no
		// select.
		return (this.target != null) && (this.target.getSelect() != null) && (this.target.getSelect().getQuery() != null);
	}

	@Override
	protected ResultSchema getSelectSchema()
	{
		if ((this.target != null) && (this.target.getSelect() != null) && (this.target.getSelect().getQuery() != null)) {
			return this.target.getSelect().getQuery().getSchema();
		}
		return null;
	}

	@Override
	protected String buildInsertSql(Tuple<ColumnValue> row) throws Exception
	{
		return null;
	}

	@Override
	protected String buildUpdateSql(Tuple<ColumnValue> row, Column[] targetColumns) throws Exception
	{
		return null;
	}

	@Override
	protected String buildDeleteSql(Tuple<ColumnValue> row) throws Exception
	{
		return null;
	}
}
