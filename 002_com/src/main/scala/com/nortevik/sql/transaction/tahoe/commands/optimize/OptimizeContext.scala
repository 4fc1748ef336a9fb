package com.nortevik.sql.transaction.tahoe.commands.optimize

import org.apache.spark.util.ClockEdge.{Clock, SystemClock}

/**
 * Contains information for a particular OPTIMIZE job.
 * @param isAutoCompact: whether this is Auto Compaction
 * @param parentTxnRuntimeMs: the amount of time the parent transaction takes to execute. This is
 *                            always 0 for regular OPTIMIZE, and is only used by Auto Compaction.
 * @param allowedPartitions: whether to allow only specific partitions.
 * @param maxParallelism: maximum parallelism, i.e. Spark task number to be used for compaction job.
 * @param clock: the clock object to be used.
 * @param isPurge: whether the command is REORG TABLE ... APPLY (PURGE).
 * @param isBackground: whether the command is executed by BackgroundThread
 */
case class OptimizeContext(
    isAutoCompact: Boolean,
    parentTxnRuntimeMs: Long,
    allowedPartitions: Set[Map[String, String]] = Set.empty,
    maxParallelism: Option[Int] = None,
    clock: Clock = new SystemClock,
    isPurge: Boolean = false,
    isBackground: Boolean = false)
