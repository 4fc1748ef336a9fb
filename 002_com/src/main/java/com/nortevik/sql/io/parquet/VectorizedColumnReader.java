package com.nortevik.sql.io.parquet;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.apache.parquet.VersionParser;
import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.Dictionary;
import org.apache.parquet.column.impl.ColumnReaderImpl;
import org.apache.parquet.column.page.DictionaryPage;
import org.apache.parquet.column.page.PageReader;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.PrimitiveConverter;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;
import org.apache.spark.sql.catalyst.util.DateTimeUtils;
import org.apache.spark.sql.catalyst.util.RebaseDateTime;
import org.apache.spark.sql.execution.datasources.DataSourceUtils;
import org.apache.spark.sql.execution.datasources.SchemaColumnConvertNotSupportedException;
import org.apache.spark.sql.execution.datasources.parquet.NativeDictionary;
import org.apache.spark.sql.execution.datasources.parquet.ParquetRowConverter;
import org.apache.spark.sql.execution.vectorized.WritableColumnVector;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;

/**
 * The Java reader of one leaf column of a column chunk: the counterpart of NativeColumnReader,
 * used when the native reader is off. It walks the chunk's values with their definition and
 * repetition levels, and decodes each value into the Spark vector with the same conversions as
 * the native reader (see NativeColumnReader.Conversion).
 *
 * Each readBatch reads `total` rows: for a nested column, all level entries up to the start of
 * the row after them. Every entry whose definition level is at least minDefLevel takes one slot of
 * the vector, null unless the value is defined.
 */
public class VectorizedColumnReader extends VectorizedFieldReader {
  private final ColumnDescriptor descriptor;
  private final LogicalTypeAnnotation logicalTypeAnnotation;
  private final ColumnReaderImpl columnReader;
  private final long totalValueCount;
  private final int maxDefLevel;
  private final int minDefLevel;
  private final String datetimeRebaseMode;
  private final String datetimeRebaseTz;
  private final String int96RebaseMode;
  private final String int96RebaseTz;
  private long valuesRead = 0;

  private boolean savingLevels = false;
  private int[] definitionLevels = new int[0];
  private int[] repetitionLevels = new int[0];
  private int levelsLength = 0;

