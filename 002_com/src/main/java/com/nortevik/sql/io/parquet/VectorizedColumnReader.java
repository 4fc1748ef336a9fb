/*
 * Reads one Parquet leaf column chunk into Spark writable vectors. getReader builds a reader for
 * the current column of the schema walk, or returns null when the file lacks it, and the
 * constructor loads the chunk's dictionary page. Each readBatch call walks level entries from the
 * current page, calling readPage when the page runs out; readPage decodes all repetition and
 * definition levels of a page up front and prepares dataColumn for its values. putValue then takes
 * one value from dataColumn per fully defined entry, so levels and values stay in step. close
 * frees a native dictionary.
 */
package com.nortevik.sql.io.parquet;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.apache.parquet.CorruptDeltaByteArrays;
import org.apache.parquet.VersionParser;
import org.apache.parquet.bytes.ByteBufferInputStream;
import org.apache.parquet.bytes.BytesInput;
import org.apache.parquet.bytes.BytesUtils;
import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.Dictionary;
import org.apache.parquet.column.Encoding;
import org.apache.parquet.column.ValuesType;
import org.apache.parquet.column.page.DataPage;
import org.apache.parquet.column.page.DataPageV1;
import org.apache.parquet.column.page.DataPageV2;
import org.apache.parquet.column.page.DictionaryPage;
import org.apache.parquet.column.page.PageReader;
import org.apache.parquet.column.values.RequiresPreviousReader;
import org.apache.parquet.column.values.ValuesReader;
import org.apache.parquet.column.values.rle.RunLengthBitPackingHybridDecoder;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.LogicalTypeAnnotation.DateLogicalTypeAnnotation;
import org.apache.parquet.schema.LogicalTypeAnnotation.IntLogicalTypeAnnotation;
import org.apache.parquet.schema.LogicalTypeAnnotation.TimestampLogicalTypeAnnotation;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;
import org.apache.spark.sql.catalyst.util.RebaseDateTime;
import org.apache.spark.sql.execution.datasources.DataSourceUtils;
import org.apache.spark.sql.execution.datasources.SchemaColumnConvertNotSupportedException;
import org.apache.spark.sql.execution.datasources.parquet.NativeDictionary;
import org.apache.spark.sql.execution.datasources.parquet.ParquetRowConverter;
import org.apache.spark.sql.execution.vectorized.WritableColumnVector;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.DecimalType;

/**
 * Reads one leaf column of a row group in Java, page by page: the counterpart of
 * NativeColumnReader when the native reader is off. Each batch reads the level entries of the
 * requested number of top-level rows, keeps them for the enclosing nested readers, and writes one
 * vector slot per entry defined at least to minDefLevel: the value when the entry is defined to
 * the column's maximum level, null otherwise.
 */
public class VectorizedColumnReader extends VectorizedFieldReader {
  private final ColumnDescriptor descriptor;
  private final LogicalTypeAnnotation logicalTypeAnnotation;
  private final PageReader pageReader;
  private final Dictionary dictionary;
  private final int maxDefLevel;
  private final int maxRepLevel;
  /**
   * Entries whose definition level is below this get no vector slot; entries at or above it but
   * below maxDefLevel get a null slot.
   */
  private final int minDefLevel;
  /**
   * The rebase modes are compared with "CORRECTED" and "EXCEPTION"; any other value rebases from
   * the Julian calendar.
   */
  private final String datetimeRebaseMode;
  private final String datetimeRebaseTz;
  private final String int96RebaseMode;
  private final String int96RebaseTz;
  /**
   * Used with CorruptDeltaByteArrays to decide whether a page's values reader must continue from
   * the previous page's reader.
   */
  private final VersionParser.ParsedVersion writerVersion;

  // Levels of the current page, decoded whole when the page is read.
  private int[] pageRepLevels = new int[0];
  private int[] pageDefLevels = new int[0];
  /**
   * Counts level entries of the page, not stored values; the page arrays may be longer, so only
   * the first pageValueCount entries are valid.
   */
  private int pageValueCount = 0;
  private int pagePos = 0;
  /**
   * Advances only when putValue reads a value, that is, once per entry at maxDefLevel.
   */
  private ValuesReader dataColumn;
  /**
   * Used by putValue for INT64 millisecond timestamps and for INT96 values.
   */
  private boolean isCurrentPageDictionaryEncoded;

