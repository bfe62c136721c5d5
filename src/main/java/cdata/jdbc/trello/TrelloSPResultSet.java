/*
 * Exposes a ScriptResult as a JDBC ResultSet through BaseSPResultSet and adds nothing, and only
 * this package can construct it.
 */
package cdata.jdbc.trello;

import PeltaVio.BaseConnection;
import PeltaVio.BaseSPResultSet;
import PeltaVio.ScriptResult;

import java.sql.ResultSet;
import java.sql.SQLException;

public class TrelloSPResultSet extends BaseSPResultSet implements ResultSet {
    TrelloSPResultSet(ScriptResult source, BaseConnection connection) throws SQLException {
        super(source, connection);
    }
}
