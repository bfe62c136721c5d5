/*
 * Reads tables through the driver from StandInTest's server and checks how table definitions map
 * onto API calls. The tests cover which endpoint a WHERE filter selects, one call per parent row
 * when a table gets no filter, one row per element of a nested array, and how nested, aggregate,
 * mirrored and delimited columns come out. The token is tok1 unless a test opens another
 * connection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Arrays;

import org.junit.Test;

/** Reading tables from the stand-in Trello API. */
public class ReadTest extends StandInTest {
  @Test
  public void boardsOfTheMemberWithNestedAndAggregateColumns() throws SQLException {
    ResultSet rows = statement.executeQuery("SELECT * FROM Boards");
    assertTrue(rows.next());
    assertEquals("b1", rows.getString("BoardID"));
    assertEquals("org", rows.getString("PermissionLevel"));
    assertTrue(rows.getBoolean("Pinned"));
    // The ISO text must convert to a Timestamp holding the same instant, whatever the JVM's time
    // zone.
    assertEquals(Timestamp.from(Instant.parse("2024-03-01T10:15:30Z")), rows.getTimestamp("DateLastActivity"));
    // Nested arrays come out as JSON text.
    assertTrue(rows.getString("BackgroundImageScaled").startsWith("[{"));
    assertEquals(Arrays.asList("b1", "b2", "b3"), values("SELECT BoardID FROM Boards", "BoardID"));
  }

  @Test
  public void aFilterPicksItsEndpoint() throws SQLException {
    assertEquals(Arrays.asList("Marketing Launch"), values("SELECT Name FROM Boards WHERE BoardID = 'b2'", "Name"));
    // An unknown id surfaces as an SQLException carrying the server's 404.
    assertFails("SELECT * FROM Boards WHERE BoardID = 'nope'", "404");
    assertEquals(Arrays.asList("ac1"), values("SELECT ActionId FROM Actions WHERE ListID = 'l1'", "ActionId"));
    // Sys_Data reads whichever table its Table filter names, with that table's own filters.
    assertEquals(Arrays.asList("l3"), values("SELECT ListId FROM Sys_Data WHERE Table = 'Lists' AND BoardID = 'b2'", "ListId"));
    // An unfiltered read must fail with a message that CardID is required.
    assertFails("SELECT * FROM PluginData", "CardID is required");
    // Two rows for c1: one per plugin data item of that card.
    assertEquals(Arrays.asList("c1", "c1"), values("SELECT CardID FROM PluginData WHERE CardID = 'c1'", "CardID"));
  }

  @Test
  public void parentIterationCallsTheEndpointForEachParent() throws SQLException {
    // With no board filter the lists of every board are expected, in board order.
    assertEquals(Arrays.asList("l1", "l2", "l3", "l4"), values("SELECT ListId FROM Lists", "ListId"));
    // A board without plugins adds no rows, and b1 adds two.
    assertEquals(Arrays.asList("b1", "b1", "b2"), values("SELECT BoardId FROM BoardPlugins", "BoardId"));
  }

  @Test
  public void subRepeatGivesARowPerElement() throws SQLException {
    // Each attachment of a card becomes a row repeating the card's CardID: c1 gives two rows and
    // c2 one.
    ResultSet rows = statement.executeQuery("SELECT CardID, AttachmentId, Name FROM CardAttachments");
    assertTrue(rows.next());
    assertEquals("c1", rows.getString(1));
    assertEquals("at1", rows.getString(2));
    assertEquals("spec.txt", rows.getString(3));
    assertTrue(rows.next());
    assertEquals("at2", rows.getString(2));
    assertTrue(rows.next());
    assertEquals("c2", rows.getString(1));
    assertFalse(rows.next());
    assertEquals(Arrays.asList("m1", "m2"), values("SELECT MemberId FROM CardMembers WHERE BoardID = 'b1' AND CardID = 'c1'", "MemberId"));
  }

  @Test
  public void mirrorAndDelimitedColumns() throws SQLException {
    // OrganizationId repeats the filter value in each row, and IdBoards joins the member's board
    // id array with commas.
    ResultSet rows = statement.executeQuery("SELECT * FROM OrganizationMembers WHERE OrganizationId = 'o2'");
    assertTrue(rows.next());
    assertEquals("m1", rows.getString("Id"));
    assertEquals("o2", rows.getString("OrganizationId"));
    assertEquals("b1,b2,b3", rows.getString("IdBoards"));
    assertEquals("ok", rows.getString("LimitsStatus"));
    assertFalse(rows.next());
    // With no filter there are rows for each organization: two for o1 and one for o2.
    assertEquals(Arrays.asList("o1", "o1", "o2"), values("SELECT OrganizationId FROM OrganizationMembers", "OrganizationId"));
  }

  @Test
  public void tokenPermissionsOfTheConnectionsToken() throws SQLException {
    // The models in tok1's permissions, one row each.
    assertEquals(Arrays.asList("m1", "o1"), values("SELECT ModelId FROM TokenPermissions", "ModelId"));
  }

  @Test
  public void sysConnect() throws SQLException {
    ResultSet rows = statement.executeQuery("SELECT * FROM Sys_Connect");
    assertTrue(rows.next());
    assertTrue(rows.getBoolean("Success"));
    // A wrong token gets 401 from the server, which Sys_Connect must raise as an error rather than
    // report as a row.
    statement = java.sql.DriverManager.getConnection(url("wrong")).createStatement();
    assertFails("SELECT * FROM Sys_Connect", "401");
  }
}
