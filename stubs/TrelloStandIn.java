// A stand-in for Trello's REST API and its OAuth sign-in, for running the driver and its tests
// without the network: the routes the driver calls, under /1/, over an in-memory store loaded
// from stubs/trello-data.json at each start.
// Run: java -cp "target/lib/*" stubs/TrelloStandIn.java 8080
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;
import org.json.*;

public class TrelloStandIn {
  private static final Pattern READS = Pattern.compile("search|tokens/\\*|(boards|lists|labels"
      + "|checklists|enterprises|organizations|members)/\\*|lists/\\*/actions|actions/\\*/reactions"
      + "|boards/\\*/(actions|boardPlugins|cards|checklists|labels|lists)"
      + "|cards/\\*/(actions|checklists|pluginData|attachments)"
      + "|organizations/\\*/(actions|boards|exports|members)"
      + "|members/\\*/(actions|boards|enterprises|organizations|notifications)");
  private static final DateTimeFormatter ISO =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

  private final HttpServer server;
  private final JSONObject store;
  private final Map<String, byte[]> files = new HashMap<>();
  private final Map<String, String> verifiers = new HashMap<>();
  private final String base;
  private long lastId;

  /** An answer other than 200: its status and short text. */
  @SuppressWarnings("serial")
  private static class Fail extends RuntimeException {
    final int status;

    Fail(int status, String text) {
      super(text);
      this.status = status;
    }
  }

  public static void main(String[] args) {
    TrelloStandIn s = start(Integer.parseInt(args[0]));
    System.out.println("Trello stand-in listening on http://localhost:" + s.port() + "/1/");
  }

