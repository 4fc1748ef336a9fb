/*
 * Reads one primitive Parquet column into Spark off-heap column vectors, with a JNI native library
 * doing the decoding. The constructor allocates one native memory block: a state struct of fixed
 * 8-byte slots, followed by a growable scratch area. readBatch writes the target vector's buffer
 * addresses into those slots, calls readBatchNative, then finishes in Java by decoding dictionary
 * ids or rebasing dates and timestamps. The private methods ending in JNI load pages into a direct
 * buffer, grow the vector and level buffers, and decode dictionary ids. Each of them rewrites the
 * pointer slots after it grows a buffer, because growing can move it. The native library is loaded
 * once in the static initializer, and isNativeCodeLoaded reports whether that load and its version
 * check succeeded.
 */
package com.nortevik.sql.io.parquet;

import com.nortevik.sql.util.NativeLibraryLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.parquet.bytes.BytesInput;
import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.Dictionary;
import org.apache.parquet.column.Encoding;
import org.apache.parquet.column.page.DataPage;
import org.apache.parquet.column.page.DataPageV1;
import org.apache.parquet.column.page.DataPageV2;
import org.apache.parquet.column.page.DictionaryPage;
import org.apache.parquet.column.page.PageReader;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;
import org.apache.spark.sql.execution.datasources.SchemaColumnConvertNotSupportedException;
import org.apache.spark.sql.execution.datasources.parquet.NativeDictionary;
import org.apache.spark.sql.execution.datasources.parquet.ParquetDictionary;
import org.apache.spark.sql.execution.datasources.parquet.ParquetRowConverter;
import org.apache.spark.sql.execution.vectorized.OffHeapColumnVector;
import org.apache.spark.sql.execution.vectorized.OffHeapColumnVectorEdge;
import org.apache.spark.sql.execution.vectorized.WritableColumnVector;
import org.apache.spark.sql.execution.vectorized.WritableColumnVectorEdge;
import org.apache.spark.sql.types.BinaryType;
import org.apache.spark.sql.types.BooleanType;
import org.apache.spark.sql.types.ByteType;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.DateType;
import org.apache.spark.sql.types.DayTimeIntervalType;
import org.apache.spark.sql.types.Decimal;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.DoubleType;
import org.apache.spark.sql.types.FloatType;
import org.apache.spark.sql.types.IntegerType;
import org.apache.spark.sql.types.LongType;
import org.apache.spark.sql.types.ShortType;
import org.apache.spark.sql.types.StringType;
import org.apache.spark.sql.types.TimestampNTZType;
import org.apache.spark.sql.types.TimestampType;
import org.apache.spark.sql.types.YearMonthIntervalType;
import org.apache.spark.storage.StorageUtils;
import org.apache.spark.unsafe.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads one leaf column of a row group. It owns the native state block, the definition and
 * repetition level buffers, any NativeDictionary, and a reusable direct page buffer. close
 * releases all of these.
 */
public class NativeColumnReader extends VectorizedFieldReader {

    /**
     * Target vector of the batch in progress. readBatch sets it, and the reserve and decode
     * methods act on it, so those methods only work once a readBatch call has begun.
     */
    private OffHeapColumnVector currentVector;
    /**
     * Null when the column chunk has no dictionary page. readBatch then never attaches a
     * dictionary, because readBatchNative only reports pending ids when an id buffer was
     * installed.
     */
    private final Dictionary dictionary;
    /**
     * Taken from the descriptor, not from the constructor arguments, which are only asserted
     * against it. Capped at MAX_SUPPORTED_LEVEL.
     */
    private final int maxDefLevel;
    private final int maxRepLevel;
    /**
     * Passed unchanged to initReaderNative. Nothing else in this class reads it.
     */
    private final int minDefLevel;
    /**
     * Rebase settings are compared only with "EXCEPTION" and "CORRECTED". Any other value rebases
     * without failing.
     */
    private final String datetimeRebaseMode;
    private final String datetimeRebaseTz;
    /**
     * Used instead of the datetime settings whenever the physical type is INT96.
     */
    private final String int96RebaseMode;
    private final String int96RebaseTz;

    /**
     * Tells the native decoder how to turn a physical Parquet value into a slot of the Spark
     * vector. readBatchNative receives the explicit int value, not the ordinal, so renumbering a
     * constant changes what the native side is told.
     */
    public enum  Conversion {
        INVALID(-1),
        COPY(0),
        INT_TO_SHORT(1),
        INT_TO_BYTE(2),
        INT_TO_LONG(3),
        MILLIS_TO_MICROS(4),
        INT96_TO_TIMESTAMP(5),
        BIT_TO_BYTE(6),
        FIXED_TO_INT(7),
        FIXED_TO_LONG(8),
        VAR_TO_INT(9),
        VAR_TO_LONG(10),
        FIXED(11),
        VAR(12),
        UINT64(13)
        ;
        /**
         * The code passed to readBatchNative as state_bits. INVALID is never passed, because
         * readBatch throws first.
         */
        int value;
        Conversion(int v) { value = v; }

