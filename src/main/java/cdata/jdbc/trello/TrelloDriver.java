/*
 * Registers one instance with DriverManager when the class loads, then turns a matching URL into a
 * TrelloConnection. connect copies the caller's Properties first and then lays each Name=Value
 * pair of the URL over them, so a later pair in the URL also overrides an earlier one.
 */
package cdata.jdbc.trello;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The java.sql.Driver for jdbc:trello:Name=Value;Name=Value… URLs. The URL's properties are merged
 * with the Properties given, and win over them.
 */
public class TrelloDriver implements Driver {
  private static final String PREFIX = "jdbc:trello:";

  static {
    // If registration fails, loading the class fails with ExceptionInInitializerError, so no
    // half-registered driver remains.
    try {
      DriverManager.registerDriver(new TrelloDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) return null;
    Properties properties = new Properties();
    if (info != null) properties.putAll(info);
    // The split on ; honours no quoting, so a value cannot contain a semicolon; each pair is cut
    // at its first =, so APIKey=a=b gives APIKey the value a=b.
    for (String pair : url.substring(PREFIX.length()).split(";")) {
      int equals = pair.indexOf('=');
      // A pair with no =, or with = as its first character (an empty name), is skipped; names and
      // values are trimmed.
      if (equals > 0) properties.setProperty(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
    }
    return new TrelloConnection(properties);
  }

  public boolean acceptsURL(String url) {
    // The prefix match ignores case, so JDBC:TRELLO: is accepted too; a null URL gives false.
    return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("No logging");
  }
}
