/*
 * Reads a batch of a Parquet map column into a vectorized column. It hands keys to one child
 * reader and values to another, then works out the number of rows and, for an optional map, the
 * nulls. getReader builds both child readers one nesting level deeper than the parent and returns
 * null when either child is dropped. The map reuses the key reader's levels reader instead of
 * making its own. readBatch fills both child vectors before calling the inherited readCounts and
 * readNulls with the stored levels, and close closes both children.
 */
package com.nortevik.sql.io.parquet;

import java.io.IOException;

import org.apache.parquet.VersionParser;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.Type;
import org.apache.spark.sql.execution.vectorized.WritableColumnVector;

public class VectorizedMapReader extends VectorizedFieldReader {
  // These are the key and value readers. They should have the same number of rows.
  private VectorizedFieldReader keyReader;
  private VectorizedFieldReader valueReader;
  /**
   * True when the inner repeated group is OPTIONAL; only then does readBatch also call readNulls.
   */
  private boolean nullable;
  /**
   * Level at which key and value entries are defined: parentDefinitionLevel + 1, plus one more
   * when nullable, so a parent level of 0 gives 1, or 2 when optional.
   */
  private int definitionLevel;
  private int repetitionLevel;
  /**
   * Passed through unchanged from getReader to readCounts and readNulls, whereas both children
   * receive the deeper definition level as their own minimum.
   */
  private int minDefLevel;

  /**
   * The key reader's levels reader, shared rather than created here.
   */
  private VectorizedLevelsReader definitionAndRepetitionReader;

  public static VectorizedMapReader getReader(
      Type innerType,
      GroupType type,
      DatabricksVectorizedParquetRecordReader.Columns columns,
      int parentDefinitionLevel,
      int parentRepetitionLevel,
      int minDefLevel,
      ParquetReaderConfiguration conf,
      String tablePath,
      String schema,
      String filePath,
      String fallbackExceptionRegex,
      VersionParser.ParsedVersion writerVersion) throws IOException {
    // Three level scheme.
    // Here we are trying to construct two field readers, one each for the key and value columns.
    boolean nullable = innerType.isRepetition(Type.Repetition.OPTIONAL);
    // The repeated key/value group adds one definition and one repetition level. For example,
    // parent levels (0, 0) give children (1, 1) for a required map and (2, 1) for an optional one.
    int newParentDefinitionLevel = parentDefinitionLevel + 1;
    int newParentRepetitionLevel = parentRepetitionLevel + 1;
    if (nullable) {
      newParentDefinitionLevel++;
    }

    // Field 0 of the group is read as the key and field 1 as the value; both children get
    // identical levels, using the new definition level also as their minimum.
    VectorizedFieldReader keyReader = VectorizedFieldReader.getReader(
        type.getFields().get(0),
        columns,
        newParentDefinitionLevel,
        newParentRepetitionLevel,
        newParentDefinitionLevel,
        conf,
        tablePath,
        schema,
        filePath,
        fallbackExceptionRegex,
        writerVersion);
    VectorizedFieldReader valueReader = VectorizedFieldReader.getReader(
        type.getFields().get(1),
        columns,
        newParentDefinitionLevel,
        newParentRepetitionLevel,
        newParentDefinitionLevel,
        conf,
        tablePath,
        schema,
        filePath,
        fallbackExceptionRegex,
        writerVersion);
    // If either the keyReader or the valueReader is null, drop this index.
    if (keyReader == null || valueReader == null) {
      return null;
    }

    // Only the key reader's levels are kept; the value reader's levels reader is not used by this
    // class.
    VectorizedLevelsReader levelsReader = keyReader.getDefinitionAndRepetitionReader();

    return new VectorizedMapReader(
        keyReader,
        valueReader,
        nullable,
        newParentDefinitionLevel,
        newParentRepetitionLevel,
        minDefLevel,
        levelsReader);
  }

  private VectorizedMapReader(
      VectorizedFieldReader keyReader,
      VectorizedFieldReader valueReader,
      boolean nullable,
      int definitionLevel,
      int repetitionLevel,
      int minDefLevel,
      VectorizedLevelsReader levelsReader) throws IOException {
    this.keyReader = keyReader;
    this.valueReader = valueReader;
    this.nullable = nullable;
    this.definitionLevel = definitionLevel;
    this.repetitionLevel = repetitionLevel;
    this.minDefLevel = minDefLevel;
    this.definitionAndRepetitionReader = levelsReader;
  }

  @Override
  public VectorizedLevelsReader getDefinitionAndRepetitionReader() {
    return definitionAndRepetitionReader;
  }

  @Override
  public int readBatch(int total, WritableColumnVector column) throws IOException {
    // Keys go into child vector 0 and values into child vector 1. Each call returns an entry
    // count, and the two counts must agree because every entry pairs one key with one value.
    int keySizes = keyReader.readBatch(total, column.getChild(0));
    int valueSizes = valueReader.readBatch(total, column.getChild(1));
    if (keySizes != valueSizes) {
      throw new IOException("The number of keys and values read from a Map column does not match.");
    }
    // The row count from readCounts, not the entry count from the children, is what this method
    // returns. For example, two maps holding three entries in total give 3 entries but 2 rows.
    int numRows = readCounts(column, this.definitionLevel, this.repetitionLevel, this.minDefLevel);
    if (nullable) {
      // Nulls are read one level shallower in both definition and repetition than the entries. For
      // example, definitionLevel 2 and repetitionLevel 1 are passed as 1 and 0.
      readNulls(numRows, column, this.definitionLevel - 1, this.repetitionLevel - 1, this.minDefLevel);
    }
    return numRows;
  }

  @Override
  public void close() {
    if (keyReader != null) {
      keyReader.close();
    }
    if (valueReader != null) {
      valueReader.close();
    }
  }
}