  // Levels of the current batch, for the nested readers.
  private int[] batchRepLevels = new int[0];
  private int[] batchDefLevels = new int[0];
  /**
   * Only the first batchLevelsCount entries of the batch arrays belong to the current batch; the
   * arrays are reused and grown across batches.
   */
  private int batchLevelsCount = 0;

  /**
   * Reads the batch fields on every call, so it sees the arrays that the latest readBatch filled,
   * including those replaced when they grew.
   */
  private final VectorizedLevelsReader levelsReader = new VectorizedLevelsReader() {
    public int maxDefinition() { return maxDefLevel; }
    public int maxRepetition() { return maxRepLevel; }
    public int getDefinition(int idx) { return batchDefLevels[idx]; }
    public int getRepetition(int idx) { return batchRepLevels[idx]; }
    public int size() { return batchLevelsCount; }
  };

  /**
   * Returns null when the column is missing from the file; the caller must treat that as a column
   * with no reader.
   */
  public static VectorizedColumnReader getReader(
      Type type,
      DatabricksVectorizedParquetRecordReader.Columns columns,
      int maxDefLevel,
      int maxRepLevel,
      int minDefLevel,
      String datetimeRebaseMode,
      String datetimeRebaseTz,
      String int96RebaseMode,
      String int96RebaseTz,
      boolean nativeDictionary,
      VersionParser.ParsedVersion writerVersion) throws IOException {
    VectorizedColumnReader reader = null;
    if (!columns.isCurrentColumnMissing()) {
      reader = new VectorizedColumnReader(type.getLogicalTypeAnnotation(),
          columns.getCurrentColumnDescriptor(), columns.getCurrentColumnPageReader(), minDefLevel,
          datetimeRebaseMode, datetimeRebaseTz, int96RebaseMode, int96RebaseTz, nativeDictionary,
          writerVersion);
    }
    // Advanced even for a missing column, so the next call gets the next leaf of the schema.
    columns.next();
    return reader;
  }

  private VectorizedColumnReader(
      LogicalTypeAnnotation logicalTypeAnnotation,
      ColumnDescriptor descriptor,
      PageReader pageReader,
      int minDefLevel,
      String datetimeRebaseMode,
      String datetimeRebaseTz,
      String int96RebaseMode,
      String int96RebaseTz,
      boolean nativeDictionary,
      VersionParser.ParsedVersion writerVersion) throws IOException {
    this.logicalTypeAnnotation = logicalTypeAnnotation;
    this.descriptor = descriptor;
    this.pageReader = pageReader;
    this.maxDefLevel = descriptor.getMaxDefinitionLevel();
    this.maxRepLevel = descriptor.getMaxRepetitionLevel();
    this.minDefLevel = minDefLevel;
    this.datetimeRebaseMode = datetimeRebaseMode;
    this.datetimeRebaseTz = datetimeRebaseTz;
    this.int96RebaseMode = int96RebaseMode;
    this.int96RebaseTz = int96RebaseTz;
    this.writerVersion = writerVersion;

    // The dictionary page is read before any data page, so dictionary is set when initDataReader
    // needs it.
    DictionaryPage page = pageReader.readDictionaryPage();
    if (page != null) {
      try {
        this.dictionary =
            createDictionary(nativeDictionary, descriptor, logicalTypeAnnotation, page);
      } catch (IOException e) {
        throw new IOException("could not decode the dictionary for " + descriptor, e);
      }
    } else {
      this.dictionary = null;
    }
    // A chunk with no values is rejected; close runs first so a native dictionary created above is
    // freed.
    if (pageReader.getTotalValueCount() == 0) {
      close();
      throw new IOException("totalValueCount == 0");
    }
  }

  @Override
  public VectorizedLevelsReader getDefinitionAndRepetitionReader() {
    return levelsReader;
  }