        /**
         * Picks a conversion from the physical type, the Spark read type and the logical
         * annotation. INVALID makes readBatch throw SchemaColumnConvertNotSupportedException. For
         * example, INT32 read as ShortType gives INT_TO_SHORT, and INT32 read as StringType gives
         * INVALID.
         */
        static Conversion get(DataType dataType, PrimitiveType.PrimitiveTypeName primitiveTypeName, LogicalTypeAnnotation annotation) {
            switch (primitiveTypeName) {
                // Booleans arrive bit-packed and are widened to one byte per value.
                case BOOLEAN:   return dataType == DataTypes.BooleanType ? BIT_TO_BYTE : INVALID;
                case DOUBLE:    return dataType == DataTypes.DoubleType ? COPY : INVALID;
                case FLOAT:     return dataType == DataTypes.FloatType ? COPY : INVALID;
                // The checks run in order: IntegerType, 32-bit decimals and year-month intervals
                // copy; LongType only when the annotation is unsigned 32-bit; then DateType,
                // ShortType and ByteType. Signed INT32 read as LongType ends at INVALID.
                case INT32:     return dataType == DataTypes.IntegerType || DecimalType.is32BitDecimalType(dataType) || dataType instanceof YearMonthIntervalType ? COPY : (dataType == DataTypes.LongType && VectorizedColumnReader.isUnsignedIntTypeMatched(annotation, 32) ? Conversion.INT_TO_LONG : (dataType == DataTypes.DateType ? COPY : (dataType == DataTypes.ShortType ? INT_TO_SHORT : (dataType == DataTypes.ByteType ? INT_TO_BYTE : INVALID))));
                case INT64:
                    // The timestamp annotation is validated against the target type before any
                    // choice is made. That check is reached for every target type whenever the
                    // annotation is a MICROS or MILLIS timestamp.
                    if (VectorizedColumnReader.isTimestampTypeMatched(annotation, LogicalTypeAnnotation.TimeUnit.MICROS) ||
                        VectorizedColumnReader.isTimestampTypeMatched(annotation, LogicalTypeAnnotation.TimeUnit.MILLIS)) 
                        VectorizedColumnReader.validateTimestampType(annotation, dataType);
                    // MILLIS timestamps need scaling to micros for both timestamp types. LongType
                    // is checked before the unsigned test, so an unsigned 64-bit column read as
                    // LongType copies. The same column read as a 64-bit decimal reaches UINT64
                    // before the decimal test.
                    return dataType == DataTypes.TimestampType ? (VectorizedColumnReader.isTimestampTypeMatched(annotation, LogicalTypeAnnotation.TimeUnit.MILLIS) ? Conversion.MILLIS_TO_MICROS : COPY)
                        : (dataType == DataTypes.TimestampNTZType ? (VectorizedColumnReader.isTimestampTypeMatched(annotation, LogicalTypeAnnotation.TimeUnit.MILLIS) ? Conversion.MILLIS_TO_MICROS : COPY)
                        : (dataType instanceof DayTimeIntervalType ? COPY
                        : (dataType == DataTypes.LongType ? COPY
                        : (VectorizedColumnReader.isUnsignedIntTypeMatched(annotation, 64) ? UINT64
                        : (DecimalType.is64BitDecimalType(dataType) ? COPY
                        : INVALID)))));
                // INT96 is accepted only for TimestampType. TimestampNTZType gives INVALID.
                case INT96:  return dataType == DataTypes.TimestampType ? INT96_TO_TIMESTAMP : INVALID;
                case BINARY:
                      // Variable-length values are narrowed to int or long for decimals that fit.
                      // All other accepted targets, byte-array decimals, binary and string, keep
                      // the raw bytes.
                      return DecimalType.is32BitDecimalType(dataType) ? Conversion.VAR_TO_INT :
                        DecimalType.is64BitDecimalType(dataType) ? Conversion.VAR_TO_LONG :
                        DecimalType.isByteArrayDecimalType(dataType) ? Conversion.VAR :
                        dataType == DataTypes.BinaryType ? Conversion.VAR :
                        dataType == DataTypes.StringType ? Conversion.VAR :
                        INVALID;
                case FIXED_LEN_BYTE_ARRAY:
                      // Same mapping as BINARY, but each value has the fixed width that getLength
                      // reports.
                      return DecimalType.is32BitDecimalType(dataType) ? Conversion.FIXED_TO_INT :
                        DecimalType.is64BitDecimalType(dataType) ? Conversion.FIXED_TO_LONG :
                        DecimalType.isByteArrayDecimalType(dataType) ? Conversion.FIXED :
                        dataType == DataTypes.BinaryType ? Conversion.FIXED :
                        dataType == DataTypes.StringType ? Conversion.FIXED :
                        INVALID;
                default: return INVALID;
            }
        }

        /**
         * Byte width of one stored value, passed as type_length. Here 0 stands for bit-packed
         * booleans and -1 for BINARY, whose values carry their own lengths. A FIXED_LEN_BYTE_ARRAY
         * of length 16 gives 16.
         */
        static int getLength(PrimitiveType.PrimitiveTypeName primitiveTypeName, int typeLength) {
            switch (primitiveTypeName) {
                case BOOLEAN:
                    return 0;
                case DOUBLE:
                case INT64:
                    return 8;
                case FLOAT:
                case INT32:
                    return 4;
                case INT96:
                    return 12;
                case FIXED_LEN_BYTE_ARRAY:
                    return typeLength;
                // BINARY and any physical type not listed fall here.
                default:
                    return -1;
            }
        }
    }

    /**
     * Byte width of one slot in the target vector, passed as vectorWidth. -1 covers both
     * variable-length reference vectors and types not recognised here. For example, decimal(9,2)
     * gives 4, decimal(18,2) gives 8 and decimal(20,2) gives -1.
     */
    private static int getVectorWidth(DataType dataType) {
        if (dataType instanceof BinaryType || dataType instanceof StringType ||
              DecimalType.isByteArrayDecimalType(dataType)) {
            return -1; // reference column vector
        } else if (dataType instanceof ByteType || dataType instanceof BooleanType) {
            return 1;
        } else if (dataType instanceof ShortType) {
            return 2;
        } else if (dataType instanceof IntegerType || dataType instanceof FloatType ||
              dataType instanceof DateType || DecimalType.is32BitDecimalType(dataType) ||
              dataType instanceof YearMonthIntervalType) {
            return 4;
        } else if (dataType instanceof LongType || dataType instanceof DoubleType ||
              DecimalType.is64BitDecimalType(dataType) || dataType instanceof TimestampType ||
              dataType instanceof TimestampNTZType || dataType instanceof DayTimeIntervalType) {
            return 8;
        } else {
            return -1; // not recognized datatype
        }
    }

    /**
     * Returns null, with no native resources allocated, when the current column is missing.
     * columns.next() runs in both cases, so successive calls walk the columns in order.
     */
    public static NativeColumnReader getReader(Type type, DatabricksVectorizedParquetRecordReader.Columns columns, int maxDefLevel, int maxRepLevel, int minDefLevel, String datetimeRebaseMode, String datetimeRebaseTz, String int96RebaseMode, String int96RebaseTz, boolean legacyMode) throws IOException {
        NativeColumnReader reader = null;
        if (!columns.isCurrentColumnMissing())
            reader = new NativeColumnReader(type.asPrimitiveType(), type.getLogicalTypeAnnotation(), columns.getCurrentColumnDescriptor(), columns.getCurrentColumnPageReader(),
                                             maxDefLevel, maxRepLevel, minDefLevel, datetimeRebaseMode, datetimeRebaseTz, int96RebaseMode, int96RebaseTz, legacyMode);
        columns.next();
        return reader;
    }

    /**
     * Order matters here. The native state is allocated and initialised first, then the dictionary
     * page is read, then the value count is checked. Any failure after allocation calls close
     * before throwing, because the caller never gets an object to close.
     */
    private NativeColumnReader(PrimitiveType type, LogicalTypeAnnotation logicalTypeAnnotation, ColumnDescriptor descriptor, PageReader pageReader,
            int defLevel, int repLevel, int minDefLevel, String datetimeRebaseMode, String datetimeRebaseTz,
            String int96RebaseMode, String int96RebaseTz, boolean legacyMode) throws IOException {
        this.logicalTypeAnnotation = logicalTypeAnnotation;
        this.descriptor = descriptor;
        this.pageReader = pageReader;
        this.maxDefLevel = descriptor.getMaxDefinitionLevel();
        this.maxRepLevel = descriptor.getMaxRepetitionLevel();
        this.savingLevels = false;
        this.datetimeRebaseMode = datetimeRebaseMode;
        this.datetimeRebaseTz = datetimeRebaseTz;
        this.int96RebaseMode = int96RebaseMode;
        this.int96RebaseTz = int96RebaseTz;
        // Assertions run only when the JVM enables them. Otherwise a mismatch between the
        // arguments and the descriptor goes unnoticed.
        assert(maxDefLevel == defLevel + (type.isRepetition(Type.Repetition.OPTIONAL) ? 1 : 0));
        assert(maxRepLevel == repLevel);
        this.minDefLevel = minDefLevel;

        // Levels are stored one byte per value and read back with & 0xFF, so a level above 255
        // could not be represented.
        if (maxDefLevel > MAX_SUPPORTED_LEVEL)
            throw new UnsupportedOperationException("Unsupported Native Parquet reader definition level depth: " + maxDefLevel);
        if (maxRepLevel > MAX_SUPPORTED_LEVEL)
            throw new UnsupportedOperationException("Unsupported Native Parquet reader repetition level depth: " + maxRepLevel);
        
        // A file location reaches the native side only for a cached reader whose entry is not
        // compressed. In every other case initReaderNative gets null.
        String fileLocation = null;
        if (pageReader instanceof CachingPageReadStore.CachedPageReader) {
            CachingPageReadStore.CachedPageReader cr = (CachingPageReadStore.CachedPageReader)pageReader;
            if (!cr.entryIsCompressed())
                fileLocation = cr.getFileLocation();
        }

        // The state size must be known before allocating. nativeBufferLen is still 0 at this
        // point, so the block holds only the state struct.
        this.nativeStateSize = stateSizeNative();
        this.nativeState = Platform.allocateMemory(totalAllocSize());
        initReaderNative(this.nativeState, this.maxDefLevel, this.maxRepLevel, this.minDefLevel, fileLocation);

        // Only the first readDictionaryPage call is made here. A null page means the column is not
        // dictionary encoded.
        DictionaryPage page = pageReader.readDictionaryPage();
        if (page != null) {
            try {
                this.dictionary = VectorizedColumnReader.createDictionary(legacyMode, descriptor, logicalTypeAnnotation, page);
            } catch (IOException e) {
                close();
                throw new IOException("could not decode the dictionary for " + descriptor, e);
            }
        } else {
            this.dictionary = null;
        }

        // Checked after allocation, so close runs first to free the native state.
        if (pageReader.getTotalValueCount() == 0) {
            close();
            throw new IOException("totalValueCount == 0");
        }

        // The level slots start as 0 (no buffer). reserveLevels installs real addresses once
        // getDefinitionAndRepetitionReader has turned on saving.
        setNativeDefLevelsPtr(0);
        setNativeRepLevelsPtr(0);
    }

