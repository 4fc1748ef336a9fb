// Stand-in for a member that the private Spark fork added to ParquetRowIndexUtil: the trait of a
// record reader that can tell the file position (row index) of the row it returned last.
// Callers import `ParquetRowIndexUtilEdge.RecordReaderWithCurrentRowIndex`.
package org.apache.spark.sql.execution.datasources.parquet

import org.apache.hadoop.mapreduce.RecordReader

object ParquetRowIndexUtilEdge {

  /** A record reader that knows the row index in the file of its current row. */
  trait RecordReaderWithCurrentRowIndex[T] extends RecordReader[Void, T] {
    def getCurrentRowIndex: Long
  }
}
