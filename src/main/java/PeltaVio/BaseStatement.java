/*
 * Runs a small SQL dialect over the connection. Each run tokenizes the text and parses SELECT,
 * INSERT, UPDATE, DELETE or EXEC with helpers that share a cursor held in fields. It maps the
 * statement to a method name (GET, POST, MERGE, DELETE, EXEC), a table and a map of values, and
 * hands them to connection.run. SELECT rows are then filtered and projected here, EXEC output
 * becomes a procedure result set, and the rest report a row count. INSERT output is kept for
 * getGeneratedKeys. Every field for the outcome and the cursor is reset at the start of each run.
 */
package PeltaVio;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the driver's Statement: parses the SQL (SELECT, INSERT, UPDATE, DELETE, EXEC), runs it
 * through the connection and keeps the result set or the update count.
 */
public class BaseStatement implements Statement {
  /** Marks a parameter that has not been set. */
  static final Object UNSET = new Object();
  /**
   * In order, this matches a quoted string with '' as an escaped quote, a name that may contain #
   * after its first character, a number with an optional minus and decimals, or any single
   * non-space character. For example, a=-1 splits into a, =, -1.
   */
  private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|[A-Za-z_][\\w#]*|-?\\d+(?:\\.\\d+)?|\\S");
  /**
   * Same form as the name branch of TOKEN, so keywords such as FROM also pass as names.
   */
  private static final String NAME = "[A-Za-z_][\\w#]*";

  protected final BaseConnection connection;
  private final int type;
  private final int concurrency;
  private final int holdability;
  private int fetchSize;
  private boolean closed;
  private ResultSet result;
  /**
   * -1 means there is no update count; a run sets it only for INSERT, UPDATE and DELETE.
   */
  private int updateCount = -1;
  private ScriptResult keys;
  /**
   * The parse cursor: tokens of the current SQL, the next token to read, the ? values and the next
   * ? to fill.
   */
  private List<String> tokens;
  private int position;
  private List<Object> parameters;
  private int parameter;

  public BaseStatement(BaseConnection connection, int type, int concurrency, int holdability, int fetchSize) throws SQLException {
    this.connection = connection;
    this.type = type;
    this.concurrency = concurrency;
    this.holdability = holdability;
    this.fetchSize = fetchSize;
  }

  public ResultSet executeQuery(String sql) throws SQLException {
    return query(sql, null);
  }

  public int executeUpdate(String sql) throws SQLException {
    return update(sql, null);
  }

  /** Runs SQL that must give a result set. */
  protected ResultSet query(String sql, List<Object> parameters) throws SQLException {
    // The check comes after run, so SQL that gives no result set has already been sent to the
    // connection when this throws.
    if (!run(sql, parameters)) throw new SQLException("The statement gives no result set: " + sql, "HY000");
    return result;
  }

  /** Runs SQL that must give an update count. */
  protected int update(String sql, List<Object> parameters) throws SQLException {
    // As in query, the SQL has already run on the connection before a SELECT or EXEC is rejected
    // here.
    if (run(sql, parameters)) throw new SQLException("The statement gives a result set: " + sql, "HY000");
    return updateCount;
  }

  public boolean execute(String sql) throws SQLException {
    return run(sql, null);
  }

  /** Parses and runs the SQL with the given ? parameters; true when it gives a result set. */
  protected boolean run(String sql, List<Object> parameters) throws SQLException {
    checkOpen();
    // Only one result set is live per statement, so the previous one is closed before anything
    // else.
    if (result != null) result.close();
    result = null;
    updateCount = -1;
    keys = null;
    tokens = new ArrayList<String>();
    // Whitespace matches no alternative of TOKEN and is skipped.
    for (Matcher m = TOKEN.matcher(sql); m.find(); ) tokens.add(m.group());
    position = 0;
    this.parameters = parameters;
    parameter = 0;
    Map<String, Object> where = BaseConnection.row();
    Map<String, Object> set = BaseConnection.row();
    List<String> columns = null;
    // next returns "" on empty SQL, which falls through to the syntax error; upper-casing makes
    // the verb case-insensitive.
    String verb = next().toUpperCase();
    String method;
    String table;
    switch (verb) {
      case "SELECT":
        // For SELECT *, columns stays null, and select then keeps every column.
        if (!accept("*")) {
          columns = new ArrayList<String>();
          do columns.add(name()); while (accept(","));
        }
        expect("FROM");
        table = name();
        method = "GET";
        where(where);
        break;
      case "INSERT":
        expect("INTO");
        table = name();
        expect("(");
        List<String> names = new ArrayList<String>();
        do names.add(name()); while (accept(","));
        expect(")");
        expect("VALUES");
        expect("(");
        // The number of values must equal the number of names. For example, (a,b) VALUES (1) fails
        // at the expected comma, and a third value fails at the expected closing bracket.
        for (int i = 0; i < names.size(); i++) {
          if (i > 0) expect(",");
          set.put(names.get(i), value());
        }
        expect(")");
        method = "POST";
        break;
      case "UPDATE":
        table = name();
        expect("SET");
        // SET pairs are split by commas and WHERE pairs by AND; a repeated name keeps its last
        // value.
        pairs(set, ",");
        where(where);
        method = "MERGE";
        break;
      case "DELETE":
        expect("FROM");
        table = name();
        where(where);
        method = "DELETE";
        break;
      case "EXEC":
      case "EXECUTE":
        table = name();
        // Arguments are optional, so "EXEC p" and "EXEC p;" both run with an empty set.
        if (position < tokens.size() && !tokens.get(position).equals(";")) pairs(set, ",");
        method = "EXEC";
        break;
      default:
        throw syntax();
    }
    // One trailing semicolon is allowed, and any token left after it is a syntax error.
    accept(";");
    if (position < tokens.size()) throw syntax();
    Map<String, Object> in = BaseConnection.row();
    // SET values are put last, so a column named in both SET and WHERE is sent with its SET value.
    in.putAll(where);
    in.putAll(set);
    ScriptResult source = connection.run(method, table, in, set);
    // The WHERE pairs go to the script, and select applies them again to the returned rows.
    if (verb.equals("SELECT")) {
      result = connection.newResultSet(select(source, columns, where));
    } else if (method.equals("EXEC")) {
      result = connection.newSPResultSet(source);
    } else {
      // The update count is the number of rows the script returns.
      updateCount = source.getRows().size();
      if (method.equals("POST")) keys = source;
      return false;
    }
    return true;
  }

  /** Keeps the rows that meet every WHERE condition on a column of the result, and the columns asked for. */
  private ScriptResult select(ScriptResult source, List<String> names, Map<String, Object> where) throws SQLException {
    Column[] all = source.getColumns();
    // picked maps each output column to its index in the source row.
    int[] picked = new int[names == null ? all.length : names.size()];
    Column[] columns = new Column[picked.length];
    for (int i = 0; i < picked.length; i++) {
      picked[i] = names == null ? i : source.find(names.get(i));
      // find gives a negative index for a name the result lacks, which is reported with SQLState
      // 42S22.
      if (picked[i] < 0) throw new SQLException("Unknown column " + names.get(i) + " in " + source.getInfo().getTable(), "42S22");
      columns[i] = all[picked[i]];
    }
    ScriptResult selected = new ScriptResult(columns, source.getInfo());
    for (Object[] row : source.getRows()) {
      boolean keep = true;
      for (Map.Entry<String, Object> condition : where.entrySet()) {
        int i = source.find(condition.getKey());
        // A condition on a column the result lacks is ignored. Any other condition drops the row
        // unless the cell equals the value after Column.convert to the column's type.
        if (i >= 0 && !Objects.equals(row[i], Column.convert(condition.getValue(), all[i].getType()))) keep = false;
      }
      if (!keep) continue;
      Object[] values = new Object[picked.length];
      for (int i = 0; i < picked.length; i++) values[i] = row[picked[i]];
      selected.getRows().add(values);
    }
    return selected;
  }

  private void where(Map<String, Object> where) throws SQLException {
    if (accept("WHERE")) pairs(where, "AND");
  }

  private void pairs(Map<String, Object> map, String separator) throws SQLException {
    do {
      String name = name();
      expect("=");
      map.put(name, value());
    } while (accept(separator));
  }

  private Object value() throws SQLException {
    String token = next();
    // The length check keeps a lone quote, which TOKEN returns as one character, out of this
    // branch. For example, 'it''s' becomes it's.
    if (token.length() > 1 && token.startsWith("'")) return token.substring(1, token.length() - 1).replace("''", "'");
    if (token.equals("?")) {
      // ? marks are filled left to right. A missing or UNSET value fails with SQLState 07002 and
      // the 1-based position.
      if (parameters == null || parameter >= parameters.size() || parameters.get(parameter) == UNSET) {
        throw new SQLException("No value given for parameter " + (parameter + 1), "07002");
      }
      return parameters.get(parameter++);
    }
    // Boolean.valueOf ignores case, so FALSE and false give the same value.
    if (token.equalsIgnoreCase("TRUE") || token.equalsIgnoreCase("FALSE")) return Boolean.valueOf(token);
    if (token.equalsIgnoreCase("NULL")) return null;
    // Fewer than 10 characters gives an Integer, otherwise a Long. For example, 123456789 is an
    // Integer and -123456789, at 10 characters, is a Long; a value past the Long range throws
    // NumberFormatException.
    if (token.matches("-?\\d+")) return token.length() < 10 ? (Object) Integer.valueOf(token) : (Object) Long.valueOf(token);
    if (token.matches("-?\\d+\\.\\d+")) return Double.valueOf(token);
    // A bare name in a value position, such as another column, is a syntax error.
    throw syntax();
  }

  private String name() throws SQLException {
    String token = next();
    if (!token.matches(NAME)) throw syntax();
    return token;
  }

  private String next() {
    // Returns "" at the end rather than throwing, and "" then fails every name and keyword check.
    return position < tokens.size() ? tokens.get(position++) : "";
  }

  private boolean accept(String token) {
    // Keywords and punctuation match without regard to case, and the cursor moves only on a match.
    if (position < tokens.size() && tokens.get(position).equalsIgnoreCase(token)) {
      position++;
      return true;
    }
    return false;
  }

  private void expect(String token) throws SQLException {
    if (!accept(token)) throw syntax();
  }

  private SQLException syntax() {
    // Names the last token consumed, or "the end" when none has been consumed.
    String near = position <= tokens.size() && position > 0 ? tokens.get(position - 1) : "the end";
    return new SQLException("SQL syntax error near '" + near + "'", "42000");
  }

  void checkOpen() throws SQLException {
    if (closed) throw new SQLException("The statement is closed", "HY010");
    // A statement on a closed connection fails too, even if the statement itself is open.
    connection.checkOpen();
  }

  public ResultSet getResultSet() {
    return result;
  }

  public int getUpdateCount() {
    return updateCount;
  }

  public boolean getMoreResults() throws SQLException {
    // A run gives at most one result, so this discards it and always reports that there are no
    // more.
    if (result != null) result.close();
    result = null;
    updateCount = -1;
    return false;
  }

  public boolean getMoreResults(int current) throws SQLException {
    return getMoreResults();
  }

  /** After an INSERT, one row of the table's key columns; otherwise an empty result. */
  public ResultSet getGeneratedKeys() throws SQLException {
    // keys is cleared by every run, so after any later non-INSERT this gives an empty result with
    // no columns.
    return connection.newResultSet(keys != null ? keys : new ScriptResult(new Column[0], null));
  }

  public Connection getConnection() {
    return connection;
  }

  public void close() throws SQLException {
    if (result != null) result.close();
    // Once closed, every later run fails in checkOpen with SQLState HY010.
    closed = true;
  }

  public boolean isClosed() {
    return closed;
  }

  public int getResultSetType() throws SQLException {
    return type;
  }

  public int getResultSetConcurrency() {
    return concurrency;
  }

  public int getResultSetHoldability() {
    return holdability;
  }

  public int getFetchSize() {
    return fetchSize;
  }

  public void setFetchSize(int rows) {
    fetchSize = rows;
  }

  public int getMaxRows() {
    return 0;
  }

  public int getFetchDirection() {
    return ResultSet.FETCH_FORWARD;
  }

  public int getMaxFieldSize() {
    return 0;
  }

  public int getQueryTimeout() {
    return 0;
  }

  public SQLWarning getWarnings() {
    return null;
  }

  public void clearWarnings() {
  }

  public boolean isPoolable() {
    return false;
  }

  public boolean isCloseOnCompletion() {
    return false;
  }

  /**
   * The key flags are ignored, because an INSERT keeps its rows for getGeneratedKeys either way.
   */
  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
    return execute(sql);
  }

