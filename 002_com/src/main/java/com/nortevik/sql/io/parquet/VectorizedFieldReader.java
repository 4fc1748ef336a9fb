package com.nortevik.sql.io.parquet;

import java.io.Closeable;
import java.io.IOException;

import org.apache.parquet.VersionParser;
import org.apache.parquet.column.Dictionary;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.OriginalType;
import org.apache.parquet.schema.Type;
import org.apache.spark.sql.catalyst.util.DateTimeUtils;
import org.apache.spark.sql.execution.datasources.parquet.NativeDictionary;
import org.apache.spark.sql.execution.vectorized.WritableColumnVector;

/**
 * Hierarchical Vectorized Reader. Different column readers (i.e. struct, array, map, and primitive)
 * can extend this class in order to read level-matched blocks of parquet rows as columnar batches.
 */
public abstract class VectorizedFieldReader implements Closeable {
  /**
   * Fills column from the current batch and returns the number of entries written at this level.
   */
  public abstract int readBatch(int total, WritableColumnVector column) throws IOException;

  /**
   * Nested readers built over one leaf column share its levels reader.
   */
  public abstract VectorizedLevelsReader getDefinitionAndRepetitionReader();

  /**
   * Same as the full overload with skipRepeated false, so a bare repeated field becomes an array.
   */
  static VectorizedFieldReader getReader(Type type,
                                         DatabricksVectorizedParquetRecordReader.Columns cols,
                                         int definitionLevel,
                                         int repetitionLevel,
                                         int minDefLevel,
                                         ParquetReaderConfiguration config,
                                         String filePath,
                                         String createdBy,
                                         String defaultTimeZoneId,
                                         String parquetInt96TimeZoneConversionMode,
                                         VersionParser.ParsedVersion parsedVersion) throws IOException {
    return getReader(type, cols, definitionLevel, repetitionLevel, minDefLevel, config, false,
        filePath, createdBy, defaultTimeZoneId, parquetInt96TimeZoneConversionMode, parsedVersion);
  }

