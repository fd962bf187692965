/*
 * Kinds of typed values.
 */
package ElviRix;

public enum ValueType
{
	DATETIME
}
