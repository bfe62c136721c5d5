package cdata.jdbc.trello;

import PeltaVio.BaseConnection;
import PeltaVio.CatalogInfo;
import PeltaVio.Column;
import PeltaVio.zhc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class TrelloResultSetMetaData extends zhc implements ResultSetMetaData {
    /**
     * Package-private; columns and catalog info go unchanged to the superclass, which supplies
     * every metadata method.
     */
    TrelloResultSetMetaData(BaseConnection connection, Column[] columns, CatalogInfo catalogInfo) throws SQLException
    {
        super(connection, columns, catalogInfo);
    }
}
