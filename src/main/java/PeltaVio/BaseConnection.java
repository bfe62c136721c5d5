/*
 * Holds one connection's state and turns table and procedure requests into script runs and HTTP
 * calls. The constructor copies the properties into a case-insensitive map and loads the schema.
 * Scripts are fetched from the schema by file name and parsed on demand, then cached per
 * connection until coreClearMetadataCache drops them. run resolves the script, fills and checks
 * the inputs and picks the block for the method. It answers the listing and cache operations
 * itself and hands any other operation to TrelloOperations, together with the connection. call
 * builds the query string with key and token and parses the reply as JSON, while send issues the
 * request through an HttpClient created on first use.
 */
package PeltaVio;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the connection: the connection properties, one TrelloSchema, the parsed-script cache,
 * running a script and its operations, HTTP calls to the API. The factory methods create the driver's Statement,
 * PreparedStatement, ResultSet and ResultSetMetaData classes.
 */
public abstract class BaseConnection implements Connection {
  /**
   * Keys compare case-insensitively, so property("apikey") and property("APIKey") find the same
   * entry; the map is filled in the constructor and nothing else in this class writes to it.
   */
  private final Map<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
  /**
   * Parsed scripts keyed by the upper-cased file name, such as BOARDS.RSD; script fills it and
   * coreClearMetadataCache empties it, wholly or for one name.
   */
  private final Map<String, TrelloScript> scripts = new HashMap<String, TrelloScript>();
  /**
   * Source of the script texts and of the table list; fetched once, when the connection is built.
   */
  private final TrelloSchema schema;
  /**
   * Set by close and never reset; checkOpen reads it before any statement is created.
   */
  private boolean closed;
  /**
   * Stays null until the first send, then serves every later request of this connection.
   */
  private HttpClient client;

  protected BaseConnection(Properties info) throws SQLException {
    // stringPropertyNames also yields names that exist only in the Properties defaults, so those
    // are copied as well.
    for (String name : info.stringPropertyNames()) properties.put(name, info.getProperty(name));
    try {
      // A SchemaException becomes an SQLException with the same message and the original as its
      // cause, so building a connection throws only SQLException.
      schema = TrelloSchema.getTrelloSchema();
    } catch (SchemaException e) {
      throw new SQLException(e.getMessage(), e);
    }
  }

  /**
   * Subclass hook for plain statements; createStatement passes the concurrency and holdability it
   * was given and a starting fetch size of 0.
   */
  protected abstract Statement newStatement(int concurrency, int holdability, int fetchSize) throws SQLException;

  protected abstract PreparedStatement newPreparedStatement(String sql, int type, int concurrency, int holdability, int fetchSize) throws SQLException;

  protected abstract ResultSet newResultSet(ScriptResult source) throws SQLException;

  protected abstract ResultSet newSPResultSet(ScriptResult source) throws SQLException;

  /**
   * BaseResultSet.getMetaData calls this each time, with the result's columns and catalog info.
   */
  protected abstract ResultSetMetaData newMetaData(Column[] columns, CatalogInfo info) throws SQLException;

  /**
   * Returned rather than thrown, so callers write throw unsupported() and methods that must return
   * a value still compile.
   */
  static SQLFeatureNotSupportedException unsupported() {
    return new SQLFeatureNotSupportedException("Not supported by the Trello driver");
  }

  /** A connection property, ignoring the case of its name; URL and AuthURL have defaults. */
  public String property(String name) {
    // A stored value always wins; only a missing URL or AuthURL falls back to a default, and any
    // other missing name gives null.
    String value = properties.get(name);
    if (value == null && name.equalsIgnoreCase("URL")) return "https://api.trello.com/1/";
    if (value == null && name.equalsIgnoreCase("AuthURL")) return "https://trello.com/1/";
    return value;
  }

