package PeltaVio;

import java.sql.SQLException;

/**
 * Base of the driver's procedure result set, the result of EXEC: one row of the procedure's
 * outputs, read like any other result set.
 */
public class aic extends BaseResultSet {
  public aic(ScriptResult source, BaseConnection connection) throws SQLException {
    super(source, connection);
  }
}
