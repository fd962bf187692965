/*
 * Settings of a TypeDetector.
 */
package ElviRix;

public class TypeDetectionOptions
{
	/** Date formats (SimpleDateFormat patterns) tried before the built-in ones. */
	public String[] preferredDateFormats = new String[0];
}