  /**
   * Reads the level entries of total top-level rows (fewer at the end of the column chunk) and
   * returns the number of vector slots written.
   */
  @Override
  public int readBatch(int total, WritableColumnVector column) throws IOException {
    DataType dataType = column.dataType();
    // The Parquet-to-Spark type pairing is checked on each batch, before any page is read, so an
    // unsupported pairing fails without consuming levels.
    if (NativeColumnReader.Conversion.get(dataType,
          descriptor.getPrimitiveType().getPrimitiveTypeName(), logicalTypeAnnotation)
        == NativeColumnReader.Conversion.INVALID) {
      throw new SchemaColumnConvertNotSupportedException(Arrays.toString(descriptor.getPath()),
          descriptor.getPrimitiveType().getPrimitiveTypeName().toString(), dataType.toString());
    }
    // Slots restart at 0, so each batch writes the vector from its first position.
    batchLevelsCount = 0;
    int rows = 0;
    int slots = 0;
    // readPage is called only once the current page is used up; when it returns false the chunk
    // has ended and the batch holds fewer rows.
    while (pagePos < pageValueCount || readPage()) {
      int rep = pageRepLevels[pagePos];
      // An entry at repetition level 0 starts a row, so the batch ends before row total + 1.
      if (rep == 0) {
        // The entry that would start row total + 1 is left unread, since pagePos has not moved, so
        // the next batch starts with it. With total 2 and repetition levels 0, 1, 0, 0, entries 0
        // and 1 form row 1, entry 2 row 2, and entry 3 breaks the loop.
        if (rows == total) break;
        rows++;
      }
      int def = pageDefLevels[pagePos++];
      // Both batch arrays grow together, doubling from at least 16: 0 to 16, then 32, and so on.
      if (batchLevelsCount == batchDefLevels.length) {
        int capacity = Math.max(16, batchLevelsCount * 2);
        batchDefLevels = Arrays.copyOf(batchDefLevels, capacity);
        batchRepLevels = Arrays.copyOf(batchRepLevels, capacity);
      }
      batchDefLevels[batchLevelsCount] = def;
      batchRepLevels[batchLevelsCount++] = rep;
      // With maxDefLevel 2 and minDefLevel 1, definition 0 writes nothing, 1 writes a null and 2
      // writes a value.
      if (def >= minDefLevel) {
        // Capacity grows one slot at a time ahead of the write.
        column.reserve(slots + 1);
        if (def == maxDefLevel) {
          // Only entries at maxDefLevel carry a stored value, so this is the only place dataColumn
          // is read.
          putValue(column, slots);
        } else {
          column.putNull(slots);
        }
        slots++;
      }
    }
    return slots;
  }

  /** Moves to the next data page; false at the end of the column chunk. */
  private boolean readPage() throws IOException {
    DataPage page = pageReader.readPage();
    if (page == null) {
      return false;
    }
    int valueCount = page.getValueCount();
    // The page arrays are replaced only when too small; larger ones are reused, with stale entries
    // past valueCount.
    if (pageDefLevels.length < valueCount) {
      pageDefLevels = new int[valueCount];
      pageRepLevels = new int[valueCount];
    }
    if (page instanceof DataPageV1) {
      DataPageV1 pageV1 = (DataPageV1) page;
      // In a V1 page the repetition levels, definition levels and values share one stream and are
      // read from it in that order, so the three initFromPage calls must keep this order.
      ByteBufferInputStream in = pageV1.getBytes().toInputStream();
      ValuesReader rlReader =
          pageV1.getRlEncoding().getValuesReader(descriptor, ValuesType.REPETITION_LEVEL);
      ValuesReader dlReader =
          pageV1.getDlEncoding().getValuesReader(descriptor, ValuesType.DEFINITION_LEVEL);
      rlReader.initFromPage(valueCount, in);
      dlReader.initFromPage(valueCount, in);
      for (int i = 0; i < valueCount; i++) {
        pageRepLevels[i] = rlReader.readInteger();
        pageDefLevels[i] = dlReader.readInteger();
      }
      initDataReader(pageV1.getValueEncoding(), valueCount, in);
    } else {
      // A V2 page gives levels and data as separate byte inputs, so the order of decoding does not
      // matter.
      DataPageV2 pageV2 = (DataPageV2) page;
      decodeLevels(maxRepLevel, pageV2.getRepetitionLevels(), valueCount, pageRepLevels);
      decodeLevels(maxDefLevel, pageV2.getDefinitionLevels(), valueCount, pageDefLevels);
      initDataReader(pageV2.getDataEncoding(), valueCount, pageV2.getData().toInputStream());
    }
    pageValueCount = valueCount;
    pagePos = 0;
    return true;
  }

