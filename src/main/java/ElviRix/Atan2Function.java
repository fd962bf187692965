/*
 * Computes ATN2 from two text arguments, parsing each as a number, and returns Math.atan2(first,
 * second) as text.
 */
package ElviRix;

public class Atan2Function extends ScalarFunction
  implements StringFunction
{
  @Override
  public String evaluate(String[] args)
    throws DataException
  {
    // Exactly two arguments are accepted.
    if (args.length != 2) {
      throw FunctionErrors.create("ATN2", "Two parameters are required.", new Object[0]);
    }

    double[] parsed = new double[1];

    if (!NumberArguments.tryParse(args[0], parsed)) {
      NumberArguments.invalidNumber("ATN2", args[0]);
    }

    // Parsed values are checked in turn, and invalid text is passed to the NumberArguments
    // reporter; negative values are valid, as atan2 covers all four quadrants.
    double d1 = parsed[0];

    if (!NumberArguments.tryParse(args[1], parsed)) {
      NumberArguments.invalidNumber("ATN2", args[1]);
    }

    double d2 = parsed[0];

    // The first value is atan2's y, so ("1", "1") gives about 0.785.
    return "" + Math.atan2(d1, d2);
  }
}