    /**
     * Fallback release if close was never called. The native state and level pointers are zeroed
     * after freeing, so a second call does not free them again.
     */
    @Override
    protected void finalize() {
        close();
    }

    /**
     * Frees the native state first, through the library's own free routine and then its memory.
     * The level buffers follow, then a NativeDictionary if one is present, then the page buffer.
     */
    @Override
    public void close() {
        if (nativeState != 0) {
            stateFreeNative(nativeState);
            Platform.freeMemory(nativeState);
            nativeState = 0;
        }
        if (defLevelsPtr != 0) {
            Platform.freeMemory(defLevelsPtr);
            defLevelsPtr = 0;
        }
        if (repLevelsPtr != 0) {
            Platform.freeMemory(repLevelsPtr);
            repLevelsPtr = 0;
        }
        // Only a NativeDictionary is closed. Any other dictionary type is left to the garbage
        // collector.
        if (dictionary instanceof NativeDictionary) {
            ((NativeDictionary)dictionary).close();
        }
        bbos.close();
    }

    /**
     * Turns on level capture for every later readBatch. Call it before the batch whose levels are
     * needed. The returned reader reads defLevelsPtr and repLevelsPtr each time, so it follows
     * reallocations.
     */
    @Override
    public VectorizedLevelsReader getDefinitionAndRepetitionReader() {
        savingLevels = true;
        return new LevelsReader();
    }

    /**
     * Reads one unsigned byte per position from the level buffers that the native decoder fills.
     * pos is expected to be below size().
     */
    class LevelsReader implements VectorizedLevelsReader {
        public final int getDefinition(int pos) {
            return Platform.getByte(null, defLevelsPtr + pos) & 0xFF;
        }

        public final int getRepetition(int pos) {
            return Platform.getByte(null, repLevelsPtr + pos) & 0xFF;
        }

        public final int maxDefinition() {
            return maxDefLevel;
        }

        public final int maxRepetition() {
            return maxRepLevel;
        }

        /**
         * The length most recently passed to reserveLevels, not the decoded count returned by
         * readBatch.
         */
        public int size() {
            return levelsLength;
        }
    }

    /**
     * Levels requested for the current batch. levelsCapacity is the allocated byte size of each of
     * the two level buffers.
     */
    private int levelsLength = 0;
    private int levelsCapacity = 0;
    /**
     * 0 means not yet allocated. close frees the buffer and resets this to 0.
     */
    private long defLevelsPtr = 0;
    private long repLevelsPtr = 0;
    private static final int MAX_SUPPORTED_LEVEL = 255;
    private final PageReader pageReader;
    private final ColumnDescriptor descriptor;
    private final LogicalTypeAnnotation logicalTypeAnnotation;
    /**
     * Records decimal precision or scale mismatches found by checkAndLogDecimalIncompatibility.
     * Reading continues regardless.
     */
    private final ReadTypeIncompatibilityLogger readTypeIncompatibilityLogger =
            new ReadTypeIncompatibilityLogger(this);

    /**
     * Address of the state struct plus scratch area. It can change after reserveNativeState, so
     * every slot write has to follow any reservation.
     */
    private long nativeState;
    /**
     * Byte size of the state struct, as reported by stateSizeNative. totalAllocSize adds the
     * scratch area to it.
     */
    private int nativeStateSize;
    private boolean savingLevels;
    /**
     * Number of 8-byte scratch slots after the state struct. It only ever grows.
     */
    private long nativeBufferLen = 0;
    private static final int nativeBufferPerValue = 8;

    // structure overhead of the reader that proceeds the native data buffer
    private long totalAllocSize() {
        // With S bytes reported by stateSizeNative and 1000 slots, the block is S + 8000 bytes.
        return (long)nativeStateSize + nativeBufferLen * nativeBufferPerValue;
    }

    /**
     * Grows the scratch area to at least length slots, and never shrinks it. The first growth uses
     * length exactly; later growths double until large enough. For example, 1000 slots asked to
     * hold 5000 become 2000, then 4000, then 8000.
     */
    private void reserveNativeState(int length) {
        if (length > nativeBufferLen) {
            long prevSize = totalAllocSize();
            if (nativeBufferLen == 0)
                nativeBufferLen = length;
            else {
                while (nativeBufferLen < length)
                    nativeBufferLen *= 2;
            }
            // Reallocation can move the block, which is why nativeState is reassigned and callers
            // rewrite pointer slots afterwards.
            this.nativeState = Platform.reallocateMemory(nativeState, prevSize, totalAllocSize());
        }
    }

    /**
     * Sets up the native state at the given address with the level limits and the optional
     * uncompressed file location.
     */
    private native void initReaderNative(long state, int max_def_level, int max_rep_level, int min_max_level, String dataFile);
    private native int stateSizeNative();
    private native void stateFreeNative(long state);
    /**
     * Decodes up to length values into the buffers whose addresses sit in the state slots.
     * readBatch treats a positive result as meaning dictionary ids were left in the id buffer
     * undecoded.
     */
    private native int readBatchNative(long state, long length, int state_bits, int type_length, int vectorWidth) throws IOException;
    /**
     * Static native call. It may only run after the library has loaded.
     */
    private static native long nativeLibraryVersion();
    /**
     * Must equal nativeLibraryVersion(), or the static initializer marks the library as not
     * loaded.
     */
    private static final long READER_LIBRARY_VERSION = 15;

