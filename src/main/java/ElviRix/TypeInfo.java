/*
 * The JDBC type and scale of an expression's value.
 */
package ElviRix;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

public class TypeInfo
{
	public final int dataType;
	public final int scale;

	public TypeInfo(int dataType, int scale)
	{
		this.dataType = dataType;
		this.scale = scale;
	}

	/** The type of a value as it is held; null has type NULL. */
	public static TypeInfo of(Object value)
	{
		if (value == null) return new TypeInfo(Types.NULL, 0);
		if (value instanceof Integer) return new TypeInfo(Types.INTEGER, 0);
		if (value instanceof Long) return new TypeInfo(Types.BIGINT, 0);
		if (value instanceof BigDecimal) return new TypeInfo(Types.DECIMAL, ((BigDecimal)value).scale());
		if (value instanceof Number) return new TypeInfo(Types.DOUBLE, 0);
		if (value instanceof Boolean) return new TypeInfo(Types.BOOLEAN, 0);
		if (value instanceof Date || value instanceof DateValue) return new TypeInfo(Types.TIMESTAMP, 0);
		return new TypeInfo(Types.VARCHAR, 0);
	}
}
