package com.nortevik.sql.transaction.tahoe.hooks

import com.nortevik.sql.transaction.tahoe.{DeltaConfigs, DeltaLog, OptimisticTransactionImpl,
  Snapshot}
import com.nortevik.sql.transaction.tahoe.actions.{Action, AddFile, Metadata}
import com.nortevik.sql.transaction.tahoe.commands.optimize.{OptimizeContext, OptimizeMetrics,
  OptimizeRunner}
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf

import org.apache.spark.sql.{Column, SparkSession}
import org.apache.spark.sql.functions.{coalesce, concat, concat_ws, element_at, lit}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.StructType

/**
 * Auto compaction: compacting a table's small files after a write. As a post-commit hook it
 * compacts the partitions a commit added data to, when the table or the session asks for it.
 */
object AutoCompact extends PostCommitHook {

  override val name: String = "Auto Compact"

  override def run(
      spark: SparkSession,
      txn: OptimisticTransactionImpl,
      committedVersion: Long,
      postCommitSnapshot: Snapshot,
      committedActions: Seq[Action]): Unit = {
    val addsData = committedActions.exists {
      case a: AddFile => a.dataChange
      case _ => false
    }
    if (addsData &&
        getAutoCompactType(spark.sessionState.conf, postCommitSnapshot.metadata).nonEmpty) {
      ForceAutoCompact.run(spark, txn, committedVersion, postCommitSnapshot, committedActions)
    }
  }

  /**
   * The kind of auto compaction the table with `metadata` asks for: its property
   * `delta.autoOptimize.autoCompact` when set (`false` turning it off), else the session's
   * setting, under which it compacts as `true` would; None when it is off.
   */
  def getAutoCompactType(conf: SQLConf, metadata: Metadata): Option[AutoCompactType] = {
    DeltaConfigs.AUTO_COMPACT.fromMetaData(metadata) match {
      case Some(value) =>
        Seq(AutoCompactType.Auto, AutoCompactType.Legacy)
          .find(_.configValueStrings.contains(value))
      case None =>
        if (conf.getConf(DeltaSQLConf.DELTA_AUTO_COMPACT_ENABLED)) {
          Some(AutoCompactType.Legacy)
        } else {
          None
        }
    }
  }

  /**
   * A column naming the partition directory of a file from its `partitionValues` map column,
   * `a=1/b=x` for the partition columns `partitionSchema`; the empty string for a table without
   * partition columns. A null value is named as Hive names it.
   */
  def partitionDirectory(partitionSchema: StructType)(partitionValues: Column): Column =
    if (partitionSchema.isEmpty) {
      lit("")
    } else {
      concat_ws("/", partitionSchema.fieldNames.map { name =>
        concat(lit(s"$name="),
          coalesce(element_at(partitionValues, name), lit("__HIVE_DEFAULT_PARTITION__")))
      }: _*)
    }

  /**
   * Compacts the small files of the table of `deltaLog` in a transaction of its own, as
   * `optimizeContext` describes the run, and returns the metrics of the run.
   */
  def compact(
      spark: SparkSession,
      deltaLog: DeltaLog,
      optimizeContext: OptimizeContext): Seq[OptimizeMetrics] =
    new OptimizeRunner(
      spark,
      deltaLog.startTransaction(),
      zOrderBy = Nil,
      partitionPredicates = Nil,
      metrics = Map.empty,
      optimizeContext).runAndReturnMetrics()
}
