// Stand-in for a member that the private Spark fork added to VectorizedParquetRecordReader: the
// CapacityEstimator interface, through which the reader asks how many rows to put in a batch.
package org.apache.spark.sql.execution.datasources.parquet;

import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.schema.MessageType;

public final class VectorizedParquetRecordReaderEdge {

  private VectorizedParquetRecordReaderEdge() {
  }

  /** Chooses the number of rows per batch for reading the requested columns of a file. */
  public interface CapacityEstimator {
    int estimate(ParquetMetadata footer, MessageType requestedSchema);
  }
}