  /** Starts a server on the port (0: any free one) over a fresh copy of the data file. */
  public static TrelloStandIn start(int port) {
    try {
      JSONObject data = new JSONObject(Files.readString(Path.of("stubs/trello-data.json")));
      return new TrelloStandIn(data, HttpServer.create(new InetSocketAddress(port), 0));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private TrelloStandIn(JSONObject store, HttpServer server) {
    this.server = server;
    this.store = store;
    base = "http://localhost:" + port() + "/1/";
    JSONObject seeded = (JSONObject) store.remove("files");
    for (Object c : store.getJSONArray("cards")) {
      for (Object o : ((JSONObject) c).optJSONArray("attachments", new JSONArray())) {
        JSONObject at = (JSONObject) o;
        String id = at.getString("id");
        if (seeded.has(id)) {
          files.put(id, seeded.getString(id).getBytes(UTF_8));
          at.put("bytes", files.get(id).length).put("url", fileUrl((JSONObject) c, at));
        }
      }
    }
    server.createContext("/1/", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String[] p = ex.getRequestURI().getRawPath().substring(3).split("/");
      for (int i = 0; i < p.length; i++) {
        p[i] = URLDecoder.decode(p[i], UTF_8);
      }
      String shape = p[0];
      for (int i = 1; i < p.length; i++) {
        shape += i % 2 == 1 && !p[i].equals("comments") ? "/*" : "/" + p[i];
      }
      Map<String, String> q = form(ex.getRequestURI().getRawQuery());
      byte[] body = ex.getRequestBody().readAllBytes();
      String method = ex.getRequestMethod();
      if (p[0].startsWith("OAuth")) {
        oauth(ex, p[0], q, body);
      } else if (method.equals("GET") && shape.equals("cards/*/attachments/*/download/*")) {
        Map<String, String> h = header(ex);
        member(h.get("oauth_consumer_key"), h.get("oauth_token"));
        JSONArray list = find("cards", p[1]).getJSONArray("attachments");
        JSONObject at = list.getJSONObject(indexOf(list, p[3]));
        if (!files.containsKey(p[3])) {
          throw new Fail(404, "no file for " + p[3]);
        }
        send(ex, 200, files.get(p[3]), at.optString("mimeType", "application/octet-stream"));
      } else {
        String me = member(q.remove("key"), q.remove("token"));
        if (p.length > 1 && p[0].equals("members") && p[1].equals("me")) {
          p[1] = me;
        }
        Object out = method.equals("GET") ? read(shape, p, q)
            : write(ex, method + " " + shape, p, q, me, body);
        send(ex, 200, out, "application/json");
      }
    } catch (Fail f) {
      send(ex, f.status, f.getMessage(), "text/plain");
    } catch (RuntimeException e) {
      send(ex, 400, e.toString(), "text/plain");
    }
  }

  /** The member of the tokens item holding the key and token; 401 when none does. */
  private String member(String key, String token) {
    for (Object o : store.getJSONArray("tokens")) {
      JSONObject t = (JSONObject) o;
      if (t.getString("key").equals(key) && t.getString("token").equals(token)) {
        return t.getString("idMember");
      }
    }
    throw new Fail(401, "invalid token");
  }

  private Object read(String shape, String[] p, Map<String, String> q) {
    if (!READS.matcher(shape).matches()) {
      throw new Fail(404, "no route GET " + shape);
    }
    if (p[0].equals("search")) {
      String term = q.getOrDefault("query", "").toLowerCase();
      JSONObject r = new JSONObject();
      // Only boards, cards and organizations whose name contains the term, ignoring case, are
      // returned; Trello's search also looks beyond names and can return other model types such as
      // members and actions.
      for (String c : new String[] {"boards", "cards", "organizations"}) {
        r.put(c, new JSONArray());
        for (Object o : store.getJSONArray(c)) {
          if (((JSONObject) o).optString("name").toLowerCase().contains(term)) {
            r.getJSONArray(c).put(o);
          }
        }
      }
      return r;
    }
    JSONObject item = find(p[0], p[0].equals("tokens") ? "token" : "id", p[1]);
    if (p.length == 2) {
      return flags(p[0], item, q);
    }
    String filter = p[2].equals("actions") ? q.get("filter") : null;
    JSONArray out = new JSONArray();
    for (Object o : children(p[0], item, p[2])) {
      String type = ((JSONObject) o).optString("type");
      if (filter == null || Arrays.asList(filter.split(",")).contains(type)) {
        out.put(flags(p[2], (JSONObject) o, q));
      }
    }
    return out;
  }

  /** X/{id}/Y: the item's own array Y, else the Y items its array idY lists, else linked ones. */
  private JSONArray children(String x, JSONObject item, String y) {
    if (item.has(y)) {
      return item.getJSONArray(y);
    }
    JSONArray ids = item.optJSONArray("id" + cap(y));
    String id = item.getString("id");
    String one = x.substring(0, x.length() - 1);
    JSONArray out = new JSONArray();
    for (Object o : store.getJSONArray(y)) {
      JSONObject e = (JSONObject) o;
      JSONArray back = e.optJSONArray("id" + cap(x));
      if (ids != null ? has(ids, e.getString("id")) : back != null ? has(back, id)
          : id.equals(e.optString("id" + cap(one))) || y.equals("actions")
              && (id.equals(e.optQuery("/data/" + one + "/id"))
                  || x.equals("members") && id.equals(e.optString("idMemberCreator")))) {
        out.put(e);
      }
    }
    return out;
  }

  /** A copy of the item with what the flags cards=all, members=all and boards=starred add. */
  private JSONObject flags(String coll, JSONObject item, Map<String, String> q) {
    JSONObject r = new JSONObject(item.toString());
    for (String f : new String[] {"cards", "members"}) {
      if (coll.equals("boards") && "all".equals(q.get(f))) {
        r.put(f, children("boards", item, f));
      }
    }
    if (coll.equals("members") && "starred".equals(q.get("boards"))) {
      r.put("boards", new JSONArray());
      for (Object b : children("members", item, "boards")) {
        if (((JSONObject) b).optBoolean("starred")) {
          r.getJSONArray("boards").put(b);
        }
      }
    }
    return r;
  }

  private Object write(HttpExchange ex, String route, String[] p, Map<String, String> q,
      String me, byte[] body) {
    JSONObject card = p[0].equals("cards") ? find("cards", p[1]) : null;
    switch (route) {
      case "POST boards":
        JSONObject b = create("boards", new JSONObject(), q).put("idMemberCreator", me);
        find("members", me).append("idBoards", b.getString("id"));
        return b;
      case "POST lists":
        find("boards", q.get("idBoard"));
        JSONObject list = new JSONObject().put("closed", false).put("subscribed", false);
        return set(create("lists", list, q), "pos", q.getOrDefault("pos", "bottom"));
      case "PUT lists/*":
        JSONObject l = find("lists", p[1]);
        q.forEach((k, v) -> set(l, k, v));
        return l;
      case "POST checklists":
        String idBoard = find("cards", q.get("idCard")).getString("idBoard");
        JSONObject c = new JSONObject().put("idBoard", idBoard).put("checkItems", new JSONArray());
        return set(create("checklists", c, q), "pos", q.getOrDefault("pos", "bottom"));
      case "POST cards/*/labels":
        JSONObject label = new JSONObject().put("idBoard", card.get("idBoard"));
        card.append("labels", create("labels", label, q));
        return label;
      case "DELETE cards/*/idLabels/*":
        JSONArray labels = card.optJSONArray("labels", new JSONArray());
        labels.remove(indexOf(labels, p[3]));
        return new JSONObject();
      case "POST cards/*/actions/comments":
        JSONObject from = find("lists", card.getString("idList"));
        JSONObject data = new JSONObject().put("text", q.get("text"))
            .put("card", new JSONObject(card, "id", "name", "shortLink"))
            .put("list", new JSONObject(from, "id", "name"))
            .put("board", new JSONObject().put("id", card.get("idBoard")));
        String now = ISO.format(Instant.now());
        return create("actions", new JSONObject(), Map.of()).put("type", "commentCard")
            .put("date", now).put("createdDate", now).put("idMemberCreator", me)
            .put("memberCreator", new JSONObject(find("members", me), "id", "username"))
            .put("idOrganization", card.opt("idOrganization")).put("data", data);
      case "PUT actions/*":
        JSONObject a = find("actions", p[1]);
        a.getJSONObject("data").put("text", q.get("text"));
        return a;
      case "POST cards/*/attachments":
        return attach(ex, card, q, me, body);
      case "DELETE cards/*/attachments/*":
        JSONArray all = card.optJSONArray("attachments", new JSONArray());
        all.remove(indexOf(all, p[3]));
        files.remove(p[3]);
        return new JSONObject();
      case "DELETE boards/*/members/*":
        find("boards", p[1]);
        JSONArray ids = find("members", p[3]).optJSONArray("idBoards", new JSONArray());
        int at = ids.toList().indexOf(p[1]);
        if (at < 0) {
          throw new Fail(404, "not a member of " + p[1]);
        }
        ids.remove(at);
        return new JSONObject();
      case "DELETE boards/*":
      case "DELETE checklists/*":
      case "DELETE actions/*":
        store.getJSONArray(p[0]).remove(indexOf(store.getJSONArray(p[0]), p[1]));
        return new JSONObject();
      default:
        throw new Fail(404, "no route " + route);
    }
  }

  /** A new attachment of the card: the multipart part "file", else a link to the url given. */
  private JSONObject attach(HttpExchange ex, JSONObject card, Map<String, String> q, String me,
      byte[] body) {
    JSONArray list = card.optJSONArray("attachments", new JSONArray());
    card.put("attachments", list);
    JSONObject at = new JSONObject().put("id", newId()).put("date", ISO.format(Instant.now()))
        .put("idMember", me).put("pos", 16384 * (list.length() + 1))
        .put("mimeType", q.get("mimeType"));
    String type = ex.getRequestHeaders().getFirst("Content-Type");
    Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
    if (bm.find()) {
      for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + bm.group(1)))) {
        int end = part.indexOf("\r\n\r\n");
        String head = new String(part.substring(0, Math.max(end, 0)).getBytes(ISO_8859_1), UTF_8);
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
        if (head.matches("(?is).*;\\s*name=\"file\".*")) {
          byte[] data = part.substring(end + 4, part.length() - 2).getBytes(ISO_8859_1);
          files.put(at.getString("id"), data);
          at.put("name", q.getOrDefault("name", name.find() ? name.group(1) : "file"))
              .put("bytes", data.length).put("isUpload", true).put("url", fileUrl(card, at));
        }
      }
    } else if (q.containsKey("url")) {
      at.put("name", q.getOrDefault("name", q.get("url"))).put("url", q.get("url"))
          .put("bytes", 0).put("isUpload", false);
    }
    if (!at.has("url")) {
      throw new Fail(400, "give a url or a multipart part named file");
    }
    if ("true".equals(q.get("setCover"))) {
      card.put("idAttachmentCover", at.get("id"));
    }
    list.put(at);
    return at;
  }

  /** OAuth 1.0a sign-in without signature checks; it approves each request token itself. */
  private void oauth(HttpExchange ex, String step, Map<String, String> q, byte[] body)
      throws IOException {
    Map<String, String> in = form(new String(body, UTF_8));
    in.putAll(q);
    in.putAll(header(ex));
    String token = in.get("oauth_token");
    if (step.equals("OAuthGetRequestToken")) {
      String issued = random();
      String verifier = random();
      verifiers.put(issued, verifier);
      String back = in.getOrDefault("oauth_callback", "");
      // Unlike Trello, which redirects to the callback only after the user approves on its
      // authorize page, the stub calls any http or https callback itself just after issuing the
      // request token, with a verifier it made up.
      if (back.matches("https?://.*")) {
        String to = back + (back.contains("?") ? "&" : "?") + "oauth_token=" + issued
            + "&oauth_verifier=" + verifier;
        Thread t = new Thread(() -> approve(to));
        t.setDaemon(true);
        t.start();
      }
      send(ex, 200, "oauth_token=" + issued + "&oauth_token_secret=" + random()
          + "&oauth_callback_confirmed=true", "text/plain");
    } else if (step.equals("OAuthAuthorizeToken")) {
      // The page changes nothing; approval already happened when the request token was issued.
      send(ex, 200, "<html><body>Access granted; the stand-in calls back.</body></html>",
          "text/html");
    } else if (!step.equals("OAuthGetAccessToken")) {
      throw new Fail(404, "no route " + step);
    } else if (!verifiers.getOrDefault(token, "-").equals(in.get("oauth_verifier"))) {
      throw new Fail(401, "invalid request token or verifier");
    } else {
      verifiers.remove(token);
      String access = random() + random();
      JSONArray tokens = store.getJSONArray("tokens");
      // Every access token goes to the first member of the data and copies the first token's
      // permissions, whoever signs in; Trello issues the token for the member who approved it.
      tokens.put(new JSONObject().put("id", newId())
          .put("key", in.getOrDefault("oauth_consumer_key", "")).put("token", access)
          .put("idMember", store.getJSONArray("members").getJSONObject(0).get("id"))
          .put("permissions", tokens.getJSONObject(0).get("permissions")));
      send(ex, 200, "oauth_token=" + access + "&oauth_token_secret=" + random(), "text/plain");
    }
  }

  /** As the user approving in a browser: sends the redirect to the callback, after a moment. */
  private static void approve(String to) {
    try {
      Thread.sleep(300);
      ((HttpURLConnection) URI.create(to).toURL().openConnection()).getResponseCode();
    } catch (Exception ignored) {
      // nobody listens there
    }
  }

  private JSONObject find(String coll, String id) {
    return find(coll, "id", id);
  }

  private JSONObject find(String coll, String field, String id) {
    for (Object o : store.getJSONArray(coll)) {
      if (((JSONObject) o).getString(field).equals(id)) {
        return (JSONObject) o;
      }
    }
    throw new Fail(404, "unknown id " + id);
  }

  private static int indexOf(JSONArray a, String id) {
    for (int i = 0; i < a.length(); i++) {
      if (a.getJSONObject(i).getString("id").equals(id)) {
        return i;
      }
    }
    throw new Fail(404, "unknown id " + id);
  }

  private JSONObject create(String coll, JSONObject item, Map<String, String> q) {
    item.put("id", newId());
    q.forEach((k, v) -> set(item, k, v));
    store.getJSONArray(coll).put(item);
    return item;
  }

  /** Stores a query value: true/false as booleans, pos as a number (top and bottom computed). */
  private JSONObject set(JSONObject item, String k, String v) {
    Object value = v.equals("true") || v.equals("false") ? Boolean.valueOf(v) : v;
    if (k.equals("pos") && v.matches("-?\\d+(\\.\\d+)?")) {
      value = new BigDecimal(v);
    } else if (k.equals("pos") && v.matches("top|bottom")) {
      String link = item.has("idCard") ? "idCard" : "idBoard";
      DoubleSummaryStatistics s = new DoubleSummaryStatistics();
      for (Object o : store.getJSONArray(item.has("idCard") ? "checklists" : "lists")) {
        if (o != item && ((JSONObject) o).optString(link).equals(item.optString(link))) {
          s.accept(((JSONObject) o).optDouble("pos", 0));
        }
      }
      value = s.getCount() == 0 ? 16384 : v.equals("top") ? s.getMin() / 2 : s.getMax() + 16384;
    }
    return item.put(k, value);
  }

  private String fileUrl(JSONObject card, JSONObject at) {
    return base + "cards/" + card.getString("id") + "/attachments/" + at.getString("id")
        + "/download/" + URLEncoder.encode(at.getString("name"), UTF_8).replace("+", "%20");
  }

  private String newId() {
    return String.format("66%022x", ++lastId);
  }

  private static String random() {
    return UUID.randomUUID().toString().replace("-", "");
  }

  private static String cap(String s) {
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  private static boolean has(JSONArray a, String id) {
    return a.toList().contains(id);
  }

  /** Query or form text as a map, URL-decoded. */
  private static Map<String, String> form(String s) {
    Map<String, String> m = new HashMap<>();
    for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
      String[] kv = pair.split("=", 2);
      m.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
    }
    return m;
  }

  /** The parameters of an "Authorization: OAuth k="v", ..." header, URL-decoded. */
  private static Map<String, String> header(HttpExchange ex) {
    Map<String, String> m = new HashMap<>();
    String h = ex.getRequestHeaders().getFirst("Authorization");
    Matcher kv = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(h == null ? "" : h);
    while (kv.find()) {
      m.put(kv.group(1), URLDecoder.decode(kv.group(2), UTF_8));
    }
    return m;
  }

  private static void send(HttpExchange ex, int status, Object body, String type)
      throws IOException {
    byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    ex.getResponseBody().write(bytes);
    ex.close();
  }
}