  public boolean execute(String sql, int[] columnIndexes) throws SQLException {
    return execute(sql);
  }

  public boolean execute(String sql, String[] columnNames) throws SQLException {
    return execute(sql);
  }

  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
    return executeUpdate(sql);
  }

  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
    return executeUpdate(sql);
  }

  public int executeUpdate(String sql, String[] columnNames) throws SQLException {
    return executeUpdate(sql);
  }

  public <T> T unwrap(Class<T> type) throws SQLException {
    return BaseConnection.unwrap(this, type);
  }

  public boolean isWrapperFor(Class<?> type) {
    return type.isInstance(this);
  }

  /**
   * Batching, cancelling and these settings are not available; each call throws the connection's
   * unsupported exception.
   */
  public void addBatch(String sql) throws SQLException { throw BaseConnection.unsupported(); }
  public void clearBatch() throws SQLException { throw BaseConnection.unsupported(); }
  public int[] executeBatch() throws SQLException { throw BaseConnection.unsupported(); }
  public void cancel() throws SQLException { throw BaseConnection.unsupported(); }
  public void closeOnCompletion() throws SQLException { throw BaseConnection.unsupported(); }
  public void setCursorName(String name) throws SQLException { throw BaseConnection.unsupported(); }
  public void setEscapeProcessing(boolean enable) throws SQLException { throw BaseConnection.unsupported(); }
  public void setFetchDirection(int direction) throws SQLException { throw BaseConnection.unsupported(); }
  public void setMaxFieldSize(int max) throws SQLException { throw BaseConnection.unsupported(); }
  public void setMaxRows(int max) throws SQLException { throw BaseConnection.unsupported(); }
  public void setPoolable(boolean poolable) throws SQLException { throw BaseConnection.unsupported(); }
  public void setQueryTimeout(int seconds) throws SQLException { throw BaseConnection.unsupported(); }
}
