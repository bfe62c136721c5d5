package cdata.jdbc.trello;

import PeltaVio.BaseConnection;
import PeltaVio.ScriptResult;
import PeltaVio.aic;

import java.sql.ResultSet;
import java.sql.SQLException;

public class TrelloSPResultSet extends aic implements ResultSet {
    /**
     * Same constructor arguments as TrelloResultSet, but built on a different base class.
     */
    TrelloSPResultSet(ScriptResult source, BaseConnection connection) throws SQLException {
        super(source, connection);
    }
}
