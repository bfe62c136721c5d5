/*
 * Covers what the driver answers from its bundled definitions. This includes TrelloSchema and its
 * script files, the sys_tables, sys_tablecolumns, sys_indexes and sys_extensioncolumns tables,
 * result set metadata and value conversions, prepared statement parameters, the engine's script
 * cache, and the refusals for unsupported or malformed statements. It extends StandInTest, so a
 * server runs and a connection is open, but these answers are expected without API data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.Test;

import PeltaVio.BaseConnection;
import PeltaVio.TrelloSchema;

/** The schema, the JDBC core and the system tables that need no network. */
public class SystemTablesTest extends StandInTest {
  @Test
  public void schemaLookup() throws Exception {
    // A schema lookup by name ignores case and returns the same cached table list. An unknown name
    // gives an empty schema, not null or an error.
    TrelloSchema schema = TrelloSchema.getTrelloSchema();
    assertEquals(23, schema.getTables().size());
    assertSame(schema.getTables(), TrelloSchema.getSchema("tReLLo").getTables());
    // File lookup finds both table (.rsd) and procedure (.rsb) scripts.
    assertTrue(schema.getFileContent("boards.rsd").contains("title=\"Boards\""));
    assertTrue(schema.hasFile("CreateBoard.rsb"));
    // An empty file name gives null.
    assertNull(schema.getFileContent(""));
    assertTrue(TrelloSchema.isKnownSchema("trello"));
    TrelloSchema unknown = TrelloSchema.getSchema("Jira");
    assertFalse(TrelloSchema.isKnownSchema("Jira"));
    assertEquals(0, unknown.getFileNames().length);
    assertTrue(unknown.getTables().isEmpty());
    // Even a known file name finds nothing in the unknown schema.
    assertNull(unknown.getFileContent("BOARDS.RSD"));
  }

  @Test
  public void sysTablesListsEveryTableInOrder() throws SQLException {
    ResultSet rows = statement.executeQuery("SELECT * FROM sys_tables");
    int count = 0;
    while (rows.next()) {
      count++;
      // Id numbers the rows from 1 in order, and the count of 23 must match the schema's table
      // count above.
      assertEquals(count, rows.getInt("Id"));
      assertEquals("Trello", rows.getString("CatalogName"));
      if (count == 1) assertEquals("Actions", rows.getString("TableName"));
      if (count == 3) assertEquals("TABLE", rows.getString("TableType"));
    }
    assertEquals(23, count);
    // Lowercase keywords and an upper-case table name are accepted; exactly one row must match.
    rows = statement.executeQuery("select TableName from SYS_TABLES where Type = 'TABLE' and TableName = 'Lists'");
    assertTrue(rows.next());
    assertFalse(rows.next());
  }

  @Test
  public void sysTableColumnsAndIndexesOfOneTable() throws SQLException {
    // Columns come in definition order: BoardID first, key and read-only, then Name, which is not
    // a key.
    ResultSet rows = statement.executeQuery("SELECT * FROM sys_tablecolumns WHERE TableName = 'Boards'");
    assertTrue(rows.next());
    assertEquals("BoardID", rows.getString("ColumnName"));
    assertTrue(rows.getBoolean("IsKey"));
    assertTrue(rows.getBoolean("IsReadOnly"));
    assertTrue(rows.next());
    assertEquals("Name", rows.getString(1));
    assertFalse(rows.getBoolean("IsKey"));
    int count = 2;
    while (rows.next()) count++;
    // The two rows read above plus the rest: Boards has 38 columns.
    assertEquals(38, count);

    // CardLabels has a two-column index, CardID then LabelId, and CardID is marked primary.
    rows = statement.executeQuery("SELECT ColumnName, IsPrimary, SortOrder FROM sys_indexes WHERE TableName = 'CardLabels'");
    assertTrue(rows.next());
    assertEquals("CardID", rows.getString(1));
    assertTrue(rows.getBoolean(2));
    // A is the ascending sort order.
    assertEquals("A", rows.getString(3));
    assertTrue(rows.next());
    assertEquals("LabelId", rows.getString(1));
    assertFalse(rows.next());

    // sys_extensioncolumns has columns but no rows.
    rows = statement.executeQuery("SELECT * FROM sys_extensioncolumns");
    assertEquals("NextPageToken", rows.getMetaData().getColumnName(1));
    assertFalse(rows.next());
  }

