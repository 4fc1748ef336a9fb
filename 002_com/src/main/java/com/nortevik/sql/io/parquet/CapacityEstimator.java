/*
 * Chooses how many rows a vectorized Parquet batch should hold, using footer metadata for the
 * requested columns only. It starts at the base capacity and halves it while the widest per-row
 * column size or the average values per row would exceed the configured limits. It then divides
 * further on task retries. estimate wraps this so that, outside tests, a non-fatal failure falls
 * back to the base capacity.
 */
package com.nortevik.sql.io.parquet;

import java.io.Serializable;
import java.util.List;

import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.schema.MessageType;
import org.apache.spark.TaskContext;
import org.apache.spark.sql.execution.datasources.parquet.VectorizedParquetRecordReaderEdge;
import org.apache.spark.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.util.control.NonFatal$;

public class CapacityEstimator implements Serializable, VectorizedParquetRecordReaderEdge.CapacityEstimator {
  private final int baseCapacity;
  /**
   * A negative value disables the matching halving loop, and the same holds for maxValuesPerBatch.
   */
  private final long maxColSize;
  private final long maxValuesPerBatch;
  private final int taskRetryReduction;

  private static Logger log = LoggerFactory.getLogger(CapacityEstimator.class);

  public CapacityEstimator(int baseCapacity, long maxColSize, long maxValuesPerBatch, int taskRetryReduction) {
    this.baseCapacity = baseCapacity;
    this.maxColSize = maxColSize;
    this.maxValuesPerBatch = maxValuesPerBatch;
    this.taskRetryReduction = taskRetryReduction;
  }

  @Override
  public int estimate(ParquetMetadata metadataBlocks, MessageType requestedSchema) {
    // Outside of tests, a non-fatal failure in the estimation must not prevent the scan from
    // executing.
    try {
      return estimateInternal(metadataBlocks, requestedSchema);
    } catch (Throwable e) {
      if (!Utils.isTesting() && NonFatal$.MODULE$.apply(e)) {
        log.warn("batch capacity estimation failed, proceeding with default", e);
        return baseCapacity;
      }
      throw e;
    }
  }

  private int estimateInternal(ParquetMetadata metadataBlocks, MessageType requestedSchema) {
    int capacity = baseCapacity;
    long maxUncompressedColumnByteSize = 0;
    long readRows = 0;
    long totalValues = 0;
    for (BlockMetaData blockMetaData : metadataBlocks.getBlocks()) {
      for (ColumnChunkMetaData columnMetaData : blockMetaData.getColumns()) {
        // Skip columns outside the requested schema or without values.
        if (!requestedSchema.containsPath(columnMetaData.getPath().toArray())) {
          continue;
        }
        if (columnMetaData.getValueCount() == 0) {
          continue;
        }

        totalValues += columnMetaData.getValueCount();

        // The larger of the two sizes is used as the column chunk's byte size. Dividing by the
        // block's row count, which is floored at 1 to avoid dividing by zero, gives bytes per row.
        long uncompressedByteSize = Math.max(
                columnMetaData.getTotalUncompressedSize(),
                columnMetaData.getTotalSize());
        maxUncompressedColumnByteSize = Math.max(
                maxUncompressedColumnByteSize,
                uncompressedByteSize / Math.max(1, blockMetaData.getRowCount()));
      }
      readRows += blockMetaData.getRowCount();
    }

    if (maxColSize >= 0) {
      // For example, with base 4096, 100 bytes per row and a limit of 200000, the capacity halves
      // to 2048 and then to 1024. A zero per-row size never halves.
      while (maxUncompressedColumnByteSize * capacity > maxColSize) { capacity /= 2; }
    }

    if (maxValuesPerBatch >= 0 && readRows > 0) {
      // This uses integer division, so 15 values over 10 rows counts as 1 value per row.
      long avgValuesPerRow = totalValues / readRows;
      while (avgValuesPerRow * capacity > maxValuesPerBatch) { capacity /= 2; }
    }


    // use attempt count and a configurable task retry reduction to lower the capacity on retries
    TaskContext ctx = TaskContext.get();
    // With attempt 2 and a factor of 4, the capacity is divided by 2 and then by 4, so by 8
    // overall.
    if (ctx != null && taskRetryReduction > 1) {
      // start lowering capacity on the 2nd attempt
      for (int i = 1; i <= ctx.attemptNumber(); i++) {
        // the first retry reduces by half the configured factor, later retries by the full factor
        capacity /= i > 1 ? taskRetryReduction : taskRetryReduction / 2;
      }
    }

    // Halving or dividing can drive the capacity to 0, so the result is clamped to at least 1.
    return Math.max(1, capacity);
  }
}
