/*
 * Builds the Trello JDBC Statement on BaseStatement, and getResultSetType always reports
 * forward-only.
 */
package cdata.jdbc.trello;

import PeltaVio.BaseConnection;
import PeltaVio.BaseStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TrelloStatement extends BaseStatement implements Statement {
    public TrelloStatement(BaseConnection connection, int rsConcurrency, int rsHoldability, int fetchSize) throws SQLException
    {
        // Callers give no result-set type here, so the constructor passes a fixed type argument of
        // its own.
        super(connection, 2, rsConcurrency, rsHoldability, fetchSize);
    }

    /**
     * Returns TYPE_FORWARD_ONLY whatever type value the base constructor received.
     */
    @Override
    public int getResultSetType() throws SQLException
    {
        return ResultSet.TYPE_FORWARD_ONLY;
    }
}
