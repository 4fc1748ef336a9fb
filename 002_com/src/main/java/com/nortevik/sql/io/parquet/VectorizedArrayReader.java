package com.nortevik.sql.io.parquet;

import java.io.IOException;

import org.apache.parquet.VersionParser;
import org.apache.parquet.schema.Type;
import org.apache.spark.sql.execution.vectorized.WritableColumnVector;

/**
 * Columnar Array Reader. Wraps a nested VectorizedFieldReader
 * which reads the elements of the array.
 * Following example steps on accepting such schemas.
 * <p>
 * Inputs:
 * schema = optional group <key> (LIST) {
 * repeated group list {
 * optional <primitiveType> element;
 * }
 * }
 * <p>
 * definitionLevel = 1
 * repetitionLevel = 1
 * maxDepth = 2 (depth of element column in the schema)
 */
public final class VectorizedArrayReader extends VectorizedFieldReader {
  /**
   * definitionLevel and repetitionLevel hold the element's levels, one repetition deeper than the
   * array.
   */
  private VectorizedFieldReader child;
  private boolean nullable; // is the array nullable
  private int definitionLevel; // definition level of the list
  private int repetitionLevel; // repetition level of the list
  private int minDefLevel; // current batch has to have at least this definition level

  private VectorizedLevelsReader definitionAndRepetitionReader;

  public static VectorizedArrayReader getReader(Type arrayColumn,
                                                Type field,
                                                DatabricksVectorizedParquetRecordReader.Columns columns,
                                                int definitionLevel,
                                                int repetitionLevel,
                                                int minDefLevel,
                                                ParquetReaderConfiguration config,
                                                boolean skipRepeated,
                                                String filePath,
                                                final String createdBy,
                                                final String defaultTimeZoneId,
                                                final String parquetInt96TimeZoneConversionMode,
                                                final VersionParser.ParsedVersion parsedVersion) throws IOException {
    // The child has one more repetition level, and one more definition level
    // (two if the array itself is nullable)

    boolean nullable = arrayColumn.isRepetition(Type.Repetition.OPTIONAL);
    // element is either at current depth or last repetition
    int childDefinitionLevel = definitionLevel + (nullable ? 2 : 1);
    // For a top-level optional list (levels 0 and 0) the element reader gets definition level 2
    // and repetition level 1. A required list gives 1 and 1.
    int childRepetitionLevel = repetitionLevel + 1;

    // recursively reads within this
    VectorizedFieldReader child =
      VectorizedFieldReader.getReader(
        field,
        columns,
        childDefinitionLevel,
        childRepetitionLevel,
        childDefinitionLevel,
        config,
        skipRepeated,
        filePath,
        createdBy,
        defaultTimeZoneId,
        parquetInt96TimeZoneConversionMode,
        parsedVersion);

    // Without an element reader there is no array reader, and the null is passed up.
    if (null != child) {
      // The array walks the same levels stream as its element reader, so both see one batch.
      VectorizedLevelsReader definitionAndRepetitionReader = child.getDefinitionAndRepetitionReader();
      return new VectorizedArrayReader(
        child,
        nullable,
        childDefinitionLevel,
        childRepetitionLevel,
        minDefLevel, definitionAndRepetitionReader);
    } else {
      return null;
    }
  }

  private VectorizedArrayReader(VectorizedFieldReader child,
                                boolean nullable,
                                int definitionLevel,
                                int repetitionLevel,
                                int minDefLevel,
                                VectorizedLevelsReader definitionAndRepetitionReader) throws IOException {
    this.child = child;
    this.nullable = nullable;
    this.definitionLevel = definitionLevel;
    this.repetitionLevel = repetitionLevel;
    this.minDefLevel = minDefLevel;
    this.definitionAndRepetitionReader = definitionAndRepetitionReader;
  }

  @Override
  public VectorizedLevelsReader getDefinitionAndRepetitionReader() {
    return this.definitionAndRepetitionReader;
  }

  @Override
  public int readBatch(int total, WritableColumnVector column) throws IOException {
    // The element values go to child vector 0. Reading them first loads this batch's levels, which
    // readCounts and readNulls then walk.
    child.readBatch(total, column.getChild(0));
    // readCounts() before readNulls() because readNulls() fetches the repetition, definition
    // from the underlying reader
    int elementCount = readCounts(column, definitionLevel, repetitionLevel, minDefLevel);

    // Here we need a definitionLevel -1 check to confirm this array is non-null
    if (nullable) {
      // repetitionLevel - 1 keeps only entries that start an array, so there is one null flag per
      // row counted above.
      readNulls(elementCount, column, definitionLevel -1, repetitionLevel - 1, minDefLevel);
    }

    // readCounts returns the number of arrays, i.e. rows, not elements.
    return elementCount;
  }

  @Override
  public void close() {
    child.close();
  }
}