  /**
   * Returns null when the column is absent from the file, but always advances the column cursor,
   * so calls must follow the column order.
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
      boolean nativeDictionaryEnabled,
      VersionParser.ParsedVersion writerVersion) throws IOException {
    VectorizedColumnReader reader = null;
    if (!columns.isCurrentColumnMissing()) {
      reader = new VectorizedColumnReader(
          type.getLogicalTypeAnnotation(),
          columns.getCurrentColumnDescriptor(),
          columns.getCurrentColumnPageReader(),
          minDefLevel,
          datetimeRebaseMode,
          datetimeRebaseTz,
          int96RebaseMode,
          int96RebaseTz,
          writerVersion);
    }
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
      VersionParser.ParsedVersion writerVersion) throws IOException {
    this.logicalTypeAnnotation = logicalTypeAnnotation;
    this.descriptor = descriptor;
    this.maxDefLevel = descriptor.getMaxDefinitionLevel();
    this.minDefLevel = minDefLevel;
    this.datetimeRebaseMode = datetimeRebaseMode;
    this.datetimeRebaseTz = datetimeRebaseTz;
    this.int96RebaseMode = int96RebaseMode;
    this.int96RebaseTz = int96RebaseTz;
    // Parquet's column reader reads the dictionary page first and then the data pages, decoding
    // dictionary-encoded values as they are read.
    this.columnReader =
        new ColumnReaderImpl(descriptor, pageReader, new PrimitiveConverter() { }, writerVersion);
    this.totalValueCount = columnReader.getTotalValueCount();
  }

  @Override
  public VectorizedLevelsReader getDefinitionAndRepetitionReader() {
    // Levels are kept from the next readBatch on.
    savingLevels = true;
    return new LevelsReader();
  }

  private class LevelsReader implements VectorizedLevelsReader {
    @Override
    public int maxDefinition() {
      return maxDefLevel;
    }

    @Override
    public int maxRepetition() {
      return descriptor.getMaxRepetitionLevel();
    }

    @Override
    public int getDefinition(int idx) {
      return definitionLevels[idx];
    }

    @Override
    public int getRepetition(int idx) {
      return repetitionLevels[idx];
    }

    /** The number of level entries read by the last readBatch. */
    @Override
    public int size() {
      return levelsLength;
    }
  }

  private void saveLevels(int definition, int repetition) {
    if (levelsLength == definitionLevels.length) {
      int capacity = Math.max(16, levelsLength * 2);
      definitionLevels = Arrays.copyOf(definitionLevels, capacity);
      repetitionLevels = Arrays.copyOf(repetitionLevels, capacity);
    }
    definitionLevels[levelsLength] = definition;
    repetitionLevels[levelsLength] = repetition;
    levelsLength++;
  }

  @Override
  public int readBatch(int total, WritableColumnVector column) throws IOException {
    DataType dataType = column.dataType();
    PrimitiveType.PrimitiveTypeName typeName =
        descriptor.getPrimitiveType().getPrimitiveTypeName();
    NativeColumnReader.Conversion conversion =
        NativeColumnReader.Conversion.get(dataType, typeName, logicalTypeAnnotation);
    if (conversion == NativeColumnReader.Conversion.INVALID) {
      throw new SchemaColumnConvertNotSupportedException(Arrays.toString(descriptor.getPath()),
          typeName.toString(), dataType.toString());
    }

    levelsLength = 0;
    int rowsStarted = 0;
    int slots = 0;
    while (valuesRead < totalValueCount) {
      int repetition = columnReader.getCurrentRepetitionLevel();
      // Repetition level 0 starts a row; the batch ends before the row after its last one.
      if (repetition == 0) {
        if (rowsStarted == total) {
          break;
        }
        rowsStarted++;
      }
      int definition = columnReader.getCurrentDefinitionLevel();
      if (savingLevels) {
        saveLevels(definition, repetition);
      }
      if (definition >= minDefLevel) {
        column.reserve(slots + 1);
        if (definition == maxDefLevel) {
          column.putNotNull(slots);
          putValue(column, slots, conversion);
        } else {
          column.putNull(slots);
        }
        slots++;
      }
      columnReader.consume();
      valuesRead++;
    }
    return slots;
  }

  /** Decodes the current value of the column reader into slot `idx` of `column`. */
  private void putValue(
      WritableColumnVector column, int idx, NativeColumnReader.Conversion conversion) {
    switch (conversion) {
      case BIT_TO_BYTE:
        column.putBoolean(idx, columnReader.getBoolean());
        break;
      case INT_TO_BYTE:
        column.putByte(idx, (byte) columnReader.getInteger());
        break;
      case INT_TO_SHORT:
        column.putShort(idx, (short) columnReader.getInteger());
        break;
      case INT_TO_LONG:
        column.putLong(idx, Integer.toUnsignedLong(columnReader.getInteger()));
        break;
      case MILLIS_TO_MICROS:
        column.putLong(idx, rebaseTimestampIfNeeded(
            DateTimeUtils.millisToMicros(columnReader.getLong())));
        break;
      case INT96_TO_TIMESTAMP: {
        long micros = ParquetRowConverter.binaryToSQLTimestamp(columnReader.getBinary());
        if (!"CORRECTED".equals(int96RebaseMode)) {
          micros = rebaseInt96(micros, "EXCEPTION".equals(int96RebaseMode), int96RebaseTz);
        }
        column.putLong(idx, micros);
        break;
      }
      case FIXED_TO_INT:
      case VAR_TO_INT:
        column.putInt(
            idx, (int) ParquetRowConverter.binaryToUnscaledLong(columnReader.getBinary()));
        break;
      case FIXED_TO_LONG:
      case VAR_TO_LONG:
        column.putLong(idx, ParquetRowConverter.binaryToUnscaledLong(columnReader.getBinary()));
        break;
      case FIXED:
      case VAR: {
        Binary binary = columnReader.getBinary();
        column.putByteArray(idx, binary.getBytesUnsafe());
        break;
      }
      case UINT64:
        column.putByteArray(idx,
            new BigInteger(Long.toUnsignedString(columnReader.getLong())).toByteArray());
        break;
      case COPY:
        putCopy(column, idx);
        break;
      default:
        throw new SchemaColumnConvertNotSupportedException(Arrays.toString(descriptor.getPath()),
            descriptor.getPrimitiveType().getPrimitiveTypeName().toString(),
            column.dataType().toString());
    }
  }

  private void putCopy(WritableColumnVector column, int idx) {
    switch (descriptor.getPrimitiveType().getPrimitiveTypeName()) {
      case INT32: {
        int value = columnReader.getInteger();
        if (logicalTypeAnnotation instanceof LogicalTypeAnnotation.DateLogicalTypeAnnotation
            && !"CORRECTED".equals(datetimeRebaseMode)) {
          value = rebaseDays(value, "EXCEPTION".equals(datetimeRebaseMode));
        }
        column.putInt(idx, value);
        break;
      }
      case INT64:
        column.putLong(idx, rebaseTimestampIfNeeded(columnReader.getLong()));
        break;
      case FLOAT:
        column.putFloat(idx, columnReader.getFloat());
        break;
      case DOUBLE:
        column.putDouble(idx, columnReader.getDouble());
        break;
      default:
        throw new SchemaColumnConvertNotSupportedException(Arrays.toString(descriptor.getPath()),
            descriptor.getPrimitiveType().getPrimitiveTypeName().toString(),
            column.dataType().toString());
    }
  }

  /** Rebases micros of a timestamp column unless the datetime rebase mode is CORRECTED. */
  private long rebaseTimestampIfNeeded(long micros) {
    if ((isTimestampTypeMatched(logicalTypeAnnotation, LogicalTypeAnnotation.TimeUnit.MICROS)
        || isTimestampTypeMatched(logicalTypeAnnotation, LogicalTypeAnnotation.TimeUnit.MILLIS))
        && !"CORRECTED".equals(datetimeRebaseMode)) {
      return rebaseMicros(micros, "EXCEPTION".equals(datetimeRebaseMode), datetimeRebaseTz);
    }
    return micros;
  }

  /**
   * Decodes a dictionary page: into an off-heap NativeDictionary when the native dictionary is
   * on, otherwise with Parquet's own dictionary of the page encoding.
   */
  public static Dictionary createDictionary(
      boolean nativeDictionaryEnabled,
      ColumnDescriptor descriptor,
      LogicalTypeAnnotation logicalTypeAnnotation,
      DictionaryPage page) throws IOException {
    if (nativeDictionaryEnabled) {
      return NativeDictionary.create(descriptor, logicalTypeAnnotation, page);
    } else {
      return page.getEncoding().initDictionary(descriptor, page);
    }
  }

  /**
   * Whether values of this type may stay dictionary ids in the vector, to be decoded on access:
   * not for dates and microsecond timestamps that need rebasing, nor for millisecond timestamps,
   * which are converted on decode.
   */
  public static boolean supportsLazyDictionaryDecoding(
      PrimitiveType.PrimitiveTypeName typeName,
      LogicalTypeAnnotation logicalTypeAnnotation,
      String datetimeRebaseMode) {
    switch (typeName) {
      case INT32:
        return !(logicalTypeAnnotation instanceof LogicalTypeAnnotation.DateLogicalTypeAnnotation)
            || "CORRECTED".equals(datetimeRebaseMode);
      case INT64:
        if (isTimestampTypeMatched(logicalTypeAnnotation, LogicalTypeAnnotation.TimeUnit.MICROS)) {
          return "CORRECTED".equals(datetimeRebaseMode);
        } else {
          return !isTimestampTypeMatched(
              logicalTypeAnnotation, LogicalTypeAnnotation.TimeUnit.MILLIS);
        }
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
    return logicalTypeAnnotation instanceof LogicalTypeAnnotation.TimestampLogicalTypeAnnotation
        && ((LogicalTypeAnnotation.TimestampLogicalTypeAnnotation) logicalTypeAnnotation)
            .getUnit() == unit;
  }

  public static boolean isUnsignedIntTypeMatched(
      LogicalTypeAnnotation logicalTypeAnnotation, int bitWidth) {
    return logicalTypeAnnotation instanceof LogicalTypeAnnotation.IntLogicalTypeAnnotation
        && !((LogicalTypeAnnotation.IntLogicalTypeAnnotation) logicalTypeAnnotation).isSigned()
        && ((LogicalTypeAnnotation.IntLogicalTypeAnnotation) logicalTypeAnnotation)
            .getBitWidth() == bitWidth;
  }

  /**
   * A timestamp written as adjusted to UTC (TIMESTAMP_LTZ) is not read as TIMESTAMP_NTZ, so that
   * its values are not taken for local times.
   */
  public static void validateTimestampType(
      LogicalTypeAnnotation logicalTypeAnnotation, DataType sparkType) {
    if (((LogicalTypeAnnotation.TimestampLogicalTypeAnnotation) logicalTypeAnnotation)
        .isAdjustedToUTC() && sparkType == DataTypes.TimestampNTZType) {
      convertErrorForTimestampNTZ("int64 time(" + logicalTypeAnnotation + ")");
    }
  }

  public static void convertErrorForTimestampNTZ(String parquetType) {
    throw new RuntimeException("Unable to create Parquet converter for data type "
        + DataTypes.TimestampNTZType.json() + " whose Parquet type is " + parquetType);
  }

  public static int rebaseDays(int julianDays, boolean failIfRebase) {
    if (failIfRebase) {
      if (julianDays < RebaseDateTime.lastSwitchJulianDay()) {
        throw DataSourceUtils.newRebaseExceptionInRead("Parquet");
      } else {
        return julianDays;
      }
    } else {
      return RebaseDateTime.rebaseJulianToGregorianDays(julianDays);
    }
  }

  private static long rebaseTimestamp(
      long julianMicros, boolean failIfRebase, String format, String timeZone) {
    if (failIfRebase) {
      if (julianMicros < RebaseDateTime.lastSwitchJulianTs()) {
        throw DataSourceUtils.newRebaseExceptionInRead(format);
      } else {
        return julianMicros;
      }
    } else {
      return RebaseDateTime.rebaseJulianToGregorianMicros(timeZone, julianMicros);
    }
  }

  public static long rebaseMicros(long julianMicros, boolean failIfRebase, String timeZone) {
    return rebaseTimestamp(julianMicros, failIfRebase, "Parquet", timeZone);
  }

  public static long rebaseInt96(long julianMicros, boolean failIfRebase, String timeZone) {
    return rebaseTimestamp(julianMicros, failIfRebase, "Parquet INT96", timeZone);
  }
}
