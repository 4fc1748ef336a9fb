/*
 * Opens a Parquet file through the library's ParquetFileReader constructor for the given metadata,
 * row groups and columns, and adds a lookup of the row group most recently read.
 */
package com.nortevik.sql.io.parquet;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.ParquetFileReaderEdge;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.FileMetaData;

public class DirectParquetFileReader extends ParquetFileReader implements ParquetFileReaderInterface {
  public DirectParquetFileReader(Configuration configuration, FileMetaData fileMetaData, Path file,
    List<BlockMetaData> row_groups, List<ColumnDescriptor> columns) throws IOException {
    super(configuration, fileMetaData, file, row_groups, columns);
  }

  // currentBlock already points past the row group that was read last.
  @Override
  public BlockMetaData getCurrentRowGroup() {
    // Valid only after at least one row group has been read, because one is subtracted from the
    // block position to get the list index.
    return getRowGroups().get(ParquetFileReaderEdge.currentBlock(this) - 1);
  }
}
