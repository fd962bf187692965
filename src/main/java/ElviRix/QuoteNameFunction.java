/*
 * Implements QUOTENAME. It wraps a name of 1 to 128 characters in a delimiter pair chosen by the
 * optional second argument, and doubles every closing delimiter inside the name. It returns null
 * for a null, empty or too-long name, or for an unsupported delimiter.
 */
package ElviRix;

import java.sql.Types;

public class QuoteNameFunction extends ScalarFunction
{
  public QuoteNameFunction()
  {
    super("QUOTENAME", Types.VARCHAR, 1, 2);
  }

  @Override
  public Object evaluate(QueryContext context, Object[] args) throws Exception
  {
    checkArguments(args);

    if ((isNull(args[0])) || (converter.asString(args[0], null).length() <= 0) || (converter.asString(args[0], null).length() > 128))
    {
      return null;
    }
    String name = converter.asString(args[0], null);
    char c = ']';
    // The bracket pair is used when the second argument is missing, null or empty; otherwise only
    // its first character counts.
    if ((args.length <= 1) || (isNull(args[1])) || (converter.asString(args[1], null).length() <= 0))
    {
      c = ']';
    } else {
      c = converter.asString(args[1], null).charAt(0);
    }

    StringBuffer buffer = new StringBuffer();

    // Write the opening delimiter; c becomes the closing one
    if ((c == '[') || (c == ']'))
    {
      if (c == '[') {
        c = ']';
      }
      if (c == ']')
        buffer.append('[');
      else
        buffer.append(c);
    } else if ((c == '<') || (c == '>'))
    {
      if (c == '<') {
        c = '>';
      }
      if (c == '>')
        buffer.append('<');
      else
        buffer.append(c);
    } else if ((c == '(') || (c == ')'))
    {
      if (c == '(') {
        c = ')';
      }
      if (c == ')')
        buffer.append('(');
      else
        buffer.append(c);
    } else if ((c == '{') || (c == '}'))
    {
      if (c == '{') {
        c = '}';
      }
      if (c == '}')
        buffer.append('{');
      else
        buffer.append(c);
    } else if (c == '\'')
    {
      buffer.append('\'');
    } else if (c == '"')
    {
      buffer.append('"');
    } else if (c == '`')
    {
      buffer.append('`');
    } else {
      return null;
    }

    // Closing delimiters inside the name are doubled
    for (int i = 0; i < name.length(); i++) {
      char ch = name.charAt(i);
      if (ch == c) {
        buffer.append(ch).append(ch);
      } else {
        buffer.append(ch);
      }
    }

    buffer.append(c);
    return buffer.toString();
  }
}
