/*
 * Asks DataSourceContext.query for the columns of the table or sheet!range in TableName: one
 * record per table with tablename and the repeated columnname and columnType.
 */
package ElviRix;

class ColumnListRequest
{
}