  /** The parsed script of a file such as BOARDS.RSD, parsed once and kept until the cache is cleared. */
  public TrelloScript script(String file) throws SQLException {
    // Upper-casing lets boards.rsd and BOARDS.RSD share one cache entry, and the same key is used
    // to ask the schema for the text.
    String key = file.toUpperCase();
    TrelloScript script = scripts.get(key);
    if (script == null) {
      String text = schema.getFileContent(key);
      // The message drops the extension, so a missing Boards.RSD is reported as Boards, with
      // SQLState 42S02 for an unknown table; nothing is cached on failure, so a later call asks
      // the schema again.
      if (text == null) throw new SQLException("Unknown table or procedure: " + file.substring(0, file.lastIndexOf('.')), "42S02");
      // Parsing happens only on a cache miss, and the parsed script is shared by every later run
      // on this connection.
      scripts.put(key, script = new TrelloScript(text));
    }
    return script;
  }

  /**
   * Runs the script of a table (method GET, POST, MERGE or DELETE) or of a procedure (method EXEC):
   * fills input defaults, checks the required inputs and, for POST, the other:isrequired columns,
   * and runs the operation of the method's block, or of the top level for a script without blocks.
   * in holds every value the statement gives, set those of its VALUES or SET.
   */
  public ScriptResult run(String method, String name, Map<String, Object> in, Map<String, Object> set) throws SQLException {
    // Procedures (EXEC) are read from .RSB files and tables from .RSD files, so one name can stand
    // for either.
    TrelloScript script = script(name + (method.equals("EXEC") ? ".RSB" : ".RSD"));
    List<String> missing = new ArrayList<String>();
    // A default, kept as its attribute text, fills an input only when the statement left it null;
    // the required check comes after this, so a required input that has a default never counts as
    // missing.
    for (Column input : script.inputs) {
      String value = input.getAttribute("default");
      if (in.get(input.getName()) == null && value != null) in.put(input.getName(), value);
      if (input.is("required") && in.get(input.getName()) == null) missing.add(input.getName());
    }
    // Only POST checks the other:isrequired columns; the other methods may leave them out.
    for (Column column : script.columns) {
      if (method.equals("POST") && column.is("other:isrequired") && in.get(column.getName()) == null) missing.add(column.getName());
    }
    // Every missing name is gathered before failing, so one error lists them all: a script titled
    // T missing A and B gives "T requires a value for A, B" with SQLState HY009.
    if (!missing.isEmpty()) throw new SQLException(script.title + " requires a value for " + String.join(", ", missing), "HY009");
    // A script with no method blocks runs its top level for every method; otherwise a method
    // without its own block gets null here and is refused with HY000.
    TrelloScript.Block block = script.methods.isEmpty() ? script.top : script.methods.get(method);
    if (block == null) throw new SQLException(script.title + " does not support " + method, "HY000");
    // A script with a Table input only forwards the call: Table is taken out of both maps, and run
    // starts again with the same method on the script named by its value and with the remaining
    // inputs.
    if (script.input("Table") != null) {
      set.remove("Table");
      return run(method, in.remove("Table").toString(), in, set);
    }
    // Top-level settings come first and the block's settings go over them, so a block value
    // replaces a top-level one of the same name.
    Map<String, String> settings = new TreeMap<String, String>(script.top.sets);
    settings.putAll(block.sets);
    // Procedures describe their result with outputs and tables with columns; the result made here
    // is returned even when no row is added.
    ScriptResult result = new ScriptResult(array(method.equals("EXEC") ? script.outputs : script.columns), info(script));
    // A block without an operation gives the empty result; the listing, cache and licence
    // operations are handled here, and any other name goes to TrelloOperations.
    switch (block.op == null ? "" : block.op) {
      case "":
        return result;
      case "trelloadoListTables":
        List<String[]> tables = schema.getTables();
        for (int i = 0; i < tables.size(); i++) {
          // Id counts from 1 in schema order; the name comes from the entry's title pair, and the
          // entry's first element serves as both Type and TableType.
          Map<String, Object> row = row("Id", i + 1, "TableName", title(tables.get(i)), "Type", tables.get(i)[0]);
          row.put("TableType", tables.get(i)[0]);
          row.put("SchemaName", "Trello");
          row.put("CatalogName", "Trello");
          result.add(row);
        }
        return result;
      case "trelloadoListColumns":
      case "coreListIndexes":
        // Column and index listings share one loop; for indexes only key columns are kept, and the
        // type goes under Type instead of SystemDataType.
        boolean indexes = block.op.equals("coreListIndexes");
        for (TrelloScript table : tables(in.get("TableName"))) {
          for (Column column : table.columns) {
            if (indexes && !column.is("key")) continue;
            String type = column.getAttribute("xs:type");
            Map<String, Object> row = row("ColumnName", column.getName(), "TableName", table.title, "IsKey", column.is("key"));
            // A column without xs:type is reported as string.
            row.put(indexes ? "Type" : "SystemDataType", type == null ? "string" : type);
            row.put("IsReadOnly", column.is("readonly"));
            // The text comes from desc when that attribute exists and from description otherwise.
            row.put("Description", column.getAttribute(column.getAttribute("desc") == null ? "description" : "desc"));
            // The index fields are put on every row, column listings included; each key column is
            // reported as a unique primary index named PrimaryKey.
            row.put("IndexName", "PrimaryKey");
            row.put("CatalogName", "Trello");
            row.put("SchemaName", "Trello");
            row.put("IsUnique", true);
            row.put("IsPrimary", true);
            row.put("SortOrder", "A");
            result.add(row);
          }
        }
        return result;
      case "coreClearMetadataCache":
        Object table = in.get("Name");
        // Without a Name the whole cache is dropped; with one, only files of that name go: Name
        // boards removes BOARDS.RSD and BOARDS.RSB but not BOARDSX.RSD, because the prefix ends
        // with the dot.
        if (table == null) scripts.clear();
        else scripts.keySet().removeIf(file -> file.startsWith(table.toString().toUpperCase() + "."));
        // The result always gets exactly one empty row.
        result.add(row());
        return result;
      case "coreInstallLicense":
        // Always fails with HY000, before any network call.
        throw new SQLException("Licence activation is not available: there is no licence server to activate against", "HY000");
      default:
        // Receives the connection itself, the merged settings, both value maps and the prepared
        // result, which the operation fills.
        return TrelloOperations.run(this, block.op, script, settings, in, set, result);
    }
  }

