/*
 * An ordered group of items, such as the column values of one row.
 */
package ElviRix;

import java.util.ArrayList;

public class Tuple<T> extends ArrayList<T>
{
}
