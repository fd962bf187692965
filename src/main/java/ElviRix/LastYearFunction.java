/*
 * Yields the date one year before today, rebuilt from today's year, month and day before the year
 * is subtracted.
 */
package ElviRix;

import java.sql.Types;

public class LastYearFunction extends ScalarFunction
{
  public LastYearFunction()
  {
    super("LAST_YEAR", Types.TIMESTAMP, 0, 0);
  }

  @Override
  public Object evaluate(QueryContext context, Object[] args) throws Exception {
    checkArguments(args);
    DateValue date = DateValue.today();
    date = new DateValue(date.getYear(), date.getMonth(), date.getDay());
    date.addYears(-1);
    return date;
  }
}
