/*
 * What a TableProcessor works on: the operation it runs in, the tables it is given (null for none
 * yet) and the tables it gives back.
 */
package ElviRix;

class TableLookup
{
	final DataSourceContext source;
	final TableInfo[] tables;
	TableInfo[] result;

	TableLookup(DataSourceContext source, TableInfo[] tables)
	{
		this.source = source;
		this.tables = tables;
	}
}
