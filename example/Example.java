import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/**
 * Opens a connection through DriverManager with the URL in the first argument, runs the SQL in the
 * second, and prints the column names and the rows, tab-separated, or the update count.
 */
public class Example {
  public static void main(String[] args) throws Exception {
    try (Connection connection = DriverManager.getConnection(args[0]);
         Statement statement = connection.createStatement()) {
      if (!statement.execute(args[1])) {
        System.out.println(statement.getUpdateCount() + " row(s) affected");
        return;
      }
      ResultSet rows = statement.getResultSet();
      ResultSetMetaData meta = rows.getMetaData();
      StringBuilder line = new StringBuilder();
      for (int i = 1; i <= meta.getColumnCount(); i++) line.append(i > 1 ? "\t" : "").append(meta.getColumnName(i));
      System.out.println(line);
      while (rows.next()) {
        line.setLength(0);
        for (int i = 1; i <= meta.getColumnCount(); i++) line.append(i > 1 ? "\t" : "").append(rows.getString(i));
        System.out.println(line);
      }
    }
  }
}
