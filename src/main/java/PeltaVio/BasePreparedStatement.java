/*
 * Collects positional parameters for one fixed SQL text and hands both to the execution methods
 * inherited from BaseStatement. Each supported setter stores its value, at most widened to a wider
 * boxed type, in a list where slot index-1 holds parameter index. executeQuery, executeUpdate and
 * execute all pass that same list along with the SQL, so values stay in place across executions
 * until clearParameters. Setters for readers, LOBs, arrays, byte arrays and similar types throw
 * instead of storing.
 */
package PeltaVio;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Base of the driver's PreparedStatement: a statement whose SQL has ? parameters, set by their
 * 1-based index. An InputStream or OutputStream given as a parameter is kept as it is, for the
 * procedures that read or write one.
 */
public class BasePreparedStatement extends BaseStatement implements PreparedStatement {
  /**
   * Fixed at construction; every execute method runs this same text.
   */
  private final String sql;
  /**
   * Slot i holds parameter i+1, and slots never set hold UNSET.
   */
  private final List<Object> parameters = new ArrayList<Object>();

  public BasePreparedStatement(String sql, BaseConnection connection, int type, int concurrency, int holdability, int fetchSize) throws SQLException {
    super(connection, type, concurrency, holdability, fetchSize);
    this.sql = sql;
  }

  private void set(int index, Object value) throws SQLException {
    // The inherited checkOpen runs before the list is touched.
    checkOpen();
    // Indexes start at 1, and 0 or a negative index fails with 07009; no upper limit is checked
    // here.
    if (index < 1) throw new SQLException("Parameter index out of range: " + index, "07009");
    while (parameters.size() < index) parameters.add(UNSET);
    parameters.set(index - 1, value);
  }

  public ResultSet executeQuery() throws SQLException {
    // Passes the parameter list itself, so every execution sees the values set so far.
    return query(sql, parameters);
  }

  public int executeUpdate() throws SQLException {
    return update(sql, parameters);
  }

  public boolean execute() throws SQLException {
    return run(sql, parameters);
  }

  public void clearParameters() {
    // Empties the list, so every index reads as unset again; it does not call checkOpen.
    parameters.clear();
  }

  /**
   * The SQL type and type name are not used, and a plain null is stored.
   */
  public void setNull(int index, int sqlType) throws SQLException { set(index, null); }
  public void setNull(int index, int sqlType, String typeName) throws SQLException { set(index, null); }
  public void setBoolean(int index, boolean value) throws SQLException { set(index, value); }
  /**
   * Bytes and shorts are stored as Integer, so a byte -1 arrives as Integer -1.
   */
  public void setByte(int index, byte value) throws SQLException { set(index, (int) value); }
  public void setShort(int index, short value) throws SQLException { set(index, (int) value); }
  public void setInt(int index, int value) throws SQLException { set(index, value); }
  public void setLong(int index, long value) throws SQLException { set(index, value); }
  /**
   * Floats are stored as Double, widened exactly: 0.1f becomes 0.10000000149011612, not 0.1.
   */
  public void setFloat(int index, float value) throws SQLException { set(index, (double) value); }
  public void setDouble(int index, double value) throws SQLException { set(index, value); }
  public void setBigDecimal(int index, BigDecimal value) throws SQLException { set(index, value); }
  public void setString(int index, String value) throws SQLException { set(index, value); }
  public void setNString(int index, String value) throws SQLException { set(index, value); }
  public void setDate(int index, Date value) throws SQLException { set(index, value); }
  /**
   * Calendar arguments are not used, and the value is stored as passed.
   */
  public void setDate(int index, Date value, Calendar calendar) throws SQLException { set(index, value); }
  public void setTime(int index, Time value) throws SQLException { set(index, value); }
  public void setTime(int index, Time value, Calendar calendar) throws SQLException { set(index, value); }
  public void setTimestamp(int index, Timestamp value) throws SQLException { set(index, value); }
  public void setTimestamp(int index, Timestamp value, Calendar calendar) throws SQLException { set(index, value); }
  public void setObject(int index, Object value) throws SQLException { set(index, value); }
  /**
   * The target SQL type and the scale are not used.
   */
  public void setObject(int index, Object value, int sqlType) throws SQLException { set(index, value); }
  public void setObject(int index, Object value, int sqlType, int scale) throws SQLException { set(index, value); }
  /**
   * The stream object itself is stored; the length is not used and nothing is read here.
   */
  public void setBinaryStream(int index, InputStream value) throws SQLException { set(index, value); }
  public void setBinaryStream(int index, InputStream value, int length) throws SQLException { set(index, value); }
  public void setBinaryStream(int index, InputStream value, long length) throws SQLException { set(index, value); }

