/*
 * Gives the Trello package a JDBC PreparedStatement that passes the SQL text, connection and
 * result-set settings unchanged to BasePreparedStatement and adds no behaviour of its own.
 */
package cdata.jdbc.trello;

import PeltaVio.BaseConnection;
import PeltaVio.BasePreparedStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class TrelloPreparedStatement extends BasePreparedStatement implements PreparedStatement {
    public TrelloPreparedStatement(String sql, BaseConnection connection, int rsType, int rsConcurrency, int rsHoldability, int fetchSize) throws SQLException
    {
        super(sql, connection, rsType, rsConcurrency, rsHoldability, fetchSize);
    }
}