  @Test
  public void metadataAndConversions() throws SQLException {
    // Only the selected columns appear, in select order. The table name reads as written in the
    // query, and the schema name is Trello.
    ResultSet rows = statement.executeQuery("SELECT IsKey, ColumnName FROM sys_tablecolumns WHERE TableName = 'Sys_Indexes'");
    ResultSetMetaData meta = rows.getMetaData();
    assertEquals(2, meta.getColumnCount());
    assertEquals("IsKey", meta.getColumnName(1));
    assertEquals(Types.BOOLEAN, meta.getColumnType(1));
    assertEquals(Types.VARCHAR, meta.getColumnType(2));
    assertEquals("sys_tablecolumns", meta.getTableName(1));
    assertEquals("Trello", meta.getSchemaName(2));
    assertTrue(rows.next());
    // A false boolean reads as the text false and as the int 0, and wasNull stays false because
    // the value is not null.
    assertEquals("false", rows.getString(1));
    assertEquals(0, rows.getInt(1));
    assertFalse(rows.wasNull());
    try {
      // Text that is not a number must raise SQLException rather than give 0.
      rows.getInt(2);
      fail("IndexName converted to int");
    } catch (SQLException expected) {
    }
    rows = statement.executeQuery("SELECT Id FROM sys_tables");
    assertTrue(rows.next());
    // The integer Id converts to a double and, through getObject with a class, to Integer.
    assertEquals(1.0, rows.getDouble(1), 0);
    assertEquals(Integer.valueOf(1), rows.getObject(1, Integer.class));
    rows = statement.executeQuery("SELECT * FROM sys_tablecolumns WHERE TableName = 'Boards' AND ColumnName = 'none'");
    // isLast on an empty result before any next() must be false.
    assertFalse(rows.isLast());
  }

  @Test
  public void preparedStatementTakesParametersByIndex() throws SQLException {
    PreparedStatement prepared = connection.prepareStatement(
        "SELECT ColumnName FROM sys_tablecolumns WHERE TableName = ? AND IsKey = ?");
    prepared.setString(1, "Lists");
    try {
      prepared.executeQuery();
      fail("ran with parameter 2 unset");
    } catch (SQLException e) {
      // SQLState 07002 is expected when a parameter is left unset.
      assertEquals("07002", e.getSQLState());
    }
    prepared.setBoolean(2, true);
    ResultSet rows = prepared.executeQuery();
    assertTrue(rows.next());
    // Lists has one key column, ListId.
    assertEquals("ListId", rows.getString(1));
    assertFalse(rows.next());
  }

  @Test
  public void clearingTheCacheParsesScriptsAgain() throws SQLException {
    // unwrap reaches the engine itself. Its script cache returns the same parsed object for a name
    // in any case.
    BaseConnection engine = connection.unwrap(BaseConnection.class);
    Object boards = engine.script("BOARDS.RSD");
    Object lists = engine.script("LISTS.RSD");
    assertSame(boards, engine.script("boards.rsd"));
    // With Name only that table's script is parsed again and the others stay cached; with no Name
    // every entry is dropped.
    statement.execute("EXEC SYS_CLEARMETADATACACHE Name = 'Boards'");
    assertNotSame(boards, engine.script("BOARDS.RSD"));
    assertSame(lists, engine.script("LISTS.RSD"));
    statement.execute("EXEC SYS_CLEARMETADATACACHE");
    assertNotSame(lists, engine.script("LISTS.RSD"));
  }

  @Test
  public void licenceActivationAlwaysRefuses() {
    // The licence procedures must fail with this message whatever their arguments.
    assertFails("EXEC SYS_ACTIVATELICENSE ProductKey = 'ABCD-1234', FileLocation = '/tmp/l'", "no licence server");
    assertFails("EXEC SYS_INSTALLTRIALLICENSE Name = 'n', Email = 'e@x', FileLocation = '/tmp/l'", "no licence server");
  }

  @Test
  public void refusals() {
    // Each message must name its cause: the missing Table input, the missing FileLocation, an
    // INSERT into a table that does not allow it, an unknown column, an unknown table, and the >
    // comparison, which the parser does not accept.
    assertFails("SELECT * FROM Sys_Data", "Table");
    assertFails("EXEC SYS_ACTIVATELICENSE ProductKey = 'k'", "FileLocation");
    assertFails("INSERT INTO Actions (Type) VALUES ('commentCard')", "does not support");
    assertFails("SELECT Nope FROM sys_tables", "Unknown column");
    assertFails("SELECT * FROM NoSuchTable", "Unknown table");
    assertFails("SELECT * FROM sys_tables WHERE Id > 1", "syntax");
  }
}
