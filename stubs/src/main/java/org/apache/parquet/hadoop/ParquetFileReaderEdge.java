// Stand-in for members that the private Parquet fork opened on ParquetFileReader: the index of the
// next row group to read (currentBlock) and the codec factory of the reader's options. Java
// callers reach them as static calls.
package org.apache.parquet.hadoop;

import java.lang.reflect.Field;

import org.apache.parquet.ParquetReadOptions;
import org.apache.parquet.compression.CompressionCodecFactory;

public final class ParquetFileReaderEdge {

  private ParquetFileReaderEdge() {
  }

  private static Object field(ParquetFileReader reader, String fieldName) {
    try {
      Field field = ParquetFileReader.class.getDeclaredField(fieldName);
      field.setAccessible(true);
      return field.get(reader);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("ParquetFileReader has no field " + fieldName, e);
    }
  }

  /** The index of the row group that the next readNextRowGroup reads. */
  public static int currentBlock(ParquetFileReader reader) {
    return (Integer) field(reader, "currentBlock");
  }

  /** The codec factory with which the reader decompresses pages. */
  public static CompressionCodecFactory getCodecFactory(ParquetFileReader reader) {
    return ((ParquetReadOptions) field(reader, "options")).getCodecFactory();
  }
}
