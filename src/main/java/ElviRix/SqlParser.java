/*
 * The SQL reader: splits a statement into tokens and reads, by recursive descent,
 *   SELECT item, ... FROM table [WHERE cond AND ...]   (item: * | expr [[AS] alias])
 *   UPSERT INTO table (col, ...) VALUES (v, ...), ... | SELECT ... [RETURNING item, ...]
 *   EXEC[UTE] name [@p = v, ...]                         (v: literal or ?)
 * An expr is a column (name, [name] or "name"), a text, number or NULL literal, ? or a function
 * call; cond is expr op expr, or col = <date range function>(). Table names may be [Sheet1!A1:C20].
 */
package ElviRix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlParser
{
	/**
	 * A word in this list is never read as a bare column or table name. Quoted with [], "" it
	 * still can be.
	 */
	private static final List<String> KEYWORDS = Arrays.asList("SELECT", "FROM", "WHERE", "AND", "AS", "UPSERT", "INTO",
		"VALUES", "RETURNING", "EXEC", "EXECUTE", "NULL");
	private static final List<String> OPERATORS = Arrays.asList("=", "<>", "!=", "<", "<=", ">", ">=");

	// Each token is { kind, text }: w word, q quoted name, s text, n number, @ variable, p punctuation.
	private final List<String[]> tokens;
	/**
	 * Index of the next unread token. Error paths step it back by one so near() quotes the
	 * offending token.
	 */
	private int pos;
	/**
	 * Counts ? markers in reading order. Each marker gets its 1-based position.
	 */
	private int parameterCount;

	private SqlParser(String sql) throws DataException
	{
		tokens = tokenize(sql);
	}

	/**
	 * The first word picks the statement kind. An optional ; may follow, then any leftover token
	 * is an error: "SELECT a FROM t; x" fails near 'x'.
	 */
	public static QueryDefinition parse(String sql) throws Exception
	{
		SqlParser parser = new SqlParser(sql);
		QueryDefinition query;
		if (parser.peek("SELECT")) {
			query = parser.readSelect();
		} else if (parser.peek("UPSERT")) {
			query = new QueryDefinition(QueryDefinition.Kind.UPSERT);
			query.statement = new UpsertStatement();
			query.statement.read(parser, query);
		} else if (parser.accept("EXEC") || parser.accept("EXECUTE")) {
			query = parser.readExec();
		} else {
			throw parser.unexpected();
		}
		parser.accept(";");
		if (parser.pos < parser.tokens.size()) {
			throw parser.unexpected();
		}
		query.setParameterCount(parser.parameterCount);
		return query;
	}

	QueryDefinition readSelect() throws DataException
	{
		expect("SELECT");
		QueryDefinition query = new QueryDefinition(QueryDefinition.Kind.SELECT);
		query.columns.addAll(readSelectList(query));
		expect("FROM");
		// The table is read by readName, so [Sheet1!A1:C20] arrives as one quoted-name token.
		query.from = new QuerySource(new TableReference(readName()), null);
		if (accept("WHERE")) {
			do {
				query.where.add(readCondition(query));
			} while (accept("AND"));
		}
		return query;
	}

	List<Column> readSelectList(QueryDefinition query) throws DataException
	{
		List<Column> columns = new ArrayList<Column>();
		do {
			if (accept("*")) {
				columns.add(new Column("*", null));
				continue;
			}
			Expression expression = readExpression(query);
			// The label comes after AS, or from a following non-keyword name (an implicit alias),
			// else from the expression itself. Failing those it is "Expr" plus the item's position
			// counting earlier items and *: the third item gives Expr3.
			String label = accept("AS") || isName(0) ? readName() : expression.getLabel();
			columns.add(new Column(label != null ? label : "Expr" + (columns.size() + 1), expression));
		} while (accept(","));
		return columns;
	}

	private Condition readCondition(QueryDefinition query) throws DataException
	{
		Expression left = readExpression(query);
		String[] op = next();
		if (!op[0].equals("p") || !OPERATORS.contains(op[1])) {
			// Steps back so the error names the token that should have been an operator.
			pos--;
			throw unexpected();
		}
		// When = is followed by a word FunctionRegistry.isDateRange accepts and then (, the empty
		// call is kept only by name in the condition, with no right-hand expression.
		if (op[1].equals("=") && pos + 1 < tokens.size() && tokens.get(pos)[0].equals("w")
			&& FunctionRegistry.isDateRange(tokens.get(pos)[1]) && tokens.get(pos + 1)[1].equals("(")) {
			String name = next()[1];
			expect("(");
			expect(")");
			return new Condition(left, "=", null, name);
		}
		return new Condition(left, op[1], readExpression(query), null);
	}

	/**
	 * Dispatches on the token kind. "-5" arrives as punctuation - then number 5 and becomes
	 * Literal(-5); a - not before a number is a syntax error.
	 */
	Expression readExpression(QueryDefinition query) throws DataException
	{
		String[] token = next();
		String text = token[1];
		switch (token[0]) {
		case "s":
			return new Expression.Literal(text);
		case "n":
			return new Expression.Literal(toNumber(text));
		case "q":
			return new Expression.ColumnRef(text);
		case "p":
			if (text.equals("?")) {
				return new Expression.Parameter(++parameterCount);
			}
			if (text.equals("-") && pos < tokens.size() && tokens.get(pos)[0].equals("n")) {
				return new Expression.Literal(toNumber("-" + next()[1]));
			}
			break;
		case "w":
			if (text.equalsIgnoreCase("NULL")) {
				return new Expression.Literal(null);
			}
			// A word directly followed by ( is a function call; an immediate ) allows zero
			// arguments. The name is checked only after the arguments are read, and ISNULL gets
			// its own expression class.
			if (accept("(")) {
				List<Expression> args = new ArrayList<Expression>();
				if (!accept(")")) {
					do {
						args.add(readExpression(query));
					} while (accept(","));
					expect(")");
				}
				if (FunctionRegistry.create(text) == null) {
					throw QueryErrors.create("Parser", "Unknown function: {0}.", new Object[] { text });
				}
				return text.equalsIgnoreCase("ISNULL") ? new IsNullFunction(query, args) : new FunctionExpression(query, text, args);
			}
			// A keyword word such as FROM falls out of the switch to the error below.
			if (!KEYWORDS.contains(text.toUpperCase())) {
				return new Expression.ColumnRef(text);
			}
		}
		pos--;
		throw unexpected();
	}

	/** A value of VALUES or EXEC: a literal or ?. */
	Expression readValue(QueryDefinition query) throws DataException
	{
		Expression value = readExpression(query);
		// Column references and function calls are rejected here; a negative number passes because
		// it is a Literal.
		if (!(value instanceof Expression.Literal) && !(value instanceof Expression.Parameter)) {
			throw QueryErrors.create("Parser", "A literal or ? is expected instead of {0}.", new Object[] { value.getLabel() });
		}
		return value;
	}

	private QueryDefinition readExec() throws DataException
	{
		QueryDefinition query = new QueryDefinition(QueryDefinition.Kind.EXEC);
		query.procedureName = readName();
		// Parameters are read only when an @ variable follows the name. The tokenizer has already
		// stripped the @.
		if (pos < tokens.size() && tokens.get(pos)[0].equals("@")) {
			do {
				String[] name = next();
				if (!name[0].equals("@")) {
					pos--;
					throw unexpected();
				}
				expect("=");
				query.procedureParameters.put(name[1], readValue(query));
			} while (accept(","));
		}
		return query;
	}

	String readName() throws DataException
	{
		if (!isName(0)) {
			throw unexpected();
		}
		return next()[1];
	}

	/**
	 * ahead is an offset from pos, and past the end the answer is false. A quoted name always
	 * counts, even if its text is a keyword; a word counts only when it is not a keyword, compared
	 * case-insensitively.
	 */
	private boolean isName(int ahead)
	{
		if (pos + ahead >= tokens.size()) {
			return false;
		}
		String[] token = tokens.get(pos + ahead);
		return token[0].equals("q") || (token[0].equals("w") && !KEYWORDS.contains(token[1].toUpperCase()));
	}

	/**
	 * Compares case-insensitively against any token except quoted names and text, so 'AND' or
	 * [SELECT] never match a keyword.
	 */
	boolean peek(String text)
	{
		return pos < tokens.size() && !tokens.get(pos)[0].equals("q") && !tokens.get(pos)[0].equals("s")
			&& tokens.get(pos)[1].equalsIgnoreCase(text);
	}

	boolean accept(String text)
	{
		if (peek(text)) {
			pos++;
			return true;
		}
		return false;
	}

	void expect(String text) throws DataException
	{
		if (!accept(text)) {
			throw QueryErrors.create("Parser", "{0} is expected near {1}.", new Object[] { text, near() });
		}
	}

	private String[] next() throws DataException
	{
		if (pos >= tokens.size()) {
			throw unexpected();
		}
		return tokens.get(pos++);
	}

	DataException unexpected()
	{
		return QueryErrors.create("Parser", "Syntax error near {0}.", new Object[] { near() });
	}

	private String near()
	{
		return pos < tokens.size() ? "'" + tokens.get(pos)[1] + "'" : "the end of the statement";
	}

	/**
	 * Text with a dot becomes a Double. Other text becomes a long, narrowed to Integer when it
	 * fits: "42" gives Integer, "3000000000" gives Long. Input like "1.2.3", or a value beyond
	 * long range, is reported as not a number.
	 */
	private static Object toNumber(String text) throws DataException
	{
		try {
			if (text.contains(".")) {
				return Double.valueOf(text);
			}
			long value = Long.parseLong(text);
			return value == (int)value ? (Object)(int)value : (Object)value;
		} catch (NumberFormatException e) {
			throw QueryErrors.create("Parser", "Not a number: {0}.", new Object[] { text });
		}
	}

	private static List<String[]> tokenize(String sql) throws DataException
	{
		List<String[]> list = new ArrayList<String[]>();
		int i = 0;
		int n = sql.length();
		while (i < n) {
			char c = sql.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
			} else if (Character.isLetter(c) || c == '_' || c == '@') {
				i++;
				while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_')) {
					i++;
				}
				// @ starts a variable token, named without the @; a lone @ gives an empty name.
				list.add(c == '@' ? new String[] { "@", sql.substring(start + 1, i) } : new String[] { "w", sql.substring(start, i) });
			} else if (Character.isDigit(c)) {
				// Only digits and dots are read, with no sign or exponent, so "1e5" splits into
				// number 1 and word e5.
				while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
					i++;
				}
				list.add(new String[] { "n", sql.substring(start, i) });
			} else if (c == '\'' || c == '"' || c == '[') {
				// A closing quote written twice stands for itself.
				char close = c == '[' ? ']' : c;
				StringBuilder text = new StringBuilder();
				// Reads up to the matching close character. 'It''s' yields It's, and [a]]b] yields
				// a]b.
				for (i++; ; i++) {
					if (i >= n) {
						throw QueryErrors.create("Parser", "Unclosed {0} in the statement.", new Object[] { c });
					}
					if (sql.charAt(i) == close) {
						if (i + 1 >= n || sql.charAt(i + 1) != close) {
							break;
						}
						i++;
					}
					text.append(sql.charAt(i));
				}
				// Skips the closing character.
				i++;
				// Single quotes give text; double quotes and brackets give names.
				list.add(new String[] { c == '\'' ? "s" : "q", text.toString() });
			} else {
				// Two-character operators are tried first so <= is not split. ! is allowed only
				// within !=, and any other symbol outside the listed set, such as a period outside
				// a number, is rejected.
				String two = sql.substring(i, Math.min(n, i + 2));
				String symbol = OPERATORS.contains(two) ? two : String.valueOf(c);
				if (symbol.length() == 1 && "(),*=<>;?-".indexOf(c) < 0) {
					throw QueryErrors.create("Parser", "Unexpected character {0} in the statement.", new Object[] { c });
				}
				i += symbol.length();
				list.add(new String[] { "p", symbol });
			}
		}
		return list;
	}
}