    /**
     * The state struct is a row of 8-byte slots at fixed offsets that this class and the native
     * library both rely on. These accessors read and write them directly at nativeState.
     */
    private void setNativeDataPtr(long ptr) { Platform.putLong(null, nativeState + 0, ptr); }
    private void setNativeNullsPtr(long ptr) { Platform.putLong(null, nativeState + 8, ptr); }
    private void setNativeIdsPtr(long ptr) { Platform.putLong(null, nativeState + 16, ptr); }
    private void setNativeLengthsPtr(long ptr) { Platform.putLong(null, nativeState + 24, ptr); }
    private void setNativeOffsetsPtr(long ptr) { Platform.putLong(null, nativeState + 32, ptr); }
    private void setNativeDefLevelsPtr(long ptr) { Platform.putLong(null, nativeState + 40, ptr); }
    private void setNativeRepLevelsPtr(long ptr) { Platform.putLong(null, nativeState + 48, ptr); }
    /**
     * Values decoded by the last readBatchNative call. readBatch returns this count.
     */
    private int getNativeDecodedValueCount() { return (int)Platform.getLong(null, nativeState + 56); }
    private void setNativeDataSize(int sz) { Platform.putLong(null, nativeState + 64, sz); }
    /**
     * Any non-zero value means the batch held at least one null.
     */
    private boolean getNativeHasNulls() { return (boolean)(Platform.getLong(null, nativeState + 72) != 0); }
    /**
     * The row where rebaseDateTimeBatch starts. Rows below it are left untouched by that method.
     */
    private int getNativeDictionaryDecodedValueCount() {
        return (int)Platform.getLong(null, nativeState + 80);
    }

    /**
     * Rebases the rows decoded in the last batch, from the dictionary-decoded count up to the
     * decoded count. For example, counts 3 and 10 touch rows 3 to 9. Null rows are skipped. The
     * INT96 test comes first, then MICROS or MILLIS timestamps, then dates. Any other column is
     * left unchanged.
     */
    private void rebaseDateTimeBatch(WritableColumnVector column) {
        int start = getNativeDictionaryDecodedValueCount();
        int end = getNativeDecodedValueCount();
        boolean isInt96 = (descriptor.getPrimitiveType().getPrimitiveTypeName() == PrimitiveType.PrimitiveTypeName.INT96);
        // INT96 uses its own mode and time zone, not the datetime settings.
        if (isInt96) {
          boolean failIfRebase = "EXCEPTION".equals(int96RebaseMode);
          for (int idx = start; idx < end; ++idx) {
            if (!column.isNullAt(idx)) {
              column.putLong(idx, VectorizedColumnReader.rebaseInt96(column.getLong(idx), failIfRebase, int96RebaseTz));
            }
          }
        } else if (VectorizedColumnReader.isTimestampTypeMatched(logicalTypeAnnotation, LogicalTypeAnnotation.TimeUnit.MICROS)
          || VectorizedColumnReader.isTimestampTypeMatched(logicalTypeAnnotation, LogicalTypeAnnotation.TimeUnit.MILLIS)) {
          // MILLIS values are assumed to be micros already here, because the native decode scaled
          // them via MILLIS_TO_MICROS.
          boolean failIfRebase = "EXCEPTION".equals(datetimeRebaseMode);
          for (int idx = start; idx < end; ++idx) {
            if (!column.isNullAt(idx)) {
              column.putLong(idx, VectorizedColumnReader.rebaseMicros(column.getLong(idx), failIfRebase, datetimeRebaseTz));
            }
          }
        } else if (logicalTypeAnnotation instanceof LogicalTypeAnnotation.DateLogicalTypeAnnotation) {
          // Dates are rebased as day counts and take no time zone.
          boolean failIfRebase = "EXCEPTION".equals(datetimeRebaseMode);
          for (int idx = start; idx < end; ++idx) {
            if (!column.isNullAt(idx)) {
              column.putInt(idx, VectorizedColumnReader.rebaseDays(column.getInt(idx), failIfRebase));
            }
          }
        }
    }

    /**
     * Decodes up to total values into column and returns how many were decoded. column must be an
     * OffHeapColumnVector, or the cast below throws ClassCastException.
     */
    public int readBatch(int total, WritableColumnVector column) throws IOException {
        // Only logs a mismatch. An unsupported conversion is caught by the next step.
        checkAndLogDecimalIncompatibility(column.dataType());

        // Resolved on every batch, because the vector's data type decides the conversion.
        Conversion conversion = Conversion.get(column.dataType(),
              descriptor.getPrimitiveType().getPrimitiveTypeName(), logicalTypeAnnotation);
        if (conversion == Conversion.INVALID) {
            throw new SchemaColumnConvertNotSupportedException(Arrays.toString(descriptor.getPath()),
                    descriptor.getPrimitiveType().getPrimitiveTypeName().toString(), column.dataType().toString());
        }

        // Later reserve and decode calls made during this batch act on this vector.
        currentVector = (OffHeapColumnVector)column;

        /*
         * Reserve state memory for pointers, pointer reservation has to be serialized as it causes
         * memory reallocation
         */
        reserveNativeState(total);
        
        // Runs after reserveNativeState, because reallocation moves the state, and slots written
        // before it would land in the old block.
        if (dictionary != null) {
            OffHeapColumnVector idlist = (OffHeapColumnVector)currentVector.reserveDictionaryIds(total);
            setNativeIdsPtr(OffHeapColumnVectorEdge.getDataPointer(idlist));
        }

        // The nulls buffer is always installed. The native side records nulls there and sets the
        // has-nulls slot.
        setNativeNullsPtr(OffHeapColumnVectorEdge.getNullsPointer(currentVector));

        // Array vectors hold bytes in a child vector, with per-row lengths and offsets in the
        // parent, so three addresses are needed instead of one.
        if (WritableColumnVectorEdge.isArray(column)) {
            OffHeapColumnVector data = (OffHeapColumnVector)currentVector.arrayData();
            setNativeDataPtr(OffHeapColumnVectorEdge.getDataPointer(data));
            setNativeLengthsPtr(OffHeapColumnVectorEdge.getLengthDataPointer(currentVector));
            setNativeOffsetsPtr(OffHeapColumnVectorEdge.getOffsetDataPointer(currentVector));
        } else
            setNativeDataPtr(OffHeapColumnVectorEdge.getDataPointer(currentVector));

        // Level buffers are sized to total only when level capture is on. Otherwise the level
        // slots keep their current values.
        if (this.savingLevels)
            reserveLevels(total);

        // For example, FIXED_LEN_BYTE_ARRAY(16) read as decimal(38,10) passes conversion 11, type
        // length 16 and vector width -1.
        boolean doDecodeDataFilter = readBatchNative(nativeState, total, conversion.value,
            Conversion.getLength(descriptor.getPrimitiveType().getPrimitiveTypeName(),
                descriptor.getPrimitiveType().getTypeLength()),
            getVectorWidth(column.dataType())) > 0;

        // Lazy decoding leaves ids in the vector and attaches a dictionary. Whether that is
        // allowed depends on the physical type, the annotation and the rebase mode.
        boolean lazyDecodeSupported = VectorizedColumnReader.supportsLazyDictionaryDecoding(
          descriptor.getPrimitiveType().getPrimitiveTypeName(), logicalTypeAnnotation, datetimeRebaseMode);

        boolean isInt96 = (descriptor.getPrimitiveType().getPrimitiveTypeName() == PrimitiveType.PrimitiveTypeName.INT96);
        // CORRECTED means values are kept as stored, so no Java-side rebase is needed.
        boolean isCorrectedRebase = (!isInt96 && "CORRECTED".equals(datetimeRebaseMode)) || (isInt96 && "CORRECTED".equals(int96RebaseMode));

        // Ids are pending but cannot stay lazy, so every decoded row is resolved now. Clearing the
        // flag keeps a dictionary from being attached below.
        if (doDecodeDataFilter && !lazyDecodeSupported) {
          // lazy dictionary decode not supported
          decodeDictionaryIdsJNI(0, getNativeDecodedValueCount(), 0);
          doDecodeDataFilter = false;
        } else if (!doDecodeDataFilter && !isCorrectedRebase) {
          // Values were fully decoded natively, so only rebasing remains. When ids are left for
          // lazy decoding, this step is skipped.
          rebaseDateTimeBatch(column);
        }

        // Uses the descriptor's own annotation, which can differ from the logicalTypeAnnotation
        // field passed at construction.
        PrimitiveType primitiveType = descriptor.getPrimitiveType();
        LogicalTypeAnnotation logicalType = primitiveType.getLogicalTypeAnnotation();
        boolean isUnsignedInt32 = VectorizedColumnReader.isUnsignedIntTypeMatched(logicalType, 32);
        boolean isUnsignedInt64 = VectorizedColumnReader.isUnsignedIntTypeMatched(logicalType, 64);
        // Tells ParquetDictionary to convert on lookup. This applies to INT64 decimals with
        // precision at most Decimal.MAX_INT_DIGITS(), for example decimal(5,2), and to unsigned
        // 32-bit or 64-bit integers.
        boolean needsTransform =
          (logicalType instanceof LogicalTypeAnnotation.DecimalLogicalTypeAnnotation
            && ((LogicalTypeAnnotation.DecimalLogicalTypeAnnotation)logicalType).getPrecision() <= Decimal.MAX_INT_DIGITS()
            && primitiveType.getPrimitiveTypeName() == PrimitiveType.PrimitiveTypeName.INT64) ||
          isUnsignedInt32 || isUnsignedInt64;
        // With a dictionary attached, the vector keeps ids and decodes them when read.
        if (doDecodeDataFilter) {
          column.setDictionary(
            new ParquetDictionary(dictionary, needsTransform));
        } else {
          // Clears any dictionary left from an earlier batch on the same vector.
          column.setDictionary(null);
        }
        // Stores a flag, not a count: 1 stands for one or more nulls.
        WritableColumnVectorEdge.setNumNulls(currentVector, getNativeHasNulls() ? 1 : 0);

        return getNativeDecodedValueCount();
    }

