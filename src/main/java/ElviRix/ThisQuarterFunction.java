/*
 * Gives the current calendar quarter as a datetime range, from midnight on its first day to
 * midnight on the next quarter's first day, formatted by the context's date converter.
 */
package ElviRix;

class ThisQuarterFunction extends DateRangeFunction
{
  public ThisQuarterFunction(QueryContext queryContext)
  {
    super(queryContext);
  }

  @Override
  public String getName()
  {
    return "THIS_QUARTER";
  }

  // First day of the current quarter
  @Override
  public TypedValue getStart()
  {
    DateValue date = new DateValue();
    // For May, (5 - 1) % 3 = 1, so one month back gives April.
    date.addMonths(-1 * ((date.getMonth() - 1) % 3));
    DateValue start = new DateValue(date.getYear(), date.getMonth(), 1, 0, 0, 0);
    return new TypedValue(ValueType.DATETIME, context.getDateConverter().format(start));
  }

  // First day of the next quarter
  @Override
  public TypedValue getEnd() {
    DateValue date = new DateValue();
    // For August, 3 - (8 - 1) % 3 = 2, so two months ahead gives October.
    date.addMonths(3 - (date.getMonth() - 1) % 3);
    DateValue end = new DateValue(date.getYear(), date.getMonth(), 1, 0, 0, 0);
    return new TypedValue(ValueType.DATETIME, context.getDateConverter().format(end));
  }
}
