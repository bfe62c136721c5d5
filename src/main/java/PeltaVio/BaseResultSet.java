/*
 * Walks the rows of a ScriptResult one at a time and serves typed values from the current row. A
 * 0-based cursor starts before the first row, and next moves it forward until it rests one past
 * the last row. Label getters resolve the name with findColumn and call the index form, which ends
 * in value. value checks the closed flag, the cursor and the column range, records wasNull, and
 * converts through Column.convert unless the stored object was asked for. Byte, short and float
 * getters narrow getLong and getDouble, and dates and times come from getTimestamp. Scrolling,
 * streams, LOBs and every update method throw SQLFeatureNotSupportedException.
 */
package PeltaVio;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * Base of the driver's ResultSet: a forward-only, read-only cursor over the rows of a ScriptResult. The
 * getters convert between the column types the usual JDBC way.
 */
public class BaseResultSet implements ResultSet {
  /**
   * Supplies the row list, the column array and the catalog info; the cursor reads rows by
   * position and value reads columns by position.
   */
  private final ScriptResult source;
  /**
   * Used only to build metadata through its newMetaData factory.
   */
  private final BaseConnection connection;
  /**
   * 0-based position in the row list: -1 before the first row, and the row count once next has
   * passed the last.
   */
  private int row = -1;
  /**
   * Set by close; checkOpen then rejects next, value and getMetaData.
   */
  private boolean closed;
  /**
   * Whether the last value read was null; taken from the stored value before any conversion.
   */
  private boolean wasNull;
  /**
   * Only stored and reported back; it does not change how rows are read.
   */
  private int fetchSize;

  public BaseResultSet(ScriptResult source, BaseConnection connection) throws SQLException {
    // Nothing is read at construction, and the cursor starts before the first row.
    this.source = source;
    this.connection = connection;
  }

  public boolean next() throws SQLException {
    // A closed result fails before the cursor moves.
    checkOpen();
    // Advances only while below the row count, so calls after the end keep returning false: with 2
    // rows the cursor goes -1, 0, 1, 2, and the third call and every later one return false.
    if (row < source.getRows().size()) row++;
    return row < source.getRows().size();
  }

  private void checkOpen() throws SQLException {
    // SQLState HY010 marks a call out of sequence on a closed result.
    if (closed) throw new SQLException("The result set is closed", "HY010");
  }

  /** The value of a 1-based column in the current row, converted to a JDBC type. */
  private Object value(int index, int type) throws SQLException {
    checkOpen();
    // Before the first next, or after next has returned false, there is no current row, and 24000
    // reports the invalid cursor state.
    if (row < 0 || row >= source.getRows().size()) throw new SQLException("The cursor is not on a row", "24000");
    // Column indexes run from 1 to the column count; 0 or anything past the count fails with
    // 07009.
    if (index < 1 || index > source.getColumns().length) throw new SQLException("Column index out of range: " + index, "07009");
    Object value = source.getRows().get(row)[index - 1];
    // Recorded from the stored value, so the primitive getters below, which return 0 or false for
    // null, can still be told apart through wasNull.
    wasNull = value == null;
    // Types.OTHER asks for the stored object as it is; every other type goes through
    // Column.convert.
    return type == Types.OTHER ? value : Column.convert(value, type);
  }

  public int findColumn(String label) throws SQLException {
    // find gives a 0-based position or a negative number for an unknown label; the result is
    // shifted to JDBC's 1-based index, so position 0 becomes column 1.
    int index = source.find(label);
    if (index < 0) throw new SQLException("Unknown column " + label, "42S22");
    return index + 1;
  }

  public boolean wasNull() {
    return wasNull;
  }

  public Object getObject(int index) throws SQLException {
    // Gives the stored object without conversion.
    return value(index, Types.OTHER);
  }

  public String getString(int index) throws SQLException {
    return (String) value(index, Types.VARCHAR);
  }

