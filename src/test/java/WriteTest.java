/*
 * Writes through the driver and reads each change back with a SELECT from StandInTest's server, so
 * both the write and the resulting state are checked. It also checks writes that must fail: a
 * missing required value or key, a statement the table does not allow, and a 404 from the server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.Test;

/** INSERT, UPDATE and DELETE against the stand-in Trello API. */
public class WriteTest extends StandInTest {
  @Test
  public void insertedCommentReadBackByItsGeneratedKey() throws SQLException {
    // Parameters bind by index into the VALUES list.
    PreparedStatement insert = connection.prepareStatement("INSERT INTO Comments (CardID, Comment) VALUES (?, ?)");
    insert.setString(1, "c2");
    insert.setString(2, "Ship it");
    assertEquals(1, insert.executeUpdate());
    // The generated keys row holds CardID as given and the CommentId assigned by the server, which
    // the next query uses as its filter.
    ResultSet keys = insert.getGeneratedKeys();
    assertTrue(keys.next());
    assertEquals("c2", keys.getString("CardID"));
    String id = keys.getString("CommentId");
    ResultSet rows = statement.executeQuery("SELECT * FROM Comments WHERE CardID = 'c2' AND CommentId = '" + id + "'");
    assertTrue(rows.next());
    assertEquals("Ship it", rows.getString("Comment"));
    // MemberId and ListID are never inserted: they are expected to come from the token's member
    // and from the card's list.
    assertEquals("m1", rows.getString("MemberId"));
    assertEquals("l2", rows.getString("ListID"));
    assertFalse(rows.next());
  }

  @Test
  public void updatedListReadBack() throws SQLException {
    // Closed and Position must read back as a boolean and the number 5.5.
    assertEquals(1, statement.executeUpdate("UPDATE Lists SET Name = 'Backlog', Closed = TRUE, Position = 5.5 WHERE ListId = 'l1'"));
    ResultSet rows = statement.executeQuery("SELECT Name, Closed, Position FROM Lists WHERE ListId = 'l1'");
    assertTrue(rows.next());
    assertEquals("Backlog", rows.getString(1));
    assertTrue(rows.getBoolean(2));
    assertEquals(5.5, rows.getDouble(3), 0);
  }

  @Test
  public void deletedCardLabelAndBoardAreGone() throws SQLException {
    assertEquals(1, statement.executeUpdate("DELETE FROM CardLabels WHERE CardID = 'c2' AND LabelId = 'lb1'"));
    assertEquals(Arrays.asList("lb2"), values("SELECT LabelId FROM CardLabels WHERE BoardID = 'b1' AND CardID = 'c2'", "LabelId"));
    // m2 is not expected to be a member of b3, so the server's 404 must surface.
    assertFails("DELETE FROM Memberships WHERE BoardID = 'b3' AND MemberId = 'm2'", "404");
    // Sys_Data deletes from the table named by Table, here board b3, which then drops out of
    // Boards.
    assertEquals(1, statement.executeUpdate("DELETE FROM Sys_Data WHERE Table = 'Boards' AND BoardID = 'b3'"));
    assertEquals(Arrays.asList("b1", "b2"), values("SELECT BoardID FROM Boards", "BoardID"));
  }

  @Test
  public void missingRequiredValuesAndKeys() {
    // Each message must name what is missing or refused.
    assertFails("INSERT INTO CardChecklists (Name) VALUES ('Packing')", "CardID");
    assertFails("DELETE FROM CardLabels WHERE CardID = 'c1'", "LabelId is required");
    assertFails("UPDATE Boards SET Name = 'x' WHERE BoardID = 'b1'", "does not support");
  }
}
