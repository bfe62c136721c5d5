package cdata.jdbc.trello;

import PeltaVio.ScriptResult;
import PeltaVio.rhc;
import PeltaVio.yhc;

import java.sql.ResultSet;
import java.sql.SQLException;

public class TrelloResultSet extends yhc implements ResultSet {
    /**
     * Package-private: only classes in this package construct result sets.
     */
    TrelloResultSet(ScriptResult source, rhc connection) throws SQLException
    {
        super(source, connection);
    }
}
