/*
 * One step of listing tables: reads lookup.tables and lookup.source, and sets lookup.result (null
 * leaves the tables as they are).
 */
package ElviRix;

interface TableProcessor
{
	void process(TableLookup lookup) throws Exception;
}