    /**
     * Logs when either side is a decimal and the two decimal types do not match. It does not
     * throw.
     */
    private void checkAndLogDecimalIncompatibility(DataType dataType) {
      boolean parquetIsDecimal = descriptor.getPrimitiveType().getLogicalTypeAnnotation()
          instanceof LogicalTypeAnnotation.DecimalLogicalTypeAnnotation;
      boolean readIsDecimal = dataType instanceof DecimalType;
      if ((parquetIsDecimal || readIsDecimal)
          && !isDecimalTypeMatched(descriptor, dataType)) {
        readTypeIncompatibilityLogger.recordIncompatibility(descriptor, dataType);
      }
    }

    /**
     * A match needs decimals on both sides, read precision at least the file precision, and equal
     * scale. For example, a decimal(10,2) file column matches decimal(12,2), but not decimal(12,3)
     * or decimal(8,2).
     */
    private static boolean isDecimalTypeMatched(
        ColumnDescriptor descriptor, DataType dataType) {
      if (!(dataType instanceof DecimalType)) return false;
      DecimalType readDecimalType = (DecimalType) dataType;
      LogicalTypeAnnotation logicalTypeAnnotation =
          descriptor.getPrimitiveType().getLogicalTypeAnnotation();
      if (!(logicalTypeAnnotation instanceof LogicalTypeAnnotation.DecimalLogicalTypeAnnotation)) return false;
      LogicalTypeAnnotation.DecimalLogicalTypeAnnotation typeAnnotation =
          (LogicalTypeAnnotation.DecimalLogicalTypeAnnotation) logicalTypeAnnotation;
      return typeAnnotation.getPrecision() <= readDecimalType.precision() &&
          typeAnnotation.getScale() == readDecimalType.scale();
    }

    /**
     * OutputStream over a direct little-endian ByteBuffer, used to copy page bytes off heap.
     * Writes beyond the reserved capacity throw BufferOverflowException, so reserveAndClearBuffer
     * must run with a large enough limit first.
     */
    static class ByteBufferBackedOutputStream extends OutputStream {
        private ByteBuffer buf;
        /**
         * First allocation size, 1 MiB. Larger requests double from here.
         */
        long initialBufferCapacity = 1024 * 1024;

        /**
         * Frees the direct buffer. buf is then null until the next reserveAndClearBuffer.
         */
        @Override
        public void close() { StorageUtils.dispose(buf); buf = null; }

        /**
         * Ensures capacity of at least limit and clears the buffer for reuse. For example, with no
         * buffer, a limit of 3,000,000 doubles 1,048,576 to 2,097,152 and then 4,194,304. A buffer
         * that is already large enough is kept.
         */
        void reserveAndClearBuffer(int limit) {
            long newCapacity = buf == null ? 0 : buf.capacity();
            if (newCapacity < limit) {
                close();
                if (newCapacity == 0) newCapacity = initialBufferCapacity;
                while (newCapacity < limit) newCapacity *= 2;
                // Caps growth at the largest int capacity that ByteBuffer accepts.
                if (newCapacity > Integer.MAX_VALUE) newCapacity = Integer.MAX_VALUE;
                buf = ByteBuffer.allocateDirect((int)newCapacity);
            }
            // Set on every call, so writeInt always writes little-endian lengths.
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.clear();
        }

        /**
         * Relative puts advance the position, so consecutive writes lay the page out in sequence.
         */
        public void write(int b) throws IOException { buf.put((byte)b); }
        public void writeInt(int v) throws IOException { buf.putInt(v); }
        public void write(byte b[], int off, int len) throws IOException { buf.put(b, off, len); }
    }

    /**
     * Shared across readers. Maps a page encoding to the integer used by the Parquet format.
     */
    private static ParquetMetadataConverter converter = new ParquetMetadataConverter();
    /**
     * Reused for every page this reader copies. It is freed in close.
     */
    private ByteBufferBackedOutputStream bbos = new ByteBufferBackedOutputStream();
    /**
     * Bytes of the current page. It is either the page's own direct buffer or bbos.buf after a
     * copy.
     */
    private ByteBuffer bb;
    /**
     * Value encoding of the current page, as a Parquet format integer.
     */
    private int encoding;
    /**
     * Set only by the static initializer, which clears it again on a version mismatch.
     */
    private static boolean libraryLoaded = false;
    private static NativeLibraryLoader libraryLoader = new NativeLibraryLoader(
            "libparquet-cpp.so",
            "sql/core/src/main/c/parquet");