  /** V2 pages keep their levels RLE/bit-packed without a length prefix. */
  private static void decodeLevels(int maxLevel, BytesInput bytes, int count, int[] levels)
      throws IOException {
    // A maximum level of 0 means no levels are stored; zero repetition makes every entry start a
    // row, and zero definition makes every entry a value.
    if (maxLevel == 0) {
      Arrays.fill(levels, 0, count, 0);
      return;
    }
    // The bit width comes from the maximum level: a maximum of 3 needs 2 bits.
    RunLengthBitPackingHybridDecoder decoder = new RunLengthBitPackingHybridDecoder(
        BytesUtils.getWidthFromMaxInt(maxLevel), bytes.toInputStream());
    for (int i = 0; i < count; i++) {
      levels[i] = decoder.readInt();
    }
  }

  private void initDataReader(Encoding encoding, int valueCount, ByteBufferInputStream in)
      throws IOException {
    // Kept so a delta byte array reader can continue from the previous page's reader.
    ValuesReader previousReader = this.dataColumn;
    if (encoding.usesDictionary()) {
      // A dictionary-encoded page in a chunk without a dictionary page cannot be decoded.
      if (dictionary == null) {
        throw new IOException("could not read page in col " + descriptor
            + " as the dictionary was missing for encoding " + encoding);
      }
      this.dataColumn =
          encoding.getDictionaryBasedValuesReader(descriptor, ValuesType.VALUES, dictionary);
      this.isCurrentPageDictionaryEncoded = true;
    } else {
      this.dataColumn = encoding.getValuesReader(descriptor, ValuesType.VALUES);
      this.isCurrentPageDictionaryEncoded = false;
    }
    // Files of writers with the delta byte array fault need each page to continue the last one.
    if (CorruptDeltaByteArrays.requiresSequentialReads(writerVersion, encoding)
        && previousReader instanceof RequiresPreviousReader) {
      ((RequiresPreviousReader) dataColumn).setPreviousReader(previousReader);
    }
    // Takes the rest of the page's stream as the values section.
    dataColumn.initFromPage(valueCount, in);
  }

