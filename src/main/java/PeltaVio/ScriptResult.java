package PeltaVio;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What running a script gives: its columns, its rows (one value per column, already converted to
 * the column's type) and its catalog info.
 */
public class ScriptResult {
  private final Column[] columns;
  private final List<Object[]> rows = new ArrayList<Object[]>();
  private final CatalogInfo info;

  public ScriptResult(Column[] columns, CatalogInfo info) {
    this.columns = columns;
    this.info = info;
  }

  public Column[] getColumns() {
    return columns;
  }

  public List<Object[]> getRows() {
    return rows;
  }

  public CatalogInfo getInfo() {
    return info;
  }

  /** The 0-based position of the named column, ignoring case, or -1. */
  public int find(String name) {
    for (int i = 0; i < columns.length; i++) {
      if (columns[i].getName().equalsIgnoreCase(name)) return i;
    }
    return -1;
  }

  /** Adds a row from a map of column name to value (a case-insensitive map), converting each value. */
  public void add(Map<String, ?> values) throws SQLException {
    Object[] row = new Object[columns.length];
    for (int i = 0; i < columns.length; i++) {
      row[i] = Column.convert(values.get(columns[i].getName()), columns[i].getType());
    }
    rows.add(row);
  }
}
