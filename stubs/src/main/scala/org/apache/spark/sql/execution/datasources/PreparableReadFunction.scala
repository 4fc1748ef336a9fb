// Stand-in for a trait that the private Spark fork added: a file reader that is told the files of
// its partition before it reads any of them, and closed after the last one. Stock Spark's file
// scan only applies the reader to each file, so nothing calls `prepare` on its own.
package org.apache.spark.sql.execution.datasources

/** A read function that is prepared with the files of a partition before it reads them. */
trait PreparableReadFunction {

  /** Called with all the files of the partition before the first one is read. */
  def prepare(files: Seq[PartitionedFile]): Unit

  /** Called after the files of the partition are read. */
  def close(): Unit
}
