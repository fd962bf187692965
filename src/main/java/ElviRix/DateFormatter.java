/*
 * Parses date text with a java.time pattern; a pattern without a time of day gives midnight.
 */
package ElviRix;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

public final class DateFormatter
{
	private DateFormatter()
	{
	}

	public static Timestamp parse(String text, String pattern)
	{
		TemporalAccessor value = DateTimeFormatter.ofPattern(pattern).parseBest(text, LocalDateTime::from, LocalDate::from);
		LocalDateTime time = value instanceof LocalDate ? ((LocalDate)value).atStartOfDay() : (LocalDateTime)value;
		return Timestamp.valueOf(time);
	}
}
