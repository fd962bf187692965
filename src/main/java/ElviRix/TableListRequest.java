/*
 * Asks DataSourceContext.query for the workbook's tables: one record with tablename per table.
 */
package ElviRix;

class TableListRequest
{
}