    static {
        // Tries three sources in turn: the loader, then the system library path, then a copy
        // extracted from the JAR. Failure only logs, so the class still loads and
        // isNativeCodeLoaded returns false.
        Logger logger = LoggerFactory.getLogger(NativeColumnReader.class);
        try {
            libraryLoader.load();
            libraryLoaded = true;
        } catch (RuntimeException e) {
            // Reached only when libraryLoader.load() throws a RuntimeException.
            try {
                System.loadLibrary("parquet-cpp");
                logger.info("Native library loaded from system path");
                libraryLoaded = true;
            } catch (Throwable ex) {
                // Reached when System.loadLibrary throws any Throwable, including
                // UnsatisfiedLinkError.
                try {
                    String libName = System.mapLibraryName("parquet-cpp");
                    loadLibraryFromResource(libName);
                    logger.info("Native library loaded from JAR");
                    libraryLoaded = true;
                } catch (Throwable e2) { logger.error("Native Reader failed to load: " + e2.toString()); }
            }
        }
        // The libraryLoaded test comes first, so nativeLibraryVersion is never called when no
        // library is bound.
        if (libraryLoaded && nativeLibraryVersion() != READER_LIBRARY_VERSION) {
            libraryLoaded = false;
            logger.error("NativeColumnReader JNI library version mismatch");
        }
    }

    /**
     * Returns a V1 page's own direct buffer, so readPageJNI can avoid a copy. It returns null when
     * the bytes are not held in that BytesInput subclass, when the buffer is on heap, or when
     * reflection fails.
     */
    private static ByteBuffer unwrapDirectByteBuffer(DataPageV1 pageV1) {
        BytesInput in = pageV1.getBytes();
        try {
            Class inClass = Class.forName("org.apache.parquet.bytes.BytesInput$ByteBufferBytesInput");
            if (!inClass.isInstance(in))
                return null;
            // Reads a private field through reflection. The buffer returned is the page's own
            // object, not a copy.
            Field bbf = inClass.getDeclaredField("buffer");
            bbf.setAccessible(true);
            ByteBuffer b = (ByteBuffer)bbf.get(in);
            if (b.isDirect())
                return b;
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException ex) {
            LoggerFactory.getLogger(NativeColumnReader.class).warn("unable to unwrap page", ex);
        }
        return null;
    }

    /**
     * Loads the next data page into bb, stores its size in the state, and returns its value count.
     * It returns 0 when no pages remain.
     */
    private int readPageJNI() throws IOException {
        DataPage page = pageReader.readPage();
        if (page == null) return 0;
        int pageSize = page.getUncompressedSize();
        // A V2 page gets room for two 4-byte length prefixes written before its levels. For
        // example, 1000 uncompressed bytes become 1008.
        if (page instanceof DataPageV2)
            pageSize += 8;
        setNativeDataSize(pageSize);

        // V1 pages already interleave their levels with the data, so they are copied as is or used
        // directly.
        if (page instanceof DataPageV1) {
            DataPageV1 p = (DataPageV1)page;
            bb = unwrapDirectByteBuffer(p);
            if (bb == null) {
                bbos.reserveAndClearBuffer(pageSize);
                bb = bbos.buf;
                p.getBytes().writeAllTo(bbos);
            }
            // Level data must be RLE whenever that level can be non-zero. Any other encoding
            // throws.
            if (((maxRepLevel > 0) && (p.getRlEncoding() != Encoding.RLE)) ||
                    ((maxDefLevel > 0) && (p.getDlEncoding() != Encoding.RLE)))
                throw new UnsupportedOperationException("Native reader supports only RLE for level data");
            encoding = converter.getEncoding(p.getValueEncoding()).getValue();
        } else {
            // A V2 page always goes through bbos: each non-empty level section gets a
            // little-endian length prefix, followed by the data.
            bbos.reserveAndClearBuffer(pageSize);
            bb = bbos.buf;
            DataPageV2 p = (DataPageV2)page;
            if (maxRepLevel > 0) {
                bbos.writeInt((int)p.getRepetitionLevels().size());
                p.getRepetitionLevels().writeAllTo(bbos);
            }
            if (maxDefLevel > 0) {
                bbos.writeInt((int)p.getDefinitionLevels().size());
                p.getDefinitionLevels().writeAllTo(bbos);
            }
            p.getData().writeAllTo(bbos);
            encoding = converter.getEncoding(p.getDataEncoding()).getValue();
        }
        // The value count of the page, which can be greater than zero even when the page contains
        // only nulls.
        return page.getValueCount();
    }

    /**
     * Grows the child byte buffer of an array vector and returns its address. The address can
     * change after reserve.
     */
    private long reserveArrayJNI(int sz) {
        currentVector.arrayData().reserve(sz);
        return OffHeapColumnVectorEdge.getDataPointer((OffHeapColumnVector) currentVector.arrayData());
    }

    /**
     * Sets levelsLength and grows both level buffers to a shared capacity. Growth takes length
     * when doubling would overflow or would still fall short; otherwise it doubles. For example,
     * capacity 1000 becomes 2000 for a length of 1500, and 2500 for a length of 2500.
     */
    private void reserveLevels(int length) {
        levelsLength = length;
        if (length > levelsCapacity) {
            int prevCapacity = levelsCapacity;
            levelsCapacity = levelsCapacity > (Integer.MAX_VALUE / 2) || length >= levelsCapacity * 2 ? length :
                    levelsCapacity * 2;
            if (defLevelsPtr != 0)
                defLevelsPtr = Platform.reallocateMemory(defLevelsPtr, prevCapacity, levelsCapacity);
            else
                defLevelsPtr = Platform.allocateMemory(levelsCapacity);
            if (repLevelsPtr != 0)
                repLevelsPtr = Platform.reallocateMemory(repLevelsPtr, prevCapacity, levelsCapacity);
            else
                repLevelsPtr = Platform.allocateMemory(levelsCapacity);
            // Addresses may have moved, so both slots are rewritten after any growth.
            setNativeDefLevelsPtr(defLevelsPtr);
            setNativeRepLevelsPtr(repLevelsPtr);
        }
    }

    /**
     * Grows the scratch area, the vector, and any dictionary id vector, then rewrites every
     * pointer slot, since any of them may have moved. Returns nativeState because the state block
     * itself may have moved.
     */
    private long reserveVectorJNI(long size, int nativeStateSize) {
        // Sizes above the int range cannot be held by a vector, so they are rejected before the
        // int cast.
        if (size > Integer.MAX_VALUE)
            WritableColumnVectorEdge.throwVectorTooLongException(size);
        int requiredSize = (int)size;

        // The second argument is handed to reserveNativeState as a slot count.
        reserveNativeState(nativeStateSize);

        currentVector.reserve(requiredSize);
        // Ids exist only if readBatch reserved them for a dictionary column.
        OffHeapColumnVector ids = (OffHeapColumnVector)currentVector.getDictionaryIds();
        if (ids != null) {
            ids.reserve(requiredSize);
            setNativeIdsPtr(OffHeapColumnVectorEdge.getDataPointer(ids));
        }

        if (WritableColumnVectorEdge.isArray(currentVector)) {
            setNativeOffsetsPtr(OffHeapColumnVectorEdge.getOffsetDataPointer(currentVector));
            setNativeLengthsPtr(OffHeapColumnVectorEdge.getLengthDataPointer(currentVector));
            OffHeapColumnVector data = (OffHeapColumnVector)currentVector.arrayData();
            setNativeDataPtr(OffHeapColumnVectorEdge.getDataPointer(data));
        } else
            setNativeDataPtr(OffHeapColumnVectorEdge.getDataPointer(currentVector));
        setNativeNullsPtr(OffHeapColumnVectorEdge.getNullsPointer(currentVector));

        // Level buffers grow with the vector so that every row has a level byte.
        if (this.savingLevels)
            reserveLevels(requiredSize);

        return nativeState;
    }