  /**
   * @param type parquet type
   * @param cols array of columns to read
   * @param definitionLevel each field reader reads Column definitionLevel. Root is at 0.
   * @param repetitionLevel each field reader reads Column repetitionLevel. Root is at 0.
   * @param itemDefinitionLevel each nested field reader reads the definition level for its child fields
   * @param config configs for reading parquet fields
   * @param skipRepeated if true, a repeated field is not wrapped in an array reader
   * @param filePath path of parquet file
   * @return an instance of one of the nested field readers (Struct, Map, Array, Primitive)
   * @throws IOException when things go wrong.
   */
  protected static VectorizedFieldReader getReader(Type type,
                                                   DatabricksVectorizedParquetRecordReader.Columns cols,
                                                   int definitionLevel,
                                                   int repetitionLevel,
                                                   int itemDefinitionLevel,
                                                   ParquetReaderConfiguration config,
                                                   boolean skipRepeated,
                                                   String filePath,
                                                   final String createdBy,
                                                   final String defaultTimeZoneId,
                                                   final String parquetInt96TimeZoneConversionMode,
                                                   final VersionParser.ParsedVersion parsedVersion) throws IOException {
    VectorizedFieldReader reader = null;

    // LIST is checked before REPEATED. In a 3-level list the repeated group is unwrapped to reach
    // the element. In a 2-level list the repeated child is the element itself, so it is passed
    // with skipRepeated true to avoid wrapping it twice.
    if (type.getOriginalType() == OriginalType.LIST) {
      Type childType = type.asGroupType().getFields().get(0);
      boolean is3LevelArray = DatabricksVectorizedParquetRecordReader.parquetListIs3Level(type);
      if (is3LevelArray) {
        childType = childType.asGroupType().getFields().get(0);
      }
      reader =
        VectorizedArrayReader.getReader(
          type,
          childType,
          cols,
          definitionLevel,
          repetitionLevel,
          itemDefinitionLevel,
          config,
          !is3LevelArray,
          filePath,
          createdBy,
          defaultTimeZoneId,
          parquetInt96TimeZoneConversionMode,
          parsedVersion);
    } else if (type.isRepetition(Type.Repetition.REPEATED) && !skipRepeated) {
      // An unannotated repeated field is an array of itself. skipRepeated true keeps the recursive
      // call on the same type from landing here again.
      reader =
        VectorizedArrayReader.getReader(
          type,
          type,
          cols,
          definitionLevel,
          repetitionLevel,
          itemDefinitionLevel,
          config,
          true,
          filePath,
          createdBy,
          defaultTimeZoneId,
          parquetInt96TimeZoneConversionMode,
          parsedVersion);
    } else if (type.isPrimitive()) {
      // parsedVersion is passed only to the non-native reader.
      if (config.nativeReaderEnabled()) {
        reader =
          NativeColumnReader.getReader(
            type, cols, definitionLevel, repetitionLevel, itemDefinitionLevel,
            filePath, createdBy, defaultTimeZoneId,
            parquetInt96TimeZoneConversionMode,
            config.nativeDictionaryEnabled());
      } else {
        reader =
          VectorizedColumnReader.getReader(
            type, cols, definitionLevel, repetitionLevel, itemDefinitionLevel,
            filePath, createdBy, defaultTimeZoneId, parquetInt96TimeZoneConversionMode,
            config.nativeDictionaryEnabled(), parsedVersion);
      }
    } else if (type.getOriginalType() == OriginalType.MAP ||
                 type.getOriginalType() == OriginalType.MAP_KEY_VALUE) {
      // The first field of a map group is the repeated key/value group.
      GroupType repeatedGroupType = type.asGroupType().getFields().get(0).asGroupType();
      reader = VectorizedMapReader.getReader(
        type,
        repeatedGroupType,
        cols,
        definitionLevel,
        repetitionLevel,
        itemDefinitionLevel,
        config,
        filePath,
        createdBy,
        defaultTimeZoneId,
        parquetInt96TimeZoneConversionMode,
        parsedVersion);
    } else {
      // Any other group is read as a struct.
      reader = VectorizedStructReader.getReader(
        type.asGroupType(), cols, definitionLevel, repetitionLevel, itemDefinitionLevel,
        config, filePath, createdBy, defaultTimeZoneId, parquetInt96TimeZoneConversionMode,
        parsedVersion);
    }

    return reader;
  }

  /**
   * count must equal the number of level entries that pass the filter below; the assert checks
   * this.
   */
  protected void readNulls(int count,
                        WritableColumnVector column,
                        int defLevel,
                        int repLevel,
                        int minDefLevel) {

    VectorizedLevelsReader levelsReader = getDefinitionAndRepetitionReader();
    int idx = 0;

    // Top-level columns have one level entry per row, so entries map to rows by index.
    if (levelsReader.maxRepetition() == 0) {
      // maxRepetition == 0 are top level columns, which are not nested inside list/map. check
      // out comment in readCounts for more information
      readNullsFromTopLevel(count, column, defLevel);
      return;
    }

    int levelsSize = levelsReader.size();
    for (int i = 0; i < levelsSize; i++) {
      // topLevelNull is false since our current repetitions/definitions is greater than maxRepetition and
      // maxDefinition of the top level object (Array/Struct/Map)
      if (levelsReader.getRepetition(i) <= repLevel
            && levelsReader.getDefinition(i) >= minDefLevel) {
        if (levelsReader.getDefinition(i) < defLevel) {
          column.putNull(idx++);
        } else {
          column.putNotNull(idx++);
        }
      }
    }

    assert (idx == count);
  }

