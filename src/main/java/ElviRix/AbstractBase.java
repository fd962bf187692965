/*
 * Abstract class with no members, usable only as a base type.
 */
package ElviRix;

public abstract class AbstractBase
{
}
