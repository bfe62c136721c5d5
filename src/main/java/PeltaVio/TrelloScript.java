package PeltaVio;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * One parsed script of TrelloSchema: the columns, inputs and outputs of its info element, the items
 * its set elements give and the operation its call or push runs, at the top and in each method
 * block. The parser is not namespace-aware, since the scripts use prefixes they do not declare, so
 * elements are told apart by the part of their name after the prefix.
 */
public class TrelloScript {
  /** The set items and the first operation of the top level or of one method block. */
  public static class Block {
    public final Map<String, String> sets = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    public String op;
  }

  public final String title;
  public final List<Column> columns = new ArrayList<Column>();
  public final List<Column> inputs = new ArrayList<Column>();
  public final List<Column> outputs = new ArrayList<Column>();
  public final Block top = new Block();
  public final Map<String, Block> methods = new TreeMap<String, Block>(String.CASE_INSENSITIVE_ORDER);

  public TrelloScript(String text) throws SQLException {
    Element root;
    try {
      root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new InputSource(new StringReader(text))).getDocumentElement();
    } catch (Exception e) {
      throw new SQLException("Cannot parse script: " + e.getMessage(), e);
    }
    String name = null;
    for (Element e : children(root)) {
      if (local(e).equals("info")) {
        name = e.getAttribute("title");
        for (Element c : children(e)) {
          Map<String, String> attributes = attributes(c);
          Column column = new Column(attributes.get("name").replace("#", ""), attributes);
          switch (local(c)) {
            case "attr": columns.add(column); break;
            case "input": inputs.add(column); break;
            case "output": outputs.add(column); break;
          }
        }
      } else if (local(e).equals("script")) {
        Block block = new Block();
        collect(e, block);
        methods.put(e.getAttribute("method"), block);
      } else {
        collect(e, top);
      }
    }
    title = name;
  }

  /** The input of that name, ignoring case, or null. */
  public Column input(String name) {
    for (Column input : inputs) {
      if (input.getName().equalsIgnoreCase(name)) return input;
    }
    return null;
  }

  private static void collect(Element e, Block block) {
    String op = e.getAttribute("op");
    if (local(e).equals("set")) block.sets.put(e.getAttribute("attr"), e.getAttribute("value"));
    else if (block.op == null && op.length() > 0) block.op = op;
    for (Element c : children(e)) collect(c, block);
  }

  private static String local(Element e) {
    String tag = e.getTagName();
    return tag.substring(tag.indexOf(':') + 1);
  }

  private static List<Element> children(Element e) {
    List<Element> list = new ArrayList<Element>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) list.add((Element) n);
    }
    return list;
  }

  private static Map<String, String> attributes(Element e) {
    Map<String, String> map = new LinkedHashMap<String, String>();
    NamedNodeMap all = e.getAttributes();
    for (int i = 0; i < all.getLength(); i++) map.put(all.item(i).getNodeName(), all.item(i).getNodeValue());
    return map;
  }
}