  /**
   * Calls the API at a path relative to URL, with key, token and the parameters (those not null) in
   * the query string, and gives the answer's JSON (a JSONObject or JSONArray) or text.
   */
  public Object call(String method, String path, Map<String, ?> parameters) throws SQLException {
    // No body and no headers are sent this way.
    return call(method, path, parameters, null);
  }

  /** As call, with a request body and its header pairs. */
  public Object call(String method, String path, Map<String, ?> parameters, byte[] body, String... headers) throws SQLException {
    // Plain concatenation: a URL ending in /1 and the path boards would give /1boards, so the URL
    // needs its trailing slash.
    StringBuilder url = new StringBuilder(property("URL")).append(path);
    // Insertion order puts key and token first; a parameter named key or token replaces that value
    // but keeps its place.
    Map<String, Object> query = new LinkedHashMap<String, Object>();
    query.put("key", property("APIKey"));
    query.put("token", property("Token"));
    query.putAll(parameters);
    // A path that already carries a query string is continued with & instead.
    char separator = path.contains("?") ? '&' : '?';
    for (Map.Entry<String, Object> parameter : query.entrySet()) {
      // Null values, an unset APIKey or Token among them, are left out of the URL.
      if (parameter.getValue() == null) continue;
      // Names and values are form-encoded as UTF-8, so a space becomes + and & becomes %26.
      url.append(separator).append(encode(parameter.getKey())).append('=').append(encode(parameter.getValue().toString()));
      separator = '&';
    }
    // The reply is decoded as UTF-8 and trimmed, and its first character picks the parse: [ gives
    // a JSONArray, { a JSONObject, and anything else, an empty reply included, stays a String.
    String text = new String(send(method, url.toString(), body, headers), StandardCharsets.UTF_8).trim();
    return text.startsWith("[") ? new JSONArray(text) : text.startsWith("{") ? new JSONObject(text) : text;
  }