  /** Reads the next value of the page into slot idx, converted to the vector's type. */
  private void putValue(WritableColumnVector column, int idx) {
    DataType dataType = column.dataType();
    // Chooses by Parquet physical type first, then by the Spark type of the vector.
    switch (descriptor.getPrimitiveType().getPrimitiveTypeName()) {
      case BOOLEAN:
        column.putBoolean(idx, dataColumn.readBoolean());
        break;
      case INT32: {
        int v = dataColumn.readInteger();
        if (dataType == DataTypes.LongType) {
          // The 32 bits are read as unsigned: a stored -1 becomes 4294967295.
          column.putLong(idx, Integer.toUnsignedLong(v));
        } else if (dataType == DataTypes.ShortType) {
          // Narrowing casts keep only the low bits of the stored int.
          column.putShort(idx, (short) v);
        } else if (dataType == DataTypes.ByteType) {
          column.putByte(idx, (byte) v);
        } else if (dataType == DataTypes.DateType && !"CORRECTED".equals(datetimeRebaseMode)) {
          column.putInt(idx, rebaseDays(v, "EXCEPTION".equals(datetimeRebaseMode)));
        } else {
          column.putInt(idx, v);
        }
        break;
      }
      case INT64: {
        long v = dataColumn.readLong();
        // Only millisecond and microsecond annotations are converted and rebased; other INT64
        // timestamps are stored as read.
        if (dataType == DataTypes.TimestampType || dataType == DataTypes.TimestampNTZType) {
          boolean millis = isTimestampTypeMatched(
              logicalTypeAnnotation, LogicalTypeAnnotation.TimeUnit.MILLIS);
          if (millis || isTimestampTypeMatched(
              logicalTypeAnnotation, LogicalTypeAnnotation.TimeUnit.MICROS)) {
            validateTimestampType(logicalTypeAnnotation, dataType);
            if (millis) {
              // Milliseconds are turned into microseconds before the rebase, which works on
              // microseconds.
              v = microsFromMillisDependingOnDictionaryType(
                  isCurrentPageDictionaryEncoded ? dictionary : null, v);
            }
            if (!"CORRECTED".equals(datetimeRebaseMode)) {
              v = rebaseMicros(v, "EXCEPTION".equals(datetimeRebaseMode), datetimeRebaseTz);
            }
          }
          column.putLong(idx, v);
        } else if (dataType != DataTypes.LongType && isUnsignedIntTypeMatched(
            logicalTypeAnnotation, 64)) {
          // An unsigned 64-bit value read as a non-long type is stored as the big-endian
          // two's-complement bytes of its unsigned value: a stored -1 becomes
          // 18446744073709551615, nine bytes with a leading zero byte.
          column.putByteArray(idx, new BigInteger(Long.toUnsignedString(v)).toByteArray());
        } else {
          column.putLong(idx, v);
        }
        break;
      }
      case FLOAT:
        column.putFloat(idx, dataColumn.readFloat());
        break;
      case DOUBLE:
        column.putDouble(idx, dataColumn.readDouble());
        break;
      case INT96: {
        // A NativeDictionary yields INT96 values as microseconds already.
        long v = isCurrentPageDictionaryEncoded && dictionary instanceof NativeDictionary
            ? dataColumn.readLong()
            : ParquetRowConverter.binaryToSQLTimestamp(dataColumn.readBytes());
        // INT96 has its own rebase mode and time zone, separate from those of dates and INT64
        // timestamps.
        if (!"CORRECTED".equals(int96RebaseMode)) {
          v = rebaseInt96(v, "EXCEPTION".equals(int96RebaseMode), int96RebaseTz);
        }
        column.putLong(idx, v);
        break;
      }
      default: {
        // BINARY and FIXED_LEN_BYTE_ARRAY
        Binary v = dataColumn.readBytes();
        // Small and medium decimals keep their unscaled value as an int or a long; larger
        // decimals, strings and binaries keep the raw bytes.
        if (DecimalType.is32BitDecimalType(dataType)) {
          column.putInt(idx, (int) ParquetRowConverter.binaryToUnscaledLong(v));
        } else if (DecimalType.is64BitDecimalType(dataType)) {
          column.putLong(idx, ParquetRowConverter.binaryToUnscaledLong(v));
        } else {
          column.putByteArray(idx, v.getBytes());
        }
      }
    }
  }

  @Override
  public void close() {
    // Only a NativeDictionary holds anything to free; Parquet's own dictionary needs no closing.
    if (dictionary instanceof NativeDictionary) {
      ((NativeDictionary) dictionary).close();
    }
  }

  /**
   * The dictionary of a column chunk: an off-heap NativeDictionary when nativeDictionary is set,
   * Parquet's own dictionary otherwise.
   */
  static Dictionary createDictionary(
      boolean nativeDictionary,
      ColumnDescriptor descriptor,
      LogicalTypeAnnotation logicalTypeAnnotation,
      DictionaryPage page) throws IOException {
    if (nativeDictionary) {
      return NativeDictionary.create(descriptor, logicalTypeAnnotation, page);
    }
    return page.getEncoding().initDictionary(descriptor, page);
  }

