/*
 * Runs two table processors in sequence as one, against the same source.
 */
package ElviRix;

import java.util.ArrayList;
import java.util.List;

class ChainedProcessor
  implements TableProcessor
{
  private List<TableProcessor> processors = new ArrayList<>();

  public ChainedProcessor(TableProcessor first, TableProcessor second) {
    this.processors.add(first);
    this.processors.add(second);
  }

  // Each processor works on the tables the previous one produced
  @Override
  public void process(TableLookup lookup) throws Exception {
    if (this.processors == null)
      return;
    TableInfo[] tables = null;
    TableLookup current = new TableLookup(lookup.source, lookup.tables);
    for (TableProcessor processor : this.processors) {
      processor.process(current);
      // A processor that leaves result null passes its own input tables on unchanged.
      if (current.result != null) {
        tables = current.result;
        current = new TableLookup(lookup.source, tables);
      } else {
        current = new TableLookup(lookup.source, current.tables);
      }
    }
    // Ends as the last non-null result, or null if no processor set one.
    lookup.result = tables;
  }
}
