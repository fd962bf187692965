/*
 * An XML document with a cursor on one node, moved by simple XPath forms. "/" is the document
 * itself, whose only child is the document element; "/a/b" steps by element name (a prefix in
 * the path is ignored, names match by local name); "/[n]" is the n-th child element and "a[n]"
 * the n-th child element named a, both 1-based. Empty steps are skipped, so a trailing "/" and
 * getXPath() + "/[n]" both work. Parse and path errors are unchecked.
 */
package ElviRix;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class XmlDocument
{
  private Document document;
  private String xpath = "/";
  private Node current;
  private boolean namespaceAware = true;
  private boolean resolveXPathOnSet = true;

  /** Parses XML text and puts the cursor on "/". */
  public void load(String text) {
    loadXml(text);
  }

  /** Parses XML text and puts the cursor on "/". */
  public void loadXml(String text) {
    if (text == null) {
      throw new IllegalArgumentException("No XML to parse.");
    }
    if (text.startsWith("\uFEFF")) {
      text = text.substring(1);
    }
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(namespaceAware);
      DocumentBuilder parser = factory.newDocumentBuilder();
      parser.setErrorHandler(new DefaultHandler());
      document = parser.parse(new InputSource(new StringReader(text)));
    } catch (Exception ex) {
      throw new IllegalArgumentException("Unable to parse XML: " + ex.getMessage(), ex);
    }
    xpath = "/";
    current = document;
  }

  /**
   * Takes "Name=value" settings. ResolveXPathOnSet=false defers resolving a path given to
   * setXPath until the cursor is read; other settings are ignored.
   */
  public void config(String setting) {
    int eq = setting == null ? -1 : setting.indexOf('=');
    if (eq < 0) {
      return;
    }
    if (setting.substring(0, eq).trim().equalsIgnoreCase("ResolveXPathOnSet")) {
      resolveXPathOnSet = !setting.substring(eq + 1).trim().equalsIgnoreCase("false");
    }
  }

  /** Parses later documents without namespaces; prefixes then read as "". Call before load. */
  public void ignoreNamespaces() {
    namespaceAware = false;
  }

  /** Whether the path names a node; the cursor does not move. */
  public boolean exists(String path) {
    return find(path) != null;
  }

  /** Moves the cursor to the path, which must exist. */
  public void select(String path) {
    Node node = find(path);
    if (node == null) {
      throw new IllegalArgumentException("XPath not found: " + path);
    }
    xpath = normalize(path);
    current = node;
  }

  /** Moves the cursor to the path, resolved now unless ResolveXPathOnSet=false. */
  public void setXPath(String path) {
    if (resolveXPathOnSet) {
      select(path);
    } else {
      xpath = normalize(path);
      current = null;
    }
  }

  /** The cursor's path, without empty steps ("/" for the document). */
  public String getXPath() {
    return xpath;
  }

  /** The local name of the current element; "" on "/". */
  public String getElementName() {
    Node node = cursor();
    return node instanceof Element ? localName(node.getNodeName()) : "";
  }

  /** The prefix of the current element, "" if none. */
  public String getPrefix() {
    Node node = cursor();
    return node instanceof Element ? prefix(node.getNodeName()) : "";
  }

  /**
   * The current element's own text (its text and CDATA children, not its descendants'). When it
   * has child elements the text is trimmed, so layout whitespace reads as "".
   */
  public String getText() {
    Node node = cursor();
    if (!(node instanceof Element)) {
      return "";
    }
    StringBuilder text = new StringBuilder();
    boolean hasElements = false;
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
        text.append(child.getNodeValue());
      } else if (child.getNodeType() == Node.ELEMENT_NODE) {
        hasElements = true;
      }
    }
    return hasElements ? text.toString().trim() : text.toString();
  }

  /**
   * The current element as XML text, with the namespace declarations it inherits from its
   * ancestors added to it so that it parses on its own; the whole document element on "/".
   */
  public String getOuterXml() {
    Node node = cursor();
    Element element = node instanceof Document ? ((Document) node).getDocumentElement() : (Element) node;
    Element copy = (Element) element.cloneNode(true);
    for (Node up = element.getParentNode(); up instanceof Element; up = up.getParentNode()) {
      NamedNodeMap attrs = up.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++) {
        Attr attr = (Attr) attrs.item(i);
        if (isNamespaceDeclaration(attr) && !hasAttribute(copy, attr.getName())) {
          if (namespaceAware) {
            copy.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attr.getName(), attr.getValue());
          } else {
            copy.setAttribute(attr.getName(), attr.getValue());
          }
        }
      }
    }
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter out = new StringWriter();
      transformer.transform(new DOMSource(copy), new StreamResult(out));
      return out.toString();
    } catch (Exception ex) {
      throw new IllegalStateException("Unable to write XML: " + ex.getMessage(), ex);
    }
  }

  /** The number of child elements. */
  public int getChildCount() {
    return childElements(cursor()).size();
  }

  /** The number of the current element's attributes, not counting namespace declarations. */
  public int getAttributeCount() {
    return attributes(cursor()).size();
  }

  /** The local name of the i-th (0-based) attribute. */
  public String getAttributeName(int i) {
    return localName(attributes(cursor()).get(i).getName());
  }

  /** The prefix of the i-th (0-based) attribute, "" if none. */
  public String getAttributePrefix(int i) {
    return prefix(attributes(cursor()).get(i).getName());
  }

  /** The value of the i-th (0-based) attribute. */
  public String getAttributeValue(int i) {
    return attributes(cursor()).get(i).getValue();
  }

  private Node cursor() {
    if (document == null) {
      throw new IllegalStateException("No XML document is loaded.");
    }
    if (current == null) {
      current = find(xpath);
      if (current == null) {
        throw new IllegalArgumentException("XPath not found: " + xpath);
      }
    }
    return current;
  }

  private Node find(String path) {
    if (document == null) {
      throw new IllegalStateException("No XML document is loaded.");
    }
    if (path == null || !path.startsWith("/")) {
      throw new IllegalArgumentException("Unsupported XPath: " + path);
    }
    Node node = document;
    for (String step : steps(path)) {
      String name = stepName(step);
      int index = stepIndex(step);
      node = nthChild(node, name == null ? null : localName(name), index);
      if (node == null) {
        return null;
      }
    }
    return node;
  }

  private Node nthChild(Node parent, String name, int index) {
    for (Element child : childElements(parent)) {
      if ((name == null || name.equals(localName(child.getNodeName()))) && --index == 0) {
        return child;
      }
    }
    return null;
  }

  private static List<Element> childElements(Node node) {
    List<Element> children = new ArrayList<>();
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element) {
        children.add((Element) child);
      }
    }
    return children;
  }

  private static List<Attr> attributes(Node node) {
    List<Attr> list = new ArrayList<>();
    NamedNodeMap attrs = node.getAttributes();
    for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
      Attr attr = (Attr) attrs.item(i);
      if (!isNamespaceDeclaration(attr)) {
        list.add(attr);
      }
    }
    return list;
  }

  private static boolean isNamespaceDeclaration(Attr attr) {
    return attr.getName().equals("xmlns") || attr.getName().startsWith("xmlns:");
  }

  private static boolean hasAttribute(Element element, String name) {
    return element.getAttributes().getNamedItem(name) != null;
  }

  private static String localName(String qname) {
    return qname.substring(qname.indexOf(':') + 1);
  }

  private String prefix(String qname) {
    int colon = qname.indexOf(':');
    return colon < 0 || !namespaceAware ? "" : qname.substring(0, colon);
  }

  /** The non-empty steps of a path. */
  static List<String> steps(String path) {
    List<String> steps = new ArrayList<>();
    for (String step : path.split("/")) {
      if (!step.isEmpty()) {
        steps.add(step);
      }
    }
    return steps;
  }

  static String normalize(String path) {
    return "/" + String.join("/", steps(path));
  }

  /** The name of a step "name" or "name[n]"; null for "[n]". */
  static String stepName(String step) {
    int bracket = step.endsWith("]") ? step.lastIndexOf('[') : -1;
    String name = bracket < 0 ? step : step.substring(0, bracket);
    return name.isEmpty() ? null : name;
  }

  /** The 1-based index of a step "[n]" or "name[n]"; 1 without brackets. */
  static int stepIndex(String step) {
    int bracket = step.endsWith("]") ? step.lastIndexOf('[') : -1;
    if (bracket < 0) {
      return 1;
    }
    try {
      return Integer.parseInt(step.substring(bracket + 1, step.length() - 1).trim());
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException("Unsupported XPath step: " + step);
    }
  }
}