  /** Sends one HTTP request with the given body (or none) and header pairs; a status other than 2xx becomes an SQLException. */
  public byte[] send(String method, String url, byte[] body, String... headers) throws SQLException {
    // A null body sends none; the method name is passed as given, so every HTTP method goes
    // through this one path.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
    // The header array alternates names and values, and the builder rejects an odd count.
    if (headers.length > 0) request.headers(headers);
    try {
      // Built lazily, so a connection that never calls the API creates no client.
      if (client == null) client = HttpClient.newHttpClient();
      HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
      // Integer division keeps the hundreds digit: 204 gives 2 and passes, while 404 gives 4 and
      // fails, with the status also set as the vendor code.
      if (response.statusCode() / 100 != 2) {
        // The query string, which holds key and token, is cut from the URL in the message, and the
        // response body is appended as text.
        throw new SQLException("HTTP " + response.statusCode() + " from " + method + " " + url.replaceAll("\\?.*", "") + ": "
            + new String(response.body(), StandardCharsets.UTF_8).trim(), "08S01", response.statusCode());
      }
      return response.body();
    } catch (IOException e) {
      // Network failures use SQLState 08S01, the same as bad statuses.
      throw new SQLException("Cannot reach " + url.replaceAll("\\?.*", "") + ": " + e, "08S01", e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag before throwing, so code further up can still see that the
      // thread was interrupted.
      Thread.currentThread().interrupt();
      throw new SQLException("Interrupted", "08S01", e);
    }
  }

  static String encode(String text) {
    return URLEncoder.encode(text, StandardCharsets.UTF_8);
  }

  /** The table named, or every table of the schema's table list when no name is given. */
  private List<TrelloScript> tables(Object name) throws SQLException {
    List<TrelloScript> list = new ArrayList<TrelloScript>();
    // A named table is looked up directly, so an unknown name fails with 42S02 rather than giving
    // an empty list.
    if (name != null) list.add(script(name + ".RSD"));
    else for (String[] entry : schema.getTables()) list.add(script(title(entry) + ".RSD"));
    return list;
  }

  private static String title(String[] entry) {
    // Index 0 holds the type, followed by name and value pairs, and the loop skips a trailing name
    // that has no value: {"table", "title", "Boards"} gives Boards, and an entry with no title
    // pair gives null.
    for (int i = 1; i + 1 < entry.length; i += 2) {
      if (entry[i].equals("title")) return entry[i + 1];
    }
    return null;
  }

  /** A case-insensitive map from the names and values given in turn. */
  public static Map<String, Object> row(Object... pairs) {
    Map<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    // Pairs are read two at a time and a trailing odd name is dropped: row("a", 1, "b") gives
    // {a=1}, row() gives an empty map, and a later "ID" replaces an earlier "Id".
    for (int i = 0; i + 1 < pairs.length; i += 2) map.put(pairs[i].toString(), pairs[i + 1]);
    return map;
  }

  static Column[] array(List<Column> columns) {
    return columns.toArray(new Column[0]);
  }

  static CatalogInfo info(TrelloScript script) {
    // Catalog and schema are both Trello; the table name is the script's title.
    return new CatalogInfo("Trello", "Trello", script.title);
  }

  public Statement createStatement() throws SQLException {
    // Defaults follow JDBC: forward-only, read-only, cursors closed at commit.
    return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
  }

  public Statement createStatement(int type, int concurrency) throws SQLException {
    return createStatement(type, concurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
  }

  public Statement createStatement(int type, int concurrency, int holdability) throws SQLException {
    // The type is not passed on; the factory gets concurrency, holdability and a fetch size of 0.
    checkOpen();
    return newStatement(concurrency, holdability, 0);
  }

  public PreparedStatement prepareStatement(String sql) throws SQLException {
    return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
  }

  public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException {
    return prepareStatement(sql, type, concurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
  }

  public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException {
    checkOpen();
    return newPreparedStatement(sql, type, concurrency, holdability, 0);
  }

  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
    // The generated-keys flag, like the index and name arrays of the next two overloads, is not
    // used, and a plain prepared statement is returned.
    return prepareStatement(sql);
  }

  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
    return prepareStatement(sql);
  }

  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
    return prepareStatement(sql);
  }

