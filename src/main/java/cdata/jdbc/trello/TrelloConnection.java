/*
 * Supplies the engine in BaseConnection with this driver's own JDBC classes. Each protected
 * factory wraps its arguments in the matching Trello class and adds this connection, so every
 * statement, prepared statement, result set, stored-procedure result set and metadata object it
 * makes keeps a reference to the connection that made it.
 */
package cdata.jdbc.trello;

import PeltaVio.BaseConnection;
import PeltaVio.CatalogInfo;
import PeltaVio.Column;
import PeltaVio.ScriptResult;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The connection: the engine lives in BaseConnection; this class creates the driver's statement, result set
 * and metadata classes for it.
 */
public class TrelloConnection extends BaseConnection {
  /**
   * Package-private, so outside this package connections come only through TrelloDriver.connect;
   * the merged properties go to BaseConnection unchanged.
   */
  TrelloConnection(Properties info) throws SQLException {
    super(info);
  }

  protected Statement newStatement(int concurrency, int holdability, int fetchSize) throws SQLException {
    return new TrelloStatement(this, concurrency, holdability, fetchSize);
  }

  protected PreparedStatement newPreparedStatement(String sql, int type, int concurrency, int holdability, int fetchSize) throws SQLException {
    return new TrelloPreparedStatement(sql, this, type, concurrency, holdability, fetchSize);
  }

  protected ResultSet newResultSet(ScriptResult source) throws SQLException {
    return new TrelloResultSet(source, this);
  }

  protected ResultSet newSPResultSet(ScriptResult source) throws SQLException {
    return new TrelloSPResultSet(source, this);
  }

  protected ResultSetMetaData newMetaData(Column[] columns, CatalogInfo info) throws SQLException {
    return new TrelloResultSetMetaData(this, columns, info);
  }
}
