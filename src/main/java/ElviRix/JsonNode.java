/*
 * A JSON document with a cursor on one value, moved by the XPath forms of XmlDocument: "/" is the
 * top value, "/key" an object member, "/[n]" the n-th (1-based) member or array item and
 * "key[n]" the n-th member named key. Members keep their order in the text. The top value is
 * named "json", a member by its key and an array item "". Parse and path errors are unchecked.
 */
package ElviRix;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonNode
{
  private Item root;
  private Item current;
  private String xpath = "/";

  /** Parses JSON text and puts the cursor on "/". */
  public void loadJson(String text) {
    if (text == null) {
      throw new IllegalArgumentException("No JSON to parse.");
    }
    try {
      JSONTokener tokener = new JSONTokener(text);
      Item top = parse(tokener, "json");
      if (tokener.nextClean() != 0) {
        throw tokener.syntaxError("Unexpected text after the JSON value");
      }
      root = top;
    } catch (JSONException ex) {
      throw new IllegalArgumentException("Unable to parse JSON: " + ex.getMessage(), ex);
    }
    current = root;
    xpath = "/";
  }

  /** Moves the cursor to the path, which must exist. */
  public void setXPath(String path) {
    Item item = find(path);
    if (item == null) {
      throw new IllegalArgumentException("XPath not found: " + path);
    }
    current = item;
    xpath = XmlDocument.normalize(path);
  }

  /** The cursor's path, without empty steps ("/" for the top value). */
  public String getXPath() {
    return xpath;
  }

  /** "json" for the top value, the key for a member, "" for an array item. */
  public String getElementName() {
    return cursor().name;
  }

  /** A scalar's text (a string unquoted, null as "null"); "" for an object or array. */
  public String getValue() {
    return cursor().value;
  }

  /** The number of members or items; 0 for a scalar. */
  public int getChildCount() {
    return cursor().children.size();
  }

  private Item cursor() {
    if (current == null) {
      throw new IllegalStateException("No JSON document is loaded.");
    }
    return current;
  }

  private Item find(String path) {
    if (root == null) {
      throw new IllegalStateException("No JSON document is loaded.");
    }
    if (path == null || !path.startsWith("/")) {
      throw new IllegalArgumentException("Unsupported XPath: " + path);
    }
    Item item = root;
    for (String step : XmlDocument.steps(path)) {
      String name = XmlDocument.stepName(step);
      int index = XmlDocument.stepIndex(step);
      Item next = null;
      for (Item child : item.children) {
        if ((name == null || name.equals(child.name)) && --index == 0) {
          next = child;
          break;
        }
      }
      if (next == null) {
        return null;
      }
      item = next;
    }
    return item;
  }

  private static Item parse(JSONTokener tokener, String name) {
    Item item = new Item(name);
    char c = tokener.nextClean();
    if (c == '{') {
      if (tokener.nextClean() == '}') {
        return item;
      }
      tokener.back();
      do {
        c = tokener.nextClean();
        if (c != '"' && c != '\'') {
          throw tokener.syntaxError("A JSON object key must be a string");
        }
        String key = tokener.nextString(c);
        if (tokener.nextClean() != ':') {
          throw tokener.syntaxError("Expected ':' after a key");
        }
        item.children.add(parse(tokener, key));
        c = tokener.nextClean();
      } while (c == ',');
      if (c != '}') {
        throw tokener.syntaxError("Expected ',' or '}'");
      }
    } else if (c == '[') {
      if (tokener.nextClean() == ']') {
        return item;
      }
      tokener.back();
      do {
        item.children.add(parse(tokener, ""));
        c = tokener.nextClean();
      } while (c == ',');
      if (c != ']') {
        throw tokener.syntaxError("Expected ',' or ']'");
      }
    } else if (c == 0) {
      throw tokener.syntaxError("Missing a JSON value");
    } else {
      tokener.back();
      Object value = tokener.nextValue();
      item.value = value == JSONObject.NULL ? "null" : String.valueOf(value);
    }
    return item;
  }

  private static final class Item
  {
    final String name;
    String value = "";
    final List<Item> children = new ArrayList<>();

    Item(String name) {
      this.name = name;
    }
  }
}
