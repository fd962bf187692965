/*
 * Checks CurrencyFormatter and MinFunction through ValueFunction.evaluate, which takes the values
 * first and an optional array of options second.
 */
package ElviRix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ValueFunctionTest
{
  @Test
  void currencyFormatterFormatsTheFirstParameterWithTheGivenDecimals() throws Exception
  {
    ValueFunction f = new CurrencyFormatter();
    // With no options, or an option that is negative or not a number, two decimals are used; a
    // value that does not parse is formatted as zero.
    assertEquals("$1,234.50", f.evaluate(new String[] { "1234.5" }, null));
    assertEquals("$1,234.5", f.evaluate(new String[] { "1234.5" }, new String[] { "1" }));
    assertEquals("$1,234.57", f.evaluate(new String[] { "1234.567" }, new String[] { "-1" }));
    assertEquals("$1,234.50", f.evaluate(new String[] { "1234.5" }, new String[] { "x" }));
    assertEquals("$0.00", f.evaluate(new String[] { "abc" }, new String[0]));
  }

  @Test
  void minFunctionTakesTheSmallestWithUnparsableAsZero() throws Exception
  {
    ValueFunction f = new MinFunction();
    // x counts as 0, so the minimum of 3, 0 and -2 is -2, and with no values the result is 0.
    assertEquals("-2", f.evaluate(new String[] { "3", "x", "-2" }, null));
    assertEquals("0", f.evaluate(new String[0], null));
  }
}