    /**
     * Marks a cached page entry as failed. It has no effect for other page readers.
     */
    private void setEntryErrorJNI() {
        if (pageReader instanceof CachingPageReadStore.CachedPageReader) {
            CachingPageReadStore.CachedPageReader cr = (CachingPageReadStore.CachedPageReader)pageReader;
            cr.setEntryError();
        }
    }

    /**
     * For array vectors, sets the child's append count before decoding, so byte arrays land after
     * elements already written, and returns the new count. Non-array vectors return 0. The second
     * argument is used as a count, so the rows decoded are start to start+end-1.
     */
    private int decodeDictionaryIdsJNI(int start, int end, int elements_appended) {
        if (WritableColumnVectorEdge.isArray(currentVector))
            WritableColumnVectorEdge.setElementsAppended(currentVector.arrayData(), elements_appended);
        decodeDictionaryIds(start, end, currentVector, currentVector.getDictionaryIds());
        return WritableColumnVectorEdge.isArray(currentVector) ? currentVector.arrayData().getElementsAppended() : 0;
    }

    /**
     * Replaces the ids in rows rowId to rowId+num-1 with dictionary values, chosen by physical
     * type and then by read type. Null rows are skipped. Date and timestamp branches apply the
     * same rebasing as rebaseDateTimeBatch.
     */
    private void decodeDictionaryIds(int rowId, int num, WritableColumnVector column,
            WritableColumnVector dictionaryIds) {
      // With CORRECTED, dates and MICROS timestamps take the plain copy branch.
      boolean correctedRebase = "CORRECTED".equals(datetimeRebaseMode);
        switch (descriptor.getPrimitiveType().getPrimitiveTypeName()) {
            case INT32:
                if (column.dataType() == DataTypes.IntegerType || DecimalType.is32BitDecimalType(column.dataType()) ||
                    (column.dataType() == DataTypes.DateType && correctedRebase)
                        || column.dataType() instanceof YearMonthIntervalType) {
                    for (int i = rowId; i < rowId + num; ++i) {
                        if (!column.isNullAt(i)) {
                            column.putInt(i, dictionary.decodeToInt(dictionaryIds.getDictId(i)));
                        }
                    }
                } else if (column.dataType() == DataTypes.LongType) {
                    // Unsigned widening. A stored -1 becomes 4294967295.
                    for (int i = rowId; i < rowId + num; ++i) {
                        if (!column.isNullAt(i)) {
                            column.putLong(i, Integer.toUnsignedLong(dictionary.decodeToInt(dictionaryIds.getDictId(i))));
                        }
                    }
                } else if (column.dataType() == DataTypes.DateType) {
                    // Reached only when the mode is not CORRECTED, since CORRECTED dates matched
                    // the first branch.
                    boolean failIfRebase2 = "EXCEPTION".equals(datetimeRebaseMode);
                    for (int i = rowId; i < rowId + num; ++i) {
                        if (!column.isNullAt(i)) {
                            column.putInt(i, VectorizedColumnReader.rebaseDays(dictionary.decodeToInt(dictionaryIds.getDictId(i)), failIfRebase2));
                        }
                    }
                } else if (column.dataType() == DataTypes.ByteType) {
                    // Narrowing keeps the low bits. A stored 300 read as a byte gives 44.
                    for (int i = rowId; i < rowId + num; ++i) {
                        if (!column.isNullAt(i)) {
                            column.putByte(i, (byte)dictionary.decodeToInt(dictionaryIds.getDictId(i)));
                        }
                    }
                } else if (column.dataType() == DataTypes.ShortType) {
                    for (int i = rowId; i < rowId + num; ++i) {
                        if (!column.isNullAt(i)) {
                            column.putShort(i, (short)dictionary.decodeToInt(dictionaryIds.getDictId(i)));
                        }
                    }
                } else {
                    throw new UnsupportedOperationException("Unimplemented type: " + column.dataType());
                }
                break;

            case INT64:

                // MILLIS timestamps are not in this branch even under CORRECTED, because they
                // still need conversion to micros.
                if (column.dataType() == DataTypes.LongType ||
                    DecimalType.is64BitDecimalType(column.dataType()) ||
                    (VectorizedColumnReader.isTimestampTypeMatched(logicalTypeAnnotation, LogicalTypeAnnotation.TimeUnit.MICROS) && correctedRebase) ||
                    column.dataType() instanceof DayTimeIntervalType) {
                    for (int i = rowId; i < rowId + num; ++i) {
                        if (!column.isNullAt(i)) {
                            column.putLong(i, dictionary.decodeToLong(dictionaryIds.getDictId(i)));
                        }
                    }
                  } else if (VectorizedColumnReader.isUnsignedIntTypeMatched(logicalTypeAnnotation, 64)) {
                    // Stored as unsigned big-endian bytes. A stored -1 becomes
                    // 18446744073709551615, which is 9 bytes: a zero sign byte followed by eight
                    // 0xFF bytes.
                    for (int i = rowId; i < rowId + num; ++i) {
                        if (!column.isNullAt(i)) {
                            long v = dictionary.decodeToLong(dictionaryIds.getDictId(i));
                            column.putByteArray(i, new BigInteger(Long.toUnsignedString(v)).toByteArray());
                        }
                    }
                } else if (VectorizedColumnReader.isTimestampTypeMatched(logicalTypeAnnotation, LogicalTypeAnnotation.TimeUnit.MICROS)) {
                    // Reached only when the mode is not CORRECTED.
                    VectorizedColumnReader.validateTimestampType(logicalTypeAnnotation, column.dataType());
                    // Read INT64 (TIMESTAMP_MICROS)
                    boolean failIfRebase2 = "EXCEPTION".equals(datetimeRebaseMode);
                      for (int i = rowId; i < rowId + num; ++i) {
                        if (!column.isNullAt(i)) {
                          column.putLong(i, VectorizedColumnReader.rebaseMicros(
                              dictionary.decodeToLong(dictionaryIds.getDictId(i)), failIfRebase2, datetimeRebaseTz));
                        }
                      }
                } else if (VectorizedColumnReader.isTimestampTypeMatched(logicalTypeAnnotation, LogicalTypeAnnotation.TimeUnit.MILLIS)) {
                    VectorizedColumnReader.validateTimestampType(logicalTypeAnnotation, column.dataType());
                    // Values go through microsFromMillisDependingOnDictionaryType, and are rebased
                    // afterwards only when the mode is not CORRECTED.
                    if ("CORRECTED".equals(datetimeRebaseMode)) {
                        for (int i = rowId; i < rowId + num; ++i) {
                            if (!column.isNullAt(i)) {
                                long v = dictionary.decodeToLong(dictionaryIds.getDictId(i));
                                column.putLong(i, microsFromMillisDependingOnDictionaryType(dictionary, v));
                            }
                        }
                    } else {
                        boolean failIfRebase2 = "EXCEPTION".equals(datetimeRebaseMode);
                        for (int i = rowId; i < rowId + num; ++i) {
                            if (!column.isNullAt(i)) {
                                long v = dictionary.decodeToLong(dictionaryIds.getDictId(i));
                                long millis = microsFromMillisDependingOnDictionaryType(dictionary, v);
                                column.putLong(
                                    i,
                                    VectorizedColumnReader.rebaseMicros(millis, failIfRebase2, datetimeRebaseTz));
                            }
                        }
                    }
                } else {
                    throw new UnsupportedOperationException("Unimplemented type: " + column.dataType());
                }
                break;

            // FLOAT and DOUBLE copy directly, whatever the read type.
            case FLOAT:
                for (int i = rowId; i < rowId + num; ++i) {
                    if (!column.isNullAt(i)) {
                        column.putFloat(i, dictionary.decodeToFloat(dictionaryIds.getDictId(i)));
                    }
                }
                break;
            case DOUBLE:
                for (int i = rowId; i < rowId + num; ++i) {
                    if (!column.isNullAt(i)) {
                        column.putDouble(i, dictionary.decodeToDouble(dictionaryIds.getDictId(i)));
                    }
                }
                break;

            case INT96:
                // TimestampNTZType is handed to convertErrorForTimestampNTZ, and no rows are
                // written in this method.
                if (column.dataType() == DataTypes.TimestampNTZType) {
                    VectorizedColumnReader.convertErrorForTimestampNTZ(
                            descriptor.getPrimitiveType().getPrimitiveTypeName().name());
                } else if (column.dataType() == DataTypes.TimestampType) {
                    if ("CORRECTED".equals(int96RebaseMode)) {
                        // A NativeDictionary already yields micros as a long. Other dictionaries
                        // yield the 12-byte INT96 value, which binaryToSQLTimestamp converts.
                        if (dictionary instanceof NativeDictionary) {
                            for (int i = rowId; i < rowId + num; ++i) {
                                if (!column.isNullAt(i)) {
                                    column.putLong(i, dictionary.decodeToLong(dictionaryIds.getDictId(i)));
                                }
                            }
                        } else {
                            for (int i = rowId; i < rowId + num; ++i) {
                                if (!column.isNullAt(i)) {
                                    column.putLong(i, ParquetRowConverter.binaryToSQLTimestamp(dictionary.decodeToBinary(dictionaryIds.getDictId(i))));
                                }
                            }
                        }
                    } else {
                        // Same split as above, followed by an INT96 rebase in the configured time
                        // zone.
                        boolean failIfRebase2 = "EXCEPTION".equals(int96RebaseMode);
                        if (dictionary instanceof NativeDictionary) {
                            for (int i = rowId; i < rowId + num; ++i) {
                                if (!column.isNullAt(i)) {
                                    column.putLong(i, VectorizedColumnReader.rebaseInt96(
                                        dictionary.decodeToLong(dictionaryIds.getDictId(i)), failIfRebase2, int96RebaseTz));
                                }
                            }
                        } else {
                            for (int i = rowId; i < rowId + num; ++i) {
                                if (!column.isNullAt(i)) {
                                    column.putLong(i, VectorizedColumnReader.rebaseInt96(
                                        ParquetRowConverter.binaryToSQLTimestamp(dictionary.decodeToBinary(dictionaryIds.getDictId(i))), failIfRebase2, int96RebaseTz));
                                }
                            }
                        }
                    }
                } else {
                    throw new UnsupportedOperationException("INT96 column is not Timestamp type");
                }
                break;

            case BINARY:
                // Decimals that fit in an int or long store the unscaled value. Every other read
                // type gets the raw bytes.
                if (DecimalType.is32BitDecimalType(column.dataType())) {
                    for (int i = rowId; i < rowId + num; ++i) {
                        if (!column.isNullAt(i)) {
                            column.putInt(i, (int) ParquetRowConverter.binaryToUnscaledLong(
                                    dictionary.decodeToBinary(dictionaryIds.getDictId(i))));
                        }
                    }
                } else if (DecimalType.is64BitDecimalType(column.dataType())) {
                    for (int i = rowId; i < rowId + num; ++i) {
                        if (!column.isNullAt(i)) {
                            column.putLong(i, ParquetRowConverter.binaryToUnscaledLong(
                                    dictionary.decodeToBinary(dictionaryIds.getDictId(i))));
                        }
                    }
                } else {
                    for (int i = rowId; i < rowId + num; ++i) {
                        if (!column.isNullAt(i)) {
                            column.putByteArray(i, dictionary.decodeToBinary(dictionaryIds.getDictId(i)).getBytes());
                        }
                    }
                }
                break;

            case FIXED_LEN_BYTE_ARRAY:
                // Same decimal handling as BINARY. Raw bytes are copied only for byte-array
                // decimals and BinaryType.
                if (DecimalType.is32BitDecimalType(column.dataType())) {
                    for (int i = rowId; i < rowId + num; ++i) {
                        if (!column.isNullAt(i)) {
                            column.putInt(i, (int) ParquetRowConverter.binaryToUnscaledLong(
                                    dictionary.decodeToBinary(dictionaryIds.getDictId(i))));
                        }
                    }
                } else if (DecimalType.is64BitDecimalType(column.dataType())) {
                    for (int i = rowId; i < rowId + num; ++i) {
                        if (!column.isNullAt(i)) {
                            column.putLong(i, ParquetRowConverter.binaryToUnscaledLong(
                                    dictionary.decodeToBinary(dictionaryIds.getDictId(i))));
                        }
                    }
                } else if (DecimalType.isByteArrayDecimalType(column.dataType()) || column.dataType() == DataTypes.BinaryType) {
                    for (int i = rowId; i < rowId + num; ++i) {
                        if (!column.isNullAt(i)) {
                            column.putByteArray(i, dictionary.decodeToBinary(dictionaryIds.getDictId(i)).getBytes());
                        }
                    }
                } else {
                    // Any read type not handled above ends here.
                    throw new UnsupportedOperationException();
                }
                break;

            default:
                throw new UnsupportedOperationException("Unsupported type: " + descriptor.getPrimitiveType().getPrimitiveTypeName());
        }
    }

    /**
     * Reports the result of the static initializer, including the version check.
     */
    public static boolean isNativeCodeLoaded() { return libraryLoaded; }

    /**
     * Extracts the library from a class resource into a temporary file and loads it from there.
     * getResourceAsStream resolves a name without a leading slash relative to this class's
     * package.
     */
    private static void loadLibraryFromResource(String libName) throws IOException {
        InputStream is = NativeColumnReader.class.getResourceAsStream(libName);
        if (is == null)
            throw new FileNotFoundException("Cannot find resource " + libName);
        // The temporary file gets a random name with the given prefix and suffix.
        File tempfile = File.createTempFile("parquet", ".so");
        if (!tempfile.exists())
            throw new FileNotFoundException("Cannot create a temporary file for the native library");
        // The extracted copy is removed when the JVM exits normally.
        tempfile.deleteOnExit();
        IOUtils.copy(is, new FileOutputStream(tempfile));
        System.load(tempfile.getAbsolutePath());
    }
}