  /**
   * This method handles reading nulls for top level columns, which are not nested inside arrays/maps.
   *
   * Say you have a schema of structs of structs:
   *
   * group struct_level_1
   *   optional group struct_level_2 {
   *     optional string struct_level_2_field;
   *   }
   *
   * Assume that there are 5 total rows, and struct_level_1 is null in rows 2 and 3, and struct_level_2 is null in row 4.
   * Definition and repetition levels will look like this:
   *
   * d:1 r:0 -> struct_level_1 = { struct_level_2 = { struct_level_2_field = "foo" } }
   * d:0 r:0 -> struct_level_1 = null
   * d:0 r:0 -> struct_level_1 = null
   * d:1 r:0 -> struct_level_1 = { struct_level_2 = null }
   * d:2 r:0 -> struct_level_1 = { struct_level_2 = { struct_level_2_field = null } }
   *
   * readNullsFromTopLevel will generate nulls as dictated using maxDefinition: in this case,
   * struct_level_2_field will not be null iff struct_level_2_field has a max definition level of 2
   */
  private void readNullsFromTopLevel(int count, WritableColumnVector column, int maxDefinition) {
    // Entries 0 to count - 1 must exist; one entry is one row.
    VectorizedLevelsReader levelsReader = getDefinitionAndRepetitionReader();
    int idx = 0;

    while (idx < count) {
      if (levelsReader.getDefinition(idx) >= maxDefinition) {
        column.putNotNull(idx);
      } else {
        column.putNull(idx);
      }
      idx++;
    }
  }

  /**
   * Parses the definition levels for Arrays and Maps in order to generate the right elements
   * within the column vector.
   */
  protected int readCounts(WritableColumnVector column,
                        int defLevel,
                        int repLevel,
                        int minDefLevel) {
    VectorizedLevelsReader levelsReader = getDefinitionAndRepetitionReader();

    int defsSize = levelsReader.size();
    // An empty levels batch leaves the vector untouched.
    if (defsSize == 0) {
      return 0;
    }

    // Count the number of rows
    int rowNums = 0;
    for (int i = 0; i < defsSize; i++) {
      // Here we check if defLevel is greater/equal than minDefLevel,
      // which is inherited from the parent of this nested field. This is to make sure
      // we are scanning through the data for exactly one row at a time.
      //
      // Consider the following example:
      // If the element is being read from an array<struct<map<string, string>>> field,
      // Then maxDefLevel of the map field is at 3 (the defs go as [array => struct => map)
      // At most, there will be 2 rows being read at the same time (since then minDefLevel for
      // the map field will be 2 so that array => struct can have nulls)
      //
      // - before any row is read, initially both startingRepetitionLevel and startingDefinitionLevel
      // are both 1, so parent array will be skipped as its maxDefinitionLevel is only 1 (array => struct) < 1
      // - for row 1, definitions are [1, 1, 2], only values of 2 are included
      // - for row 2, definitions are [0, 1(stop)], only the last 0 is included since it's at the front
      // - for row 3, definitions are [1(stop), 3(stop)], only the first "1" contributes to the final result.
      if (levelsReader.getDefinition(i) >= minDefLevel
            && levelsReader.getRepetition(i) < repLevel) {
        rowNums++;
      }
    }

    // Capacity is reserved for all rows before any putArray call.
    column.reserve(rowNums);

    int elementNum = 0;
    int offset = 0;
    int curRow = -1;
    for (int i = 0; i < defsSize; i++) {
      if (levelsReader.getDefinition(i) >= minDefLevel
            && levelsReader.getRepetition(i) < repLevel) {
        // new row
        if (curRow >= 0) {
          // Every row is marked non-null here; readNulls runs afterwards and overwrites the null
          // ones.
          column.putNotNull(curRow);
          // offset of collection, num of valid elements
          column.putArray(curRow, offset, elementNum);
          offset += elementNum;
        }
        // A row's first entry is an element only if it is defined down to element level; otherwise
        // the row starts empty or null.
        elementNum = levelsReader.getDefinition(i) >= defLevel ? 1 : 0;
        curRow++;
      } else if (levelsReader.getDefinition(i) >= defLevel
                   && levelsReader.getRepetition(i) == repLevel) {
        elementNum++;
      }
    }

    // The loop closes a row only when the next one starts, so the last row is written here.
    if (curRow >= 0) {
      column.putNotNull(curRow);
      column.putArray(curRow, offset, elementNum);
    }

    assert (curRow + 1 == rowNums);

    return rowNums;
  }

  /**
   * Converts millis to micros, unless the dictionary is a NativeDictionary, in which case
   * the value is returned unchanged.
   */
  protected static long microsFromMillisDependingOnDictionaryType(Dictionary dictionary,
                                                                  long millis) {
    return dictionary instanceof NativeDictionary ? millis : DateTimeUtils.millisToMicros(millis);
  }

  @Override public void close() {}
}