  public boolean getBoolean(int index) throws SQLException {
    Object value = value(index, Types.BOOLEAN);
    // Null reads as false; wasNull tells it apart from a stored false.
    return value != null && (Boolean) value;
  }

  public int getInt(int index) throws SQLException {
    Object value = value(index, Types.INTEGER);
    // Null reads as 0, as JDBC prescribes for primitive getters; check wasNull to tell it from a
    // stored 0, and the same holds for getLong and getDouble.
    return value == null ? 0 : (Integer) value;
  }

  public long getLong(int index) throws SQLException {
    Object value = value(index, Types.BIGINT);
    return value == null ? 0 : (Long) value;
  }

  public double getDouble(int index) throws SQLException {
    Object value = value(index, Types.DOUBLE);
    return value == null ? 0 : (Double) value;
  }

  public BigDecimal getBigDecimal(int index) throws SQLException {
    // Null stays null here, since BigDecimal is an object type.
    return (BigDecimal) value(index, Types.DECIMAL);
  }

  public Timestamp getTimestamp(int index) throws SQLException {
    // Null stays null; getDate and getTime below derive from this value.
    return (Timestamp) value(index, Types.TIMESTAMP);
  }

  public Date getDate(int index) throws SQLException {
    // Built from the timestamp's milliseconds with no truncation, so a timestamp at 10:30 gives a
    // Date whose getTime still includes 10:30.
    Timestamp value = getTimestamp(index);
    return value == null ? null : new Date(value.getTime());
  }

  public Time getTime(int index) throws SQLException {
    Timestamp value = getTimestamp(index);
    // The time keeps the whole instant too, date part included.
    return value == null ? null : new Time(value.getTime());
  }

  public <T> T getObject(int index, Class<T> type) throws SQLException {
    // The listed classes pick a conversion; any other class, such as Object or Date, gets the
    // stored value, which must already be an instance of it.
    Object value = type == String.class ? getString(index) : type == Boolean.class ? value(index, Types.BOOLEAN)
        : type == Integer.class ? value(index, Types.INTEGER) : type == Long.class ? value(index, Types.BIGINT)
        : type == Double.class ? value(index, Types.DOUBLE) : type == BigDecimal.class ? getBigDecimal(index)
        : type == Timestamp.class ? getTimestamp(index) : getObject(index);
    // A value of the wrong class fails with 22018 instead of a ClassCastException; null passes and
    // is returned as null.
    if (value != null && !type.isInstance(value)) throw new SQLException("Cannot convert to " + type.getName(), "22018");
    return type.cast(value);
  }

  /**
   * Narrowing from long keeps the low bits: 300 as a byte is 44, and 70000 as a short is 4464.
   */
  public byte getByte(int index) throws SQLException { return (byte) getLong(index); }
  public short getShort(int index) throws SQLException { return (short) getLong(index); }
  /**
   * Narrowing a double to float rounds to the nearest float and can overflow to infinity.
   */
  public float getFloat(int index) throws SQLException { return (float) getDouble(index); }
  /**
   * National strings are read as ordinary strings.
   */
  public String getNString(int index) throws SQLException { return getString(index); }
  /**
   * The type map is not used, and the stored object is returned as it is.
   */
  public Object getObject(int index, Map<String, Class<?>> map) throws SQLException { return getObject(index); }
  /**
   * The calendar arguments are not used; values are read as by the plain getters.
   */
  public Date getDate(int index, Calendar calendar) throws SQLException { return getDate(index); }
  public Time getTime(int index, Calendar calendar) throws SQLException { return getTime(index); }
  public Timestamp getTimestamp(int index, Calendar calendar) throws SQLException { return getTimestamp(index); }

  public BigDecimal getBigDecimal(int index, int scale) throws SQLException {
    BigDecimal value = getBigDecimal(index);
    // Rounded half up: 2.345 with scale 2 gives 2.35, while 2.344 gives 2.34.
    return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
  }

