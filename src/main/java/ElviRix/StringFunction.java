/*
 * A scalar function computed from the text form of its arguments.
 */
package ElviRix;

public interface StringFunction
{
	String evaluate(String[] args) throws DataException;
}
