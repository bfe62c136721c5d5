package PeltaVio;

/**
 * Catalog info of a result: catalog, schema and table name.
 */
public class CatalogInfo {
  private final String catalog;
  private final String schema;
  private final String table;

  public CatalogInfo(String catalog, String schema, String table) {
    this.catalog = catalog;
    this.schema = schema;
    this.table = table;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getSchema() {
    return schema;
  }

  public String getTable() {
    return table;
  }
}
