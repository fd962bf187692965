/*
 * Interface with no methods, so implementing it adds no behavior.
 */
package ElviRix;

public interface Marker
{
}