  public ResultSetMetaData getMetaData() {
    // No result metadata is given before execution; callers get null.
    return null;
  }

  /**
   * These setters and addBatch throw SQLFeatureNotSupportedException, so batches and reader, LOB,
   * array, byte-array, URL and XML parameters cannot be used.
   */
  public ParameterMetaData getParameterMetaData() throws SQLException { throw BaseConnection.unsupported(); }
  public void addBatch() throws SQLException { throw BaseConnection.unsupported(); }
  public void setAsciiStream(int index, InputStream value) throws SQLException { throw BaseConnection.unsupported(); }
  public void setAsciiStream(int index, InputStream value, int length) throws SQLException { throw BaseConnection.unsupported(); }
  public void setAsciiStream(int index, InputStream value, long length) throws SQLException { throw BaseConnection.unsupported(); }
  public void setUnicodeStream(int index, InputStream value, int length) throws SQLException { throw BaseConnection.unsupported(); }
  public void setCharacterStream(int index, Reader value) throws SQLException { throw BaseConnection.unsupported(); }
  public void setCharacterStream(int index, Reader value, int length) throws SQLException { throw BaseConnection.unsupported(); }
  public void setCharacterStream(int index, Reader value, long length) throws SQLException { throw BaseConnection.unsupported(); }
  public void setNCharacterStream(int index, Reader value) throws SQLException { throw BaseConnection.unsupported(); }
  public void setNCharacterStream(int index, Reader value, long length) throws SQLException { throw BaseConnection.unsupported(); }
  public void setBlob(int index, Blob value) throws SQLException { throw BaseConnection.unsupported(); }
  public void setBlob(int index, InputStream value) throws SQLException { throw BaseConnection.unsupported(); }
  public void setBlob(int index, InputStream value, long length) throws SQLException { throw BaseConnection.unsupported(); }
  public void setClob(int index, Clob value) throws SQLException { throw BaseConnection.unsupported(); }
  public void setClob(int index, Reader value) throws SQLException { throw BaseConnection.unsupported(); }
  public void setClob(int index, Reader value, long length) throws SQLException { throw BaseConnection.unsupported(); }
  public void setNClob(int index, NClob value) throws SQLException { throw BaseConnection.unsupported(); }
  public void setNClob(int index, Reader value) throws SQLException { throw BaseConnection.unsupported(); }
  public void setNClob(int index, Reader value, long length) throws SQLException { throw BaseConnection.unsupported(); }
  public void setArray(int index, Array value) throws SQLException { throw BaseConnection.unsupported(); }
  public void setRef(int index, Ref value) throws SQLException { throw BaseConnection.unsupported(); }
  public void setRowId(int index, RowId value) throws SQLException { throw BaseConnection.unsupported(); }
  public void setSQLXML(int index, SQLXML value) throws SQLException { throw BaseConnection.unsupported(); }
  public void setBytes(int index, byte[] value) throws SQLException { throw BaseConnection.unsupported(); }
  public void setURL(int index, URL value) throws SQLException { throw BaseConnection.unsupported(); }
}
