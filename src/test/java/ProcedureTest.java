/*
 * Runs the driver's stored procedures end to end against StandInTest's server. Tests create boards
 * and lists and read them back with SELECTs, look up members, search, upload and download
 * attachments, and run both OAuth sign-in flows. Each call uses EXEC or EXECUTE and reads one
 * output row. Tests that need another endpoint start a local HttpServer on a free port and stop it
 * afterwards. The OAuth tests end by opening a new connection with the issued token and reading
 * Boards with it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The stored procedures against the stand-in Trello API and sign-in. */
public class ProcedureTest extends StandInTest {
  /**
   * Runs the procedure and moves to its first output row, failing the test if there is none;
   * callers read output columns straight from the returned cursor.
   */
  private ResultSet exec(String sql) throws SQLException {
    ResultSet outputs = statement.executeQuery(sql);
    assertTrue(outputs.next());
    return outputs;
  }

  @Test
  public void createdBoardIsFoundInBoards() throws SQLException {
    // Success comes back as the text true. The new board's id must then be found both by a keyed
    // lookup and in the full listing.
    ResultSet outputs = exec("EXEC CreateBoard Name = 'Q3 Plan', Description = 'Next quarter'");
    assertEquals("true", outputs.getString("Success"));
    String id = outputs.getString("BoardId");
    assertEquals(Arrays.asList("Q3 Plan"), values("SELECT Name FROM Boards WHERE BoardID = '" + id + "'", "Name"));
    assertTrue(values("SELECT BoardID FROM Boards", "BoardID").contains(id));
  }

  @Test
  public void createdListOrItsError() throws SQLException {
    // EXECUTE is accepted as well as EXEC.
    String id = exec("EXECUTE CreateList Name = 'Review', BoardId = 'b2'").getString("ListId");
    assertEquals(Arrays.asList("Review"), values("SELECT Name FROM Lists WHERE ListId = '" + id + "'", "Name"));
    // Names a board the server does not know. The failure is expected as an output row with
    // Success false and the server's 404 in ErrorMessage, not as an SQLException.
    ResultSet outputs = exec("EXEC CreateLists Name = 'Review', BoardId = 'nope'");
    assertFalse(outputs.getBoolean("Success"));
    assertTrue(outputs.getString("ErrorMessage").contains("404"));
  }

  @Test
  public void memberInfoAndSearch() throws SQLException {
    // Without MemberId the connection's own member is expected; with MemberId, that member.
    assertEquals("alice@example.com", exec("EXEC GetMemberInfo").getString("Email"));
    assertEquals("bruno", exec("EXEC GetMemberInfo MemberId = 'm2'").getString("UserName"));
    // Results holds raw JSON text, so the check looks for the board id as it is written in that
    // JSON. Leaving out SearchTerm must fail with an error that names it.
    String results = exec("EXEC Search SearchTerm = 'roadmap'").getString("Results");
    assertTrue(results, results.contains("\"id\":\"b1\""));
    assertFails("EXEC Search", "SearchTerm");
  }

  @Test
  public void uploadedFileDownloadsAgain() throws Exception {
    // The accented letters make the byte count differ from the character count. The 21 characters
    // are 23 UTF-8 bytes, because each é takes two, so Bytes must report 23.
    byte[] data = "quarterly figures\n\u00e9t\u00e9".getBytes(StandardCharsets.UTF_8);
    PreparedStatement upload = connection.prepareStatement("EXEC UploadAttachment CardId = ?, FileName = ?, Content = ?");
    upload.setString(1, "c3");
    upload.setString(2, "figures.txt");
    // Content is bound as an InputStream through setObject.
    upload.setObject(3, new ByteArrayInputStream(data));
    ResultSet outputs = upload.executeQuery();
    assertTrue(outputs.next());
    assertEquals(data.length, outputs.getInt("Bytes"));
    String id = outputs.getString("AttachmentId");

    // With no AttachmentId the card must hold a single attachment; the c1 case below, with two,
    // fails. With no LocalFolder the content comes back Base64-encoded in FileData.
    outputs = exec("EXEC DownloadAttachment CardId = 'c3'");
    assertEquals("figures.txt", outputs.getString("FileName"));
    assertArrayEquals(data, Base64.getDecoder().decode(outputs.getString("FileData")));
    Path folder = Files.createTempDirectory("download");
    // With LocalFolder the file is written into that folder under its FileName.
    exec("EXEC DownloadAttachment CardId = 'c3', AttachmentId = '" + id + "', LocalFolder = '" + folder + "'");
    assertArrayEquals(data, Files.readAllBytes(folder.resolve("figures.txt")));

    // A card with two attachments needs AttachmentId, and an upload with neither Content nor a URL
    // must fail naming AttachmentPath.
    assertFails("EXEC DownloadAttachment CardId = 'c1'", "2 attachments");
    assertFails("EXEC UploadAttachment CardId = 'c3'", "AttachmentPath");
  }