  void checkOpen() throws SQLException {
    // SQLState 08003 reports a connection that is closed.
    if (closed) throw new SQLException("The connection is closed", "08003");
  }

  public void close() {
    // Only sets the flag that checkOpen reads, so calling it twice does no harm.
    closed = true;
  }

  public boolean isClosed() {
    return closed;
  }

  public boolean isValid(int timeout) {
    // Answers from the flag alone, without contacting the API; the timeout is not used.
    return !closed;
  }

  public boolean getAutoCommit() {
    // No transaction is ever open, so auto-commit is reported as on and isolation as
    // TRANSACTION_NONE, while commit, rollback and savepoints throw.
    return true;
  }

  public boolean isReadOnly() {
    return false;
  }

  public String getCatalog() {
    return "Trello";
  }

  public String getSchema() {
    return "Trello";
  }

  public int getTransactionIsolation() {
    return TRANSACTION_NONE;
  }

  public int getHoldability() {
    return ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

  public SQLWarning getWarnings() {
    return null;
  }

  public void clearWarnings() {
  }

  public String nativeSQL(String sql) {
    return sql;
  }

  public int getNetworkTimeout() {
    return 0;
  }

  public Properties getClientInfo() {
    return new Properties();
  }

  public String getClientInfo(String name) {
    return null;
  }

  public <T> T unwrap(Class<T> type) throws SQLException {
    return unwrap(this, type);
  }

  /** Connection, Statement, ResultSet and ResultSetMetaData unwrap only to what they are. */
  static <T> T unwrap(Object wrapper, Class<T> type) throws SQLException {
    // Casts the object itself: a connection unwraps to Connection or to its own class, and any
    // other type fails.
    if (type.isInstance(wrapper)) return type.cast(wrapper);
    throw new SQLException("Not a wrapper for " + type.getName());
  }

  public boolean isWrapperFor(Class<?> type) {
    return type.isInstance(this);
  }

  /**
   * The members from here on throw SQLFeatureNotSupportedException through unsupported, except
   * setClientInfo, whose signature allows only SQLClientInfoException.
   */
  public void abort(Executor executor) throws SQLException { throw unsupported(); }
  public void commit() throws SQLException { throw unsupported(); }
  public void rollback() throws SQLException { throw unsupported(); }
  public void rollback(Savepoint savepoint) throws SQLException { throw unsupported(); }
  public void setAutoCommit(boolean autoCommit) throws SQLException { throw unsupported(); }
  public void setCatalog(String catalog) throws SQLException { throw unsupported(); }
  public void setSchema(String schema) throws SQLException { throw unsupported(); }
  public void setReadOnly(boolean readOnly) throws SQLException { throw unsupported(); }
  public void setHoldability(int holdability) throws SQLException { throw unsupported(); }
  public void setTransactionIsolation(int level) throws SQLException { throw unsupported(); }
  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw unsupported(); }
  public void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException(); }
  public void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException(); }
  public Savepoint setSavepoint() throws SQLException { throw unsupported(); }
  public Savepoint setSavepoint(String name) throws SQLException { throw unsupported(); }
  public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw unsupported(); }
  public Map<String, Class<?>> getTypeMap() throws SQLException { throw unsupported(); }
  public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
  public DatabaseMetaData getMetaData() throws SQLException { throw unsupported(); }
  public CallableStatement prepareCall(String sql) throws SQLException { throw unsupported(); }
  public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException { throw unsupported(); }
  public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException { throw unsupported(); }
  public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw unsupported(); }
  public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw unsupported(); }
  public Blob createBlob() throws SQLException { throw unsupported(); }
  public Clob createClob() throws SQLException { throw unsupported(); }
  public NClob createNClob() throws SQLException { throw unsupported(); }
  public SQLXML createSQLXML() throws SQLException { throw unsupported(); }
}
