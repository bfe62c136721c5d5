/*
 * Gives each test a new TrelloStandIn on a free port, loaded afresh from its data file, so writes
 * in one test never reach another. It also gives each test a connection whose URL points both the
 * API and the sign-in at that server. Subclasses use statement, values and assertFails, and may
 * swap statement for one on another connection.
 */
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

/** Starts the stand-in Trello server with a fresh store and opens a connection to it for each test. */
public abstract class StandInTest {
  protected TrelloStandIn standIn;
  protected Connection connection;
  protected Statement statement;

  @Before
  public void open() throws Exception {
    // Port 0 lets the system pick a free port, which url() reads back through port().
    standIn = TrelloStandIn.start(0);
    connection = DriverManager.getConnection(url("tok1"));
    statement = connection.createStatement();
  }

  @After
  public void close() throws SQLException {
    connection.close();
    standIn.stop();
  }

  protected String url(String token) {
    String base = "http://localhost:" + standIn.port() + "/1/";
    // Key k1 and the token must match an item in the server's tokens, or every API call gets 401.
    return "jdbc:trello:APIKey=k1;APISecret=s1;Token=" + token + ";URL=" + base + ";AuthURL=" + base;
  }

  /** The values of one column of the query's rows, as text. */
  protected List<String> values(String sql, String column) throws SQLException {
    List<String> values = new ArrayList<String>();
    ResultSet rows = statement.executeQuery(sql);
    while (rows.next()) values.add(rows.getString(column));
    return values;
  }

  protected void assertFails(String sql, String expected) {
    try {
      statement.execute(sql);
      // fail throws AssertionError, which is not an SQLException, so it escapes the catch below.
      fail("no SQLException for " + sql);
    } catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(expected));
    }
  }
}