  @Test
  public void downloadsStayInTheFolderAndSendTheTokenOnlyToTrello() throws Exception {
    CompletableFuture<String> authorization = new CompletableFuture<String>();
    // Port 0 lets the system choose a free port.
    HttpServer site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    site.createContext("/", exchange -> {
      // String.valueOf turns a missing header into the text null, which the assertion below
      // expects: a link download must not carry the Trello credentials.
      authorization.complete(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
      exchange.sendResponseHeaders(200, 4);
      exchange.getResponseBody().write("page".getBytes(StandardCharsets.UTF_8));
      exchange.close();
    });
    site.start();
    try {
      Path folder = Files.createTempDirectory("download");
      // A Url attachment links to this local site rather than storing a file.
      String link = exec("EXEC UploadAttachment CardId = 'c4', Url = 'http://localhost:" + site.getAddress().getPort() + "/page'").getString("AttachmentId");
      exec("EXEC DownloadAttachment CardId = 'c4', AttachmentId = '" + link + "', LocalFolder = '" + folder + "'");
      // The saved file takes the last path segment of the link, page.
      assertEquals("page", Files.readString(folder.resolve("page")));
      assertEquals("null", authorization.get(5, TimeUnit.SECONDS));
      // Name carries a folder part, but the download below must land directly in folder as
      // pom.xml, not in a build subfolder.
      String file = exec("EXEC UploadAttachment CardId = 'c4', AttachmentPath = 'pom.xml', Name = 'build/pom.xml'").getString("AttachmentId");
      exec("EXEC DownloadAttachment CardId = 'c4', AttachmentId = '" + file + "', LocalFolder = '" + folder + "'");
      assertArrayEquals(Files.readAllBytes(Path.of("pom.xml")), Files.readAllBytes(folder.resolve("pom.xml")));
    } finally {
      // Runs even when an assertion fails, so the port is freed.
      site.stop(0);
    }
  }

  @Test
  public void oauthInWebMode() throws Exception {
    // The TrelloStandIn server calls the callback itself after issuing the request token, so this
    // local server receives oauth_token and oauth_verifier in its query.
    CompletableFuture<String> redirect = new CompletableFuture<String>();
    HttpServer callback = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    callback.createContext("/", exchange -> {
      redirect.complete(exchange.getRequestURI().getQuery());
      // Status 204 with length -1 sends no body.
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    callback.start();
    ResultSet outputs = exec("EXEC GetOAuthAuthorizationURL CallbackUrl = 'http://localhost:" + callback.getAddress().getPort() + "/'");
    String token = outputs.getString("AuthToken");
    // The URL must carry the request token and the application name, with its space encoded as +.
    assertTrue(outputs.getString("URL").contains("OAuthAuthorizeToken?oauth_token=" + token + "&name=Example+Connector"));
    String query = redirect.get(10, TimeUnit.SECONDS);
    callback.stop(0);
    // Keeps everything after oauth_verifier=, which works because the server puts the verifier
    // last in the query.
    String verifier = query.replaceAll(".*oauth_verifier=", "");
    outputs = exec("EXEC GetOAuthAccessToken AuthMode = 'WEB', AuthToken = '" + token + "', AuthKey = '"
        + outputs.getString("AuthKey") + "', Verifier = '" + verifier + "'");
    assertEquals(-1, outputs.getInt("ExpiresIn"));
    assertBoardsReadWith(outputs.getString("OAuthAccessToken"));
  }

  @Test
  public void oauthInAppMode() throws Exception {
    int port;
    // Binds port 0 only to learn a free port, then closes the socket so the port is free again
    // when the procedure uses it for its callback.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    ResultSet outputs = exec("EXEC GetOAuthAccessToken CallbackUrl = 'http://localhost:" + port + "'");
    assertBoardsReadWith(outputs.getString("OAuthAccessToken"));
  }

  private void assertBoardsReadWith(String token) throws SQLException {
    // Replaces the inherited statement with one on a new connection that uses the token, so
    // values() below runs with it.
    statement = DriverManager.getConnection(url(token)).createStatement();
    assertEquals(Arrays.asList("b1", "b2", "b3"), values("SELECT BoardID FROM Boards", "BoardID"));
  }
}
