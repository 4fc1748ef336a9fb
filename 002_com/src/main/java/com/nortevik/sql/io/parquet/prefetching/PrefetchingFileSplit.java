/*
 * Pairs a Hadoop file split with an optional serializable file status and an optional row-index
 * filter provider. getFileStatus converts the stored status into a Hadoop FileStatus on each call.
 */
package com.nortevik.sql.io.parquet.prefetching;

import com.nortevik.sql.io.RowIndexFilterProvider;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.spark.sql.execution.datasources.SerializableFileStatus;

/**
 * Some `PrefetchingFileSplit`s will have a filter provider if we decide to use row index based push
 * down.
 */
public final class PrefetchingFileSplit {
  public final FileSplit fileSplit;

  private final SerializableFileStatus serializableFileStatus;

  public final RowIndexFilterProvider rowIndexFilterProvider;

  public PrefetchingFileSplit(
      FileSplit fileSplit,
      SerializableFileStatus serializableFileStatus,
      RowIndexFilterProvider rowIndexFilterProvider) {
    this.fileSplit = fileSplit;
    this.serializableFileStatus = serializableFileStatus;
    this.rowIndexFilterProvider = rowIndexFilterProvider;
  }

  public FileStatus getFileStatus() {
    // Returns null when no status was supplied, leaving callers to obtain it some other way.
    if (serializableFileStatus == null) return null;
    else return serializableFileStatus.toFileStatus();
  }
}
