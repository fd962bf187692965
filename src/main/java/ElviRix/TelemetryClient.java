/*
 * Stand-in for the maker's usage service, which is not here: it sends nothing anywhere and only
 * tallies what it is told, by kind of report (TelemetryReader reports kind 3 once per row read).
 */
package ElviRix;

import java.util.HashMap;
import java.util.Map;

public class TelemetryClient
{
	private final Map<Integer, Long> counts = new HashMap<Integer, Long>();

	public synchronized void report(ConnectionConfig config, int kind, int count)
	{
		counts.merge(kind, (long)count, Long::sum);
	}

	/** The total count reported for a kind. */
	public synchronized long getCount(int kind)
	{
		return counts.getOrDefault(kind, 0L);
	}
}
