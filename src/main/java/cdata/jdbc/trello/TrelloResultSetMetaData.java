/*
 * Supplies JDBC ResultSetMetaData by passing the connection, Column array and CatalogInfo
 * unchanged to BaseResultSetMetaData.
 */
package cdata.jdbc.trello;

import PeltaVio.BaseConnection;
import PeltaVio.BaseResultSetMetaData;
import PeltaVio.CatalogInfo;
import PeltaVio.Column;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class TrelloResultSetMetaData extends BaseResultSetMetaData implements ResultSetMetaData {
    /**
     * Package-private, so only code in cdata.jdbc.trello can construct it.
     */
    TrelloResultSetMetaData(BaseConnection connection, Column[] columns, CatalogInfo catalogInfo) throws SQLException
    {
        super(connection, columns, catalogInfo);
    }
}
