/*
 * Implements ParquetFileReaderInterface and adds getFooterWrapper and getRequestedSchema. It
 * declares no constructor, so the implicit no-argument one builds it and succeeds. Every method,
 * close included, throws UnsupportedOperationException.
 */
package com.nortevik.sql.io.parquet.prefetching;

import com.nortevik.sql.io.parquet.ParquetFileReaderInterface;
import com.nortevik.sql.io.parquet.ParquetFooterWrapper;

import java.io.IOException;
import java.util.List;

import org.apache.parquet.column.page.PageReadStore;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.schema.MessageType;

public class PrefetchingParquetFileReader implements ParquetFileReaderInterface {
  /**
   * This override omits the IOException that the interface's version declares, which the sibling
   * reader's override shows. Callers holding this concrete type therefore need not catch it.
   */
  @Override
  public PageReadStore readNextRowGroup() {
    throw new UnsupportedOperationException();
  }

  @Override
  public PageReadStore readNextFilteredRowGroup() throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getRecordCount() {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getFilteredRecordCount() {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<BlockMetaData> getRowGroups() {
    throw new UnsupportedOperationException();
  }

  @Override
  public BlockMetaData getCurrentRowGroup() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ParquetMetadata getFooter() {
    throw new UnsupportedOperationException();
  }

  public ParquetFooterWrapper getFooterWrapper() {
    throw new UnsupportedOperationException();
  }

  public MessageType getRequestedSchema() {
    throw new UnsupportedOperationException();
  }

  /**
   * Because close throws, any cleanup path that closes this reader fails at that call.
   */
  @Override
  public void close() throws IOException {
    throw new UnsupportedOperationException();
  }
}
