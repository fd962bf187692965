/*
 * A named column of a statement: a select or RETURNING item (its label and expression), or a
 * target column of an UPSERT (no expression).
 */
package ElviRix;

public class Column
{
	private final String name;
	private final Expression expression;

	public Column(String name, Expression expression)
	{
		this.name = name;
		this.expression = expression;
	}

	public String getName()
	{
		return name;
	}

	public Expression getExpression()
	{
		return expression;
	}
}
