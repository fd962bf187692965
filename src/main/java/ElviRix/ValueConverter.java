/*
 * Converts values between the Java forms a query meets: text, numbers, booleans and datetimes
 * (java.sql, java.time, DateValue, or text such as 2026-10-01 00:00:00). It also formats dates for
 * the date range functions and compares values for WHERE.
 */
package ElviRix;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class ValueConverter
{
	public String asString(Object value, String defaultValue)
	{
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof Double || value instanceof Float) {
			return StringUtil.formatDouble(((Number)value).doubleValue());
		}
		if (value instanceof Date || value instanceof DateValue || value instanceof LocalDateTime) {
			return toDateTime(value).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		}
		return value.toString();
	}

	/** The value in the Java form of a JDBC type; other types keep the value as it is. */
	public Object convert(Object value, int dataType, int scale, String pattern) throws DataException
	{
		if (value == null) {
			return null;
		}
		try {
			switch (dataType) {
			case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
				return asString(value, null);
			case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
				return toNumber(value).intValue();
			case Types.BIGINT:
				return toNumber(value).longValue();
			case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
				return toNumber(value).doubleValue();
			case Types.DECIMAL: case Types.NUMERIC:
				return new BigDecimal(asString(value, null).trim()).setScale(scale, java.math.RoundingMode.HALF_UP);
			case Types.BIT: case Types.BOOLEAN:
				return value instanceof Boolean ? value : Boolean.valueOf(asString(value, null).trim());
			case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
				LocalDateTime time = pattern == null ? toDateTime(value) : DateFormatter.parse(asString(value, null), pattern).toLocalDateTime();
				if (time != null) {
					return Timestamp.valueOf(time);
				}
				break;
			default:
				return value;
			}
		} catch (RuntimeException e) {
			// reported below
		}
		throw QueryErrors.create("Converter", "The value '{0}' can't be converted to the JDBC type {1}.", new Object[] { value, dataType });
	}

	/** The text form of a date that the date range functions give. */
	public String format(DateValue date)
	{
		return date.format("yyyy-MM-dd HH:mm:ss");
	}

	/** The value as a datetime, or null when it is none. */
	public LocalDateTime toDateTime(Object value)
	{
		if (value instanceof LocalDateTime) return (LocalDateTime)value;
		if (value instanceof LocalDate) return ((LocalDate)value).atStartOfDay();
		if (value instanceof java.sql.Date) return ((java.sql.Date)value).toLocalDate().atStartOfDay();
		if (value instanceof Date) return new Timestamp(((Date)value).getTime()).toLocalDateTime();
		if (value == null || value instanceof Number || value instanceof Boolean) return null;
		String text = value.toString().trim();
		try {
			return text.length() == 10 ? LocalDate.parse(text).atStartOfDay() : LocalDateTime.parse(text.replace(' ', 'T'));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Orders two non-null values: as numbers when one is a number and both read as numbers, else as
	 * datetimes when both read as one, else as text.
	 */
	public int compare(Object a, Object b)
	{
		if (a instanceof Number || b instanceof Number) {
			Double x = toDouble(a), y = toDouble(b);
			if (x != null && y != null) {
				return x.compareTo(y);
			}
		}
		LocalDateTime x = toDateTime(a), y = toDateTime(b);
		if (x != null && y != null) {
			return x.compareTo(y);
		}
		return asString(a, "").compareTo(asString(b, ""));
	}

	private Double toDouble(Object value)
	{
		if (value instanceof Number) {
			return ((Number)value).doubleValue();
		}
		double[] number = new double[1];
		return NumberArguments.tryParse(asString(value, null), number) ? number[0] : null;
	}

	private Number toNumber(Object value)
	{
		if (value instanceof Number) {
			return (Number)value;
		}
		if (value instanceof Boolean) {
			return (Boolean)value ? 1 : 0;
		}
		return new BigDecimal(asString(value, null).trim());
	}
}
