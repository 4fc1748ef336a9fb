/*
 * Reads a batch of a Parquet struct column by giving each field its own child reader, which writes
 * into the child vector with the same index. getReader builds a reader for every field, raising
 * the definition level only when the struct is optional and keeping the parent's repetition level.
 * It returns null when every field is skipped, and otherwise takes its levels reader from the
 * lowest-indexed present child. readBatch reads the present children, fills skipped fields with
 * nulls when inside a repeated context, and then marks nulls for an optional struct.
 */
package com.nortevik.sql.io.parquet;

import java.io.IOException;

import org.apache.parquet.VersionParser;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.Type;
import org.apache.spark.sql.execution.vectorized.WritableColumnVector;

public final class VectorizedStructReader extends VectorizedFieldReader {
  // These are the children of a struct
  // A child reader will be null if that field is being ignored.
  private VectorizedFieldReader[] children;
  /**
   * True when the struct group itself is OPTIONAL; only then does readBatch call readNulls.
   */
  private boolean nullable;
  /**
   * Parent level plus one when nullable; this value is passed to the children as their parent
   * level and is also used by readNulls.
   */
  private int definitionLevel;
  /**
   * Equal to the parent's repetition level, since a struct does not repeat; a value above 0 means
   * the struct sits inside a repeated field.
   */
  private int repetitionLevel;
  private int minDefinitionLevel;

  private VectorizedLevelsReader definitionAndRepetitionReader;

  public static VectorizedStructReader getReader(
      GroupType type,
      DatabricksVectorizedParquetRecordReader.Columns columns,
      int parentDefinitionLevel,
      int parentRepetitionLevel,
      int minDefinitionLevel,
      ParquetReaderConfiguration conf,
      String tablePath,
      String schema,
      String filePath,
      String fallbackExceptionRegex,
      VersionParser.ParsedVersion writerVersion) throws IOException {
    // Construct the appropriate readers for children.
    VectorizedFieldReader[] children = new VectorizedFieldReader[type.getFieldCount()];
    boolean nullable = type.isRepetition(Type.Repetition.OPTIONAL);
    // Only optionality adds a definition level. For example, a parent level of 1 stays 1 for a
    // required struct and becomes 2 for an optional one.
    int newParentDefinitionLevel = parentDefinitionLevel;
    if (nullable) {
      newParentDefinitionLevel++;
    }

    for (int i = 0; i < children.length; ++i) {
      // Index i matches field i and child vector i. A null entry marks a skipped field and stays
      // in the array so the indexes keep lining up. Unlike the map reader, the minimum definition
      // level is passed down unchanged.
      children[i] = VectorizedFieldReader.getReader(
          type.getFields().get(i),
          columns,
          newParentDefinitionLevel,
          parentRepetitionLevel,
          minDefinitionLevel,
          conf,
          tablePath,
          schema,
          filePath,
          fallbackExceptionRegex,
          writerVersion);
    }
    // If all the fields are being skipped, drop this index.
    for (int i = 0; i < children.length; ++i) {
      if (children[i] != null) {
        // load the levels reader from the first child.
        VectorizedLevelsReader levelsReader = children[i].getDefinitionAndRepetitionReader();

        return new VectorizedStructReader(
            children,
            nullable,
            newParentDefinitionLevel,
            parentRepetitionLevel,
            minDefinitionLevel,
            levelsReader);
      }
    }
    // Also, drop this if none of the fields must be read.
    return null;
  }

  private VectorizedStructReader(
      VectorizedFieldReader[] children,
      boolean nullable,
      int definitionLevel,
      int repetitionLevel,
      int minDefinitionLevel,
      VectorizedLevelsReader definitionAndRepetitionReader)
      throws IOException {
    this.children = children;
    this.nullable = nullable;
    this.definitionLevel = definitionLevel;
    this.repetitionLevel = repetitionLevel;
    this.minDefinitionLevel = minDefinitionLevel;
    this.definitionAndRepetitionReader = definitionAndRepetitionReader;
  }

  @Override
  public VectorizedLevelsReader getDefinitionAndRepetitionReader() {
    return definitionAndRepetitionReader;
  }

  @Override
  public int readBatch(int total, WritableColumnVector column) throws IOException {
    // num is taken from the first present child; later children are only compared to it by
    // assertions, which run only when Java assertions are enabled.
    int num = 0;
    boolean isFilled = false;
    for (int i = 0; i < children.length; ++i) {
      if (children[i] != null) {
        int childNum = children[i].readBatch(total, column.getChild(i));
        if (!isFilled) {
          num = childNum;
          isFilled = true;
        } else {
          assert (childNum == num);
        }
      }
    }
    assert (isFilled);
    // Inside a repeated context, the struct vector and each skipped field's vector are reserved
    // for num entries and filled with nulls, so all child vectors cover the same num positions. At
    // the top level this step is skipped.
    if (repetitionLevel > 0) {
      column.reserve(num);
      for (int i = 0; i < children.length; ++i) {
        if (children[i] == null) {
          column.getChild(i).reserve(num);
          column.getChild(i).putNulls(0, num);
        }
      }
    }
    if (nullable) {
      // Unlike the map reader, nulls here use the struct's own definition level with no offset.
      readNulls(num, column, definitionLevel, repetitionLevel, minDefinitionLevel);
    }
    return num;
  }

  @Override
  public void close() {
    // Skipped fields have no reader, so only present children are closed.
    for (VectorizedFieldReader child : children) {
      if (child != null) {
        child.close();
      }
    }
  }
}
