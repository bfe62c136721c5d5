package PeltaVio;

import java.math.BigDecimal;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.Map;

import org.json.JSONObject;

/**
 * One column of a script: its name, its JDBC type from xs:type, and the attributes of its attr,
 * input or output element.
 */
public class Column {
  private final String name;
  private final int type;
  private final Map<String, String> attributes;

  public Column(String name, Map<String, String> attributes) {
    this.name = name;
    this.attributes = attributes;
    this.type = typeOf(attributes.get("xs:type"));
  }

  public String getName() {
    return name;
  }

  public int getType() {
    return type;
  }

  /** The value of one attribute of the column's element, or null. */
  public String getAttribute(String attribute) {
    return attributes.get(attribute);
  }

  /** True when the attribute is "true", as in key="true" or other:mirror="true". */
  public boolean is(String attribute) {
    return "true".equalsIgnoreCase(attributes.get(attribute));
  }

  /** xs:type to JDBC: string or none VARCHAR, boolean BOOLEAN, int INTEGER, double DOUBLE, datetime TIMESTAMP. */
  public static int typeOf(String xsType) {
    switch (xsType == null ? "" : xsType.toLowerCase()) {
      case "boolean": case "bool": return Types.BOOLEAN;
      case "int": case "integer": return Types.INTEGER;
      case "double": return Types.DOUBLE;
      case "datetime": return Types.TIMESTAMP;
      default: return Types.VARCHAR;
    }
  }

  /**
   * Converts a value to the Java class of a JDBC type (String, Boolean, Integer, Long, Double,
   * BigDecimal, Timestamp); JSON null and null give null, a value that does not convert an
   * SQLException.
   */
  public static Object convert(Object value, int type) throws SQLException {
    if (value == null || JSONObject.NULL.equals(value)) return null;
    String text = value instanceof Timestamp ? ((Timestamp) value).toInstant().toString() : value.toString();
    Number number = value instanceof Number ? (Number) value : value instanceof Boolean ? ((Boolean) value ? 1 : 0) : null;
    try {
      switch (type) {
        case Types.BOOLEAN:
          if (value instanceof Boolean) return value;
          if (number != null) return number.doubleValue() != 0;
          if (text.equalsIgnoreCase("true") || text.equals("1")) return Boolean.TRUE;
          if (text.equalsIgnoreCase("false") || text.equals("0")) return Boolean.FALSE;
          throw new IllegalArgumentException();
        case Types.INTEGER:
          return number != null ? number.intValue() : new BigDecimal(text.trim()).intValueExact();
        case Types.BIGINT:
          return number != null ? number.longValue() : new BigDecimal(text.trim()).longValueExact();
        case Types.DOUBLE:
          return number != null ? number.doubleValue() : Double.valueOf(text.trim());
        case Types.DECIMAL:
          return number != null ? new BigDecimal(number.toString()) : new BigDecimal(text.trim());
        case Types.TIMESTAMP:
          if (value instanceof Timestamp) return value;
          if (value instanceof java.util.Date) return new Timestamp(((java.util.Date) value).getTime());
          if (value instanceof Number) return new Timestamp(((Number) value).longValue());
          return text.contains("T") ? Timestamp.from(Instant.parse(text)) : Timestamp.valueOf(text);
        default:
          return text;
      }
    } catch (RuntimeException e) {
      throw new SQLException("Cannot convert '" + text + "' to " + JDBCType.valueOf(type).getName(), "22018", e);
    }
  }
}