  /**
   * Each label getter looks up the label first, so an unknown label fails with 42S22 even when the
   * cursor is off a row.
   */
  public Object getObject(String label) throws SQLException { return getObject(findColumn(label)); }
  public String getString(String label) throws SQLException { return getString(findColumn(label)); }
  public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }
  public byte getByte(String label) throws SQLException { return getByte(findColumn(label)); }
  public short getShort(String label) throws SQLException { return getShort(findColumn(label)); }
  public int getInt(String label) throws SQLException { return getInt(findColumn(label)); }
  public long getLong(String label) throws SQLException { return getLong(findColumn(label)); }
  public float getFloat(String label) throws SQLException { return getFloat(findColumn(label)); }
  public double getDouble(String label) throws SQLException { return getDouble(findColumn(label)); }
  public BigDecimal getBigDecimal(String label) throws SQLException { return getBigDecimal(findColumn(label)); }
  public BigDecimal getBigDecimal(String label, int scale) throws SQLException { return getBigDecimal(findColumn(label), scale); }
  public Date getDate(String label) throws SQLException { return getDate(findColumn(label)); }
  public Date getDate(String label, Calendar calendar) throws SQLException { return getDate(findColumn(label)); }
  public Time getTime(String label) throws SQLException { return getTime(findColumn(label)); }
  public Time getTime(String label, Calendar calendar) throws SQLException { return getTime(findColumn(label)); }
  public Timestamp getTimestamp(String label) throws SQLException { return getTimestamp(findColumn(label)); }
  public Timestamp getTimestamp(String label, Calendar calendar) throws SQLException { return getTimestamp(findColumn(label)); }
  public String getNString(String label) throws SQLException { return getString(findColumn(label)); }
  public <T> T getObject(String label, Class<T> type) throws SQLException { return getObject(findColumn(label), type); }
  public Object getObject(String label, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(label)); }

  public ResultSetMetaData getMetaData() throws SQLException {
    checkOpen();
    // A new metadata object is built on every call from the current columns and catalog info.
    return connection.newMetaData(source.getColumns(), source.getInfo());
  }

  public int getRow() {
    // Row number from 1, or 0 when the cursor is before the first row or after the last.
    return row >= 0 && row < source.getRows().size() ? row + 1 : 0;
  }

  public boolean isBeforeFirst() {
    // An empty result is never before the first row, after the last, first or last, wherever the
    // cursor is.
    return row < 0 && !source.getRows().isEmpty();
  }

  public boolean isAfterLast() {
    // True only once next has returned false on a result that has rows.
    return row >= source.getRows().size() && !source.getRows().isEmpty();
  }

  public boolean isFirst() {
    // True right after the first successful next.
    return row == 0 && !source.getRows().isEmpty();
  }

  public boolean isLast() {
    // With 3 rows this is true when the cursor is at 2, which getRow reports as 3.
    return row == source.getRows().size() - 1 && !source.getRows().isEmpty();
  }

  public void close() {
    // Only sets the flag; calling it again changes nothing.
    closed = true;
  }

  public boolean isClosed() {
    return closed;
  }

  public int getType() {
    // Matches the cursor: next is the only move, and every update method throws.
    return TYPE_FORWARD_ONLY;
  }

  public int getConcurrency() {
    return CONCUR_READ_ONLY;
  }

  public int getHoldability() {
    return CLOSE_CURSORS_AT_COMMIT;
  }

  public int getFetchDirection() {
    // Only forward fetching is reported, and setFetchDirection throws.
    return FETCH_FORWARD;
  }

  public int getFetchSize() {
    return fetchSize;
  }

  public void setFetchSize(int rows) {
    // Any value is accepted, negatives included, and is only read back by getFetchSize.
    fetchSize = rows;
  }

  public Statement getStatement() {
    return null;
  }

  public SQLWarning getWarnings() {
    return null;
  }

  public void clearWarnings() {
  }

  public boolean rowUpdated() {
    // Rows are never changed in place, so these three always report false.
    return false;
  }

  public boolean rowInserted() {
    return false;
  }

  public boolean rowDeleted() {
    return false;
  }

  public <T> T unwrap(Class<T> type) throws SQLException {
    // Unwraps only to a type this result set already is.
    return BaseConnection.unwrap(this, type);
  }

  public boolean isWrapperFor(Class<?> type) {
    return type.isInstance(this);
  }

  /**
   * Any move other than next throws, as a forward-only cursor allows.
   */
  public boolean previous() throws SQLException { throw BaseConnection.unsupported(); }
  public void beforeFirst() throws SQLException { throw BaseConnection.unsupported(); }
  public void afterLast() throws SQLException { throw BaseConnection.unsupported(); }
  public boolean first() throws SQLException { throw BaseConnection.unsupported(); }
  public boolean last() throws SQLException { throw BaseConnection.unsupported(); }
  public boolean absolute(int row) throws SQLException { throw BaseConnection.unsupported(); }
  public boolean relative(int rows) throws SQLException { throw BaseConnection.unsupported(); }
  public void setFetchDirection(int direction) throws SQLException { throw BaseConnection.unsupported(); }
  public String getCursorName() throws SQLException { throw BaseConnection.unsupported(); }
  /**
   * Bytes, streams, readers, LOBs, arrays, references, URLs, row ids and XML cannot be read from
   * this result.
   */
  public byte[] getBytes(int index) throws SQLException { throw BaseConnection.unsupported(); }
  public byte[] getBytes(String label) throws SQLException { throw BaseConnection.unsupported(); }
  public InputStream getAsciiStream(int index) throws SQLException { throw BaseConnection.unsupported(); }
  public InputStream getAsciiStream(String label) throws SQLException { throw BaseConnection.unsupported(); }
  public InputStream getUnicodeStream(int index) throws SQLException { throw BaseConnection.unsupported(); }
  public InputStream getUnicodeStream(String label) throws SQLException { throw BaseConnection.unsupported(); }
  public InputStream getBinaryStream(int index) throws SQLException { throw BaseConnection.unsupported(); }
  public InputStream getBinaryStream(String label) throws SQLException { throw BaseConnection.unsupported(); }
  public Reader getCharacterStream(int index) throws SQLException { throw BaseConnection.unsupported(); }
  public Reader getCharacterStream(String label) throws SQLException { throw BaseConnection.unsupported(); }
  public Reader getNCharacterStream(int index) throws SQLException { throw BaseConnection.unsupported(); }
  public Reader getNCharacterStream(String label) throws SQLException { throw BaseConnection.unsupported(); }
  public Ref getRef(int index) throws SQLException { throw BaseConnection.unsupported(); }
  public Ref getRef(String label) throws SQLException { throw BaseConnection.unsupported(); }
  public Blob getBlob(int index) throws SQLException { throw BaseConnection.unsupported(); }
  public Blob getBlob(String label) throws SQLException { throw BaseConnection.unsupported(); }
  public Clob getClob(int index) throws SQLException { throw BaseConnection.unsupported(); }
  public Clob getClob(String label) throws SQLException { throw BaseConnection.unsupported(); }
  public NClob getNClob(int index) throws SQLException { throw BaseConnection.unsupported(); }
  public NClob getNClob(String label) throws SQLException { throw BaseConnection.unsupported(); }
  public Array getArray(int index) throws SQLException { throw BaseConnection.unsupported(); }
  public Array getArray(String label) throws SQLException { throw BaseConnection.unsupported(); }
  public URL getURL(int index) throws SQLException { throw BaseConnection.unsupported(); }
  public URL getURL(String label) throws SQLException { throw BaseConnection.unsupported(); }
  public RowId getRowId(int index) throws SQLException { throw BaseConnection.unsupported(); }
  public RowId getRowId(String label) throws SQLException { throw BaseConnection.unsupported(); }
  public SQLXML getSQLXML(int index) throws SQLException { throw BaseConnection.unsupported(); }
  public SQLXML getSQLXML(String label) throws SQLException { throw BaseConnection.unsupported(); }
  /**
   * The result is read-only, so every row change and update method throws.
   */
  public void cancelRowUpdates() throws SQLException { throw BaseConnection.unsupported(); }
  public void deleteRow() throws SQLException { throw BaseConnection.unsupported(); }
  public void insertRow() throws SQLException { throw BaseConnection.unsupported(); }
  public void moveToCurrentRow() throws SQLException { throw BaseConnection.unsupported(); }
  public void moveToInsertRow() throws SQLException { throw BaseConnection.unsupported(); }
  public void refreshRow() throws SQLException { throw BaseConnection.unsupported(); }
  public void updateArray(String label, Array value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateArray(int index, Array value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateAsciiStream(String label, InputStream value, int length) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateAsciiStream(String label, InputStream value, long length) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateAsciiStream(String label, InputStream value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateAsciiStream(int index, InputStream value, int length) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateAsciiStream(int index, InputStream value, long length) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateAsciiStream(int index, InputStream value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateBigDecimal(String label, BigDecimal value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateBigDecimal(int index, BigDecimal value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateBinaryStream(String label, InputStream value, int length) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateBinaryStream(String label, InputStream value, long length) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateBinaryStream(String label, InputStream value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateBinaryStream(int index, InputStream value, int length) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateBinaryStream(int index, InputStream value, long length) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateBinaryStream(int index, InputStream value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateBlob(String label, InputStream value, long length) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateBlob(String label, InputStream value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateBlob(String label, Blob value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateBlob(int index, InputStream value, long length) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateBlob(int index, InputStream value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateBlob(int index, Blob value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateBoolean(String label, boolean value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateBoolean(int index, boolean value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateByte(String label, byte value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateByte(int index, byte value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateBytes(String label, byte[] value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateBytes(int index, byte[] value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateCharacterStream(String label, Reader value, int length) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateCharacterStream(String label, Reader value, long length) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateCharacterStream(String label, Reader value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateCharacterStream(int index, Reader value, int length) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateCharacterStream(int index, Reader value, long length) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateCharacterStream(int index, Reader value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateClob(String label, Reader value, long length) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateClob(String label, Reader value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateClob(String label, Clob value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateClob(int index, Reader value, long length) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateClob(int index, Reader value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateClob(int index, Clob value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateDate(String label, Date value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateDate(int index, Date value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateDouble(String label, double value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateDouble(int index, double value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateFloat(String label, float value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateFloat(int index, float value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateInt(String label, int value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateInt(int index, int value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateLong(String label, long value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateLong(int index, long value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateNCharacterStream(String label, Reader value, long length) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateNCharacterStream(String label, Reader value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateNCharacterStream(int index, Reader value, long length) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateNCharacterStream(int index, Reader value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateNClob(String label, Reader value, long length) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateNClob(String label, Reader value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateNClob(String label, NClob value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateNClob(int index, Reader value, long length) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateNClob(int index, Reader value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateNClob(int index, NClob value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateNString(String label, String value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateNString(int index, String value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateNull(String label) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateNull(int index) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateObject(String label, Object value, int length) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateObject(String label, Object value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateObject(int index, Object value, int length) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateObject(int index, Object value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateRef(String label, Ref value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateRef(int index, Ref value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateRow() throws SQLException { throw BaseConnection.unsupported(); }
  public void updateRowId(String label, RowId value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateRowId(int index, RowId value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateSQLXML(String label, SQLXML value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateSQLXML(int index, SQLXML value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateShort(String label, short value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateShort(int index, short value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateString(String label, String value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateString(int index, String value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateTime(String label, Time value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateTime(int index, Time value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateTimestamp(String label, Timestamp value) throws SQLException { throw BaseConnection.unsupported(); }
  public void updateTimestamp(int index, Timestamp value) throws SQLException { throw BaseConnection.unsupported(); }
}
