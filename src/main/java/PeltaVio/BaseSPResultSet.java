package PeltaVio;

import java.sql.SQLException;

/**
 * Base of the driver's procedure result set, the result of EXEC: one row of the procedure's
 * outputs, read like any other result set.
 */
public class BaseSPResultSet extends BaseResultSet {
  public BaseSPResultSet(ScriptResult source, BaseConnection connection) throws SQLException {
    super(source, connection);
  }
}
