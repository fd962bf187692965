/*
 * A mutable local date and time, with months counted from 1.
 */
package ElviRix;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class DateValue
{
	private LocalDateTime value;

	/** Now. */
	public DateValue()
	{
		value = LocalDateTime.now();
	}

	public DateValue(int year, int month, int day)
	{
		this(year, month, day, 0, 0, 0);
	}

	public DateValue(int year, int month, int day, int hour, int minute, int second)
	{
		value = LocalDateTime.of(year, month, day, hour, minute, second);
	}

	/** Today at midnight. */
	public static DateValue today()
	{
		LocalDate date = LocalDate.now();
		return new DateValue(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
	}

	public int getYear()
	{
		return value.getYear();
	}

	public int getMonth()
	{
		return value.getMonthValue();
	}

	public int getDay()
	{
		return value.getDayOfMonth();
	}

	/** A day past the end of the new month becomes its last day, as Feb 29 minus a year gives Feb 28. */
	public void addYears(int years)
	{
		value = value.plusYears(years);
	}

	public void addMonths(int months)
	{
		value = value.plusMonths(months);
	}

	public void addMinutes(int minutes)
	{
		value = value.plusMinutes(minutes);
	}

	/** Formats with a java.time pattern, reading the value in this machine's time zone. */
	public String format(String pattern)
	{
		return value.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(pattern));
	}

	@Override
	public String toString()
	{
		return value.toString();
	}
}
