/*
 * Adapts a ScriptResult and its connection into a JDBC ResultSet through BaseResultSet, and its
 * package-private constructor limits creation to this package.
 */
package cdata.jdbc.trello;

import PeltaVio.BaseConnection;
import PeltaVio.BaseResultSet;
import PeltaVio.ScriptResult;

import java.sql.ResultSet;
import java.sql.SQLException;

public class TrelloResultSet extends BaseResultSet implements ResultSet {
    TrelloResultSet(ScriptResult source, BaseConnection connection) throws SQLException
    {
        super(source, connection);
    }
}
