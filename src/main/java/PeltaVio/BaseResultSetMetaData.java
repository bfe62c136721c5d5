/*
 * Answers JDBC column questions from an array of Column objects and one CatalogInfo. Each
 * per-column method goes through column(index), so a bad index fails the same way everywhere, even
 * where the answer is a constant. Type-based answers such as the type name, the class name,
 * signedness and case sensitivity all start from getColumnType. Table, schema and catalog names
 * come from the single CatalogInfo, so every column reports the same ones.
 */
package PeltaVio;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Base of the driver's ResultSetMetaData: the columns of a result, as the script declares them,
 * and its catalog info.
 */
public class BaseResultSetMetaData implements ResultSetMetaData {
  private final Column[] columns;
  private final CatalogInfo info;

  public BaseResultSetMetaData(BaseConnection connection, Column[] columns, CatalogInfo info) throws SQLException {
    this.columns = columns;
    // A null info is replaced so the table, schema and catalog getters always have an object to
    // ask.
    this.info = info == null ? new CatalogInfo(null, null, null) : info;
  }

  private Column column(int index) throws SQLException {
    // JDBC indexes are 1-based: with 3 columns, index 3 reads columns[2], while 0 and 4 fail with
    // SQLState 07009.
    if (index < 1 || index > columns.length) throw new SQLException("Column index out of range: " + index, "07009");
    return columns[index - 1];
  }

  public int getColumnCount() {
    return columns.length;
  }

  public String getColumnName(int index) throws SQLException {
    return column(index).getName();
  }

  public String getColumnLabel(int index) throws SQLException {
    // The label is always the same as the name.
    return column(index).getName();
  }

  public int getColumnType(int index) throws SQLException {
    return column(index).getType();
  }

  public String getColumnTypeName(int index) throws SQLException {
    // JDBCType.valueOf throws IllegalArgumentException, not SQLException, for a code it does not
    // know.
    return JDBCType.valueOf(getColumnType(index)).getName();
  }

  public String getColumnClassName(int index) throws SQLException {
    // Any type other than these four, VARCHAR included, is reported as String.
    switch (getColumnType(index)) {
      case Types.BOOLEAN: return Boolean.class.getName();
      case Types.INTEGER: return Integer.class.getName();
      case Types.DOUBLE: return Double.class.getName();
      case Types.TIMESTAMP: return java.sql.Timestamp.class.getName();
      default: return String.class.getName();
    }
  }

  public int getColumnDisplaySize(int index) throws SQLException {
    // Display size is the precision, so it is 0 when the column has no columnsize.
    return getPrecision(index);
  }

  /** The column's columnsize where the script gives one, else 0. */
  public int getPrecision(int index) throws SQLException {
    String size = column(index).getAttribute("columnsize");
    // A columnsize of "12" gives 12, and a non-numeric attribute throws NumberFormatException.
    return size == null ? 0 : Integer.parseInt(size);
  }

  public int getScale(int index) throws SQLException {
    // Called only to reject a bad index before the fixed answer.
    column(index);
    return 0;
  }

  public int isNullable(int index) throws SQLException {
    // Only the exact string "false" marks a column as not nullable; a missing attribute or any
    // other value counts as nullable.
    return "false".equals(column(index).getAttribute("isnullable")) ? columnNoNulls : columnNullable;
  }

  public boolean isReadOnly(int index) throws SQLException {
    return column(index).is("readonly");
  }

  public boolean isWritable(int index) throws SQLException {
    return !isReadOnly(index);
  }

  public boolean isDefinitelyWritable(int index) throws SQLException {
    return false;
  }

  public boolean isSigned(int index) throws SQLException {
    int type = getColumnType(index);
    return type == Types.INTEGER || type == Types.DOUBLE;
  }

  public boolean isCaseSensitive(int index) throws SQLException {
    return getColumnType(index) == Types.VARCHAR;
  }

  public boolean isAutoIncrement(int index) throws SQLException {
    column(index);
    return false;
  }

  public boolean isCurrency(int index) throws SQLException {
    column(index);
    return false;
  }

  public boolean isSearchable(int index) throws SQLException {
    column(index);
    return true;
  }

  public String getTableName(int index) throws SQLException {
    column(index);
    return info.getTable();
  }

  public String getSchemaName(int index) throws SQLException {
    column(index);
    return info.getSchema();
  }

  public String getCatalogName(int index) throws SQLException {
    column(index);
    return info.getCatalog();
  }

  public <T> T unwrap(Class<T> type) throws SQLException {
    return BaseConnection.unwrap(this, type);
  }

  public boolean isWrapperFor(Class<?> type) {
    return type.isInstance(this);
  }
}
