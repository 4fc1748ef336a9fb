package com.nortevik.sql.io.parquet;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import org.apache.parquet.column.page.PageReadStore;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;

/**
 * Reads one Parquet file a row group at a time. Both readNext methods return null at the end
 * rather than throwing, and callers must close the reader when done.
 */
public interface ParquetFileReaderInterface extends Closeable {
  /**
   * Reads all the columns requested from the next row group in the file. Returns null if
   * there are no more row groups.
   */
  PageReadStore readNextRowGroup() throws IOException;

  /**
   * Reads all the columns requested from the next row group which have not been eliminated
   * by filtering in the file. Returns null if there are no more row groups.
   */
  PageReadStore readNextFilteredRowGroup() throws IOException;

  /**
   * Total row count from all the row groups
   */
  long getRecordCount();

  /**
   * Total row count from the filtered row groups
   */
  long getFilteredRecordCount();

  /**
   * Returns the row groups of this reader.
   */
  List<BlockMetaData> getRowGroups();

  /**
   * Parquet metadata for this file
   */
  ParquetMetadata getFooter();

  /**
   * Returns the row group block that is currently being read.
   */
  BlockMetaData getCurrentRowGroup();
}
