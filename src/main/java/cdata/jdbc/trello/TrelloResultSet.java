package cdata.jdbc.trello;

import PeltaVio.rhc;
import PeltaVio.rob;
import PeltaVio.yhc;

import java.sql.ResultSet;
import java.sql.SQLException;

public class TrelloResultSet extends yhc implements ResultSet {
    /**
     * Package-private: only classes in this package construct result sets.
     */
    TrelloResultSet(rob source, rhc connection) throws SQLException
    {
        super(source, connection);
    }
}
