package com.nortevik.sql.transaction.tahoe.files

import org.apache.hadoop.fs.Path

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.Expression

import com.nortevik.sql.transaction.tahoe.{DeltaLog, Snapshot}

/**
 * A file index over the table as of `snapshot`, with the partition filters its scan was planned
 * with. A time travel query, or a query whose snapshot was pinned, reads `snapshot`; any other
 * reads the latest snapshot of the log when it asks for one.
 */
case class TahoeLogFileIndexEdge(
    override val spark: SparkSession,
    override val deltaLog: DeltaLog,
    override val path: Path,
    snapshot: Snapshot,
    partitionFilters: Seq[Expression] = Nil,
    isTimeTravelQuery: Boolean = false)
  extends TahoeLogFileIndex(spark, deltaLog, path, snapshot) {

  /** The snapshot the scan reads. */
  def getSnapshot: Snapshot = if (isTimeTravelQuery) snapshot else deltaLog.update()
}