  /**
   * Whether a batch may be left as dictionary ids and decoded lazily: values that need no rebase
   * or unit conversion after decoding.
   */
  static boolean supportsLazyDictionaryDecoding(
      PrimitiveType.PrimitiveTypeName typeName,
      LogicalTypeAnnotation logicalTypeAnnotation,
      String datetimeRebaseMode) {
    // Mirrors putValue: a type qualifies only where putValue stores the decoded value unchanged.
    // INT32 dates qualify only in CORRECTED mode, INT64 microsecond timestamps likewise, INT64
    // millisecond timestamps never, and BOOLEAN, INT96 and FIXED_LEN_BYTE_ARRAY never.
    switch (typeName) {
      case INT32:
        return !(logicalTypeAnnotation instanceof DateLogicalTypeAnnotation)
            || "CORRECTED".equals(datetimeRebaseMode);
      case INT64:
        if (isTimestampTypeMatched(logicalTypeAnnotation, LogicalTypeAnnotation.TimeUnit.MICROS)) {
          return "CORRECTED".equals(datetimeRebaseMode);
        }
        return !isTimestampTypeMatched(
            logicalTypeAnnotation, LogicalTypeAnnotation.TimeUnit.MILLIS);
      case FLOAT:
      case DOUBLE:
      case BINARY:
        return true;
      default:
        return false;
    }
  }

  public static boolean isTimestampTypeMatched(
      LogicalTypeAnnotation logicalTypeAnnotation, LogicalTypeAnnotation.TimeUnit unit) {
    // A null or non-timestamp annotation gives false, as instanceof is false for null.
    return logicalTypeAnnotation instanceof TimestampLogicalTypeAnnotation
        && ((TimestampLogicalTypeAnnotation) logicalTypeAnnotation).getUnit() == unit;
  }

  public static boolean isUnsignedIntTypeMatched(
      LogicalTypeAnnotation logicalTypeAnnotation, int bitWidth) {
    // Matches only unsigned integer annotations of exactly bitWidth bits; signed ones and other
    // widths give false.
    return logicalTypeAnnotation instanceof IntLogicalTypeAnnotation
        && !((IntLogicalTypeAnnotation) logicalTypeAnnotation).isSigned()
        && ((IntLogicalTypeAnnotation) logicalTypeAnnotation).getBitWidth() == bitWidth;
  }

  /**
   * A timestamp adjusted to UTC cannot be read as a timestamp without time zone: its values would
   * be taken for local times.
   */
  static void validateTimestampType(
      LogicalTypeAnnotation logicalTypeAnnotation, DataType sparkType) {
    // Callers first confirm a timestamp annotation with isTimestampTypeMatched, as putValue does.
    assert(logicalTypeAnnotation instanceof TimestampLogicalTypeAnnotation);
    if (((TimestampLogicalTypeAnnotation) logicalTypeAnnotation).isAdjustedToUTC()
        && sparkType == DataTypes.TimestampNTZType) {
      convertErrorForTimestampNTZ("int64 time(" + logicalTypeAnnotation + ")");
    }
  }

  /**
   * Always throws, so callers never continue past it.
   */
  static void convertErrorForTimestampNTZ(String parquetType) {
    throw new RuntimeException("Unable to create Parquet converter for data type "
        + DataTypes.TimestampNTZType.json() + " whose Parquet type is " + parquetType);
  }

  /**
   * Days written by the hybrid Julian calendar, in the proleptic Gregorian calendar. With
   * failIfRebase, days before the calendar switch fail instead.
   */
  static int rebaseDays(int julianDays, boolean failIfRebase) {
    // In EXCEPTION mode, days from the switch on are returned unchanged and earlier ones throw.
    if (failIfRebase) {
      if (julianDays < RebaseDateTime.lastSwitchJulianDay()) {
        throw DataSourceUtils.newRebaseExceptionInRead("Parquet");
      }
      return julianDays;
    }
    return RebaseDateTime.rebaseJulianToGregorianDays(julianDays);
  }

  static long rebaseMicros(long julianMicros, boolean failIfRebase, String timeZone) {
    if (failIfRebase) {
      if (julianMicros < RebaseDateTime.lastSwitchJulianTs()) {
        throw DataSourceUtils.newRebaseExceptionInRead("Parquet");
      }
      return julianMicros;
    }
    return RebaseDateTime.rebaseJulianToGregorianMicros(timeZone, julianMicros);
  }

  /**
   * INT96 values follow the same rule as INT64 microseconds, given their own mode and time zone.
   */
  static long rebaseInt96(long julianMicros, boolean failIfRebase, String timeZone) {
    return rebaseMicros(julianMicros, failIfRebase, timeZone);
  }
}
