/*
 * An entity read from a feed; ColumnMetadataBuilder keeps a list of them, which no current path
 * fills.
 */
package ElviRix;

public class FeedEntity {
}
