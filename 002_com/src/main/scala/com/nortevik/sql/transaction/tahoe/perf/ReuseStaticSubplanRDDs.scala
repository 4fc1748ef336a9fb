package com.nortevik.sql.transaction.tahoe.perf

import java.util.concurrent.TimeUnit.MINUTES

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.transaction.tahoe.files.TahoeFileIndex
import com.nortevik.sql.transaction.tahoe.files.TahoeLogFileIndex
import com.nortevik.sql.transaction.tahoe.stats.PreparedDeltaFileIndex
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.google.common.cache.Weigher
import org.apache.spark.sql.catalyst.expressions.CurrentTimestamp
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.execution.FileSourceScanLike
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.exchange.ShuffleExchangeExec
import org.apache.spark.sql.internal.SQLConf

/**
 * This rule is to replace the shuffle which is having only leaf (file scan on Delta source) in its
 * subtree (Stage) to the predecessor plan if the shuffle is identical to the one which we applied
 * before.
 */
class ReuseStaticSubplanRDDs(plan: LogicalPlan, conf: SQLConf) extends Rule[SparkPlan] {
  /**
   * Computed once per rule instance from the logical plan. Non-deterministic expressions and
   * CurrentTimestamp in streaming nodes do not count.
   */
  private val deterministic: Boolean = {
    // The query counts as non-deterministic if any non-streaming plan node holds a
    // non-deterministic expression or a CurrentTimestamp.
    plan.flatMap(p => p.expressions.flatMap(e => e.collect {
      case c if !c.deterministic && !p.isStreaming => true
      case _: CurrentTimestamp if !p.isStreaming => true
    })).isEmpty
  }

  /**
   * Keyed by the canonicalized shuffle. The value holds that shuffle and the Delta table version
   * seen when it was stored. Entries expire after going unread for the configured minutes, and
   * total weight is capped.
   */
  private val reusedRdds: Cache[SparkPlan, (ShuffleExchangeExec, Long)] = CacheBuilder.newBuilder()
    .expireAfterAccess(
      conf.getConf(DatabricksSQLConf.REUSE_STATIC_SUBPLAN_RDDS_EVICTION_TIME),
      MINUTES)
    .maximumWeight(conf.getConf(DatabricksSQLConf.REUSE_STATIC_SUBPLAN_RDDS_EVICTION_WEIGHT))
    .weigher(new Weigher[SparkPlan, (ShuffleExchangeExec, Long)] {
      // A prepared scan of 500 files weighs 500. Other indexes weigh 0, so the weight cap never
      // evicts them; only expiry does.
      override def weigh(key: SparkPlan, value: (ShuffleExchangeExec, Long)): Int = {
        // Weigh an entry by the number of files of its prepared Delta scan.
        key.collectLeaves()(0).asInstanceOf[FileSourceScanLike].relation.location match {
          case index: PreparedDeltaFileIndex =>
            index.preparedScan.files.length
          case _ =>
            0
        }
      }
    })
    .build()

  override def apply(plan: SparkPlan): SparkPlan = {
    // Do not perform this optimization if the plan is non-deterministic.
    if (!deterministic) {
      return plan
    }

    // Feature is controlled by a feature flag.
    if (!conf.getConf(DatabricksSQLConf.REUSE_STATIC_SUBPLAN_RDDS_ENABLED)) {
      return plan
    }

    // Requires exactly one leaf, and that leaf must be a Delta file scan. The casts below rely on
    // this check.
    def isEligibleShuffle(shuffle: ShuffleExchangeExec): Boolean = {
      shuffle.collectLeaves().length == 1 && (shuffle.collectLeaves()(0) match {
          // find file source of Delta
        case f: FileSourceScanLike =>
          f.relation.location match {
            case _: TahoeLogFileIndex => true
            case _: PreparedDeltaFileIndex => true
            case _ => false
          }
        case _ => false
      })
    }

    plan.transformDown {
      case s: ShuffleExchangeExec if isEligibleShuffle(s) =>
        val maxFields = SQLConf.get.maxToStringFields
        logDebug("Found eligible shuffle plan which contains a single Delta batch source" +
          " in leaf node. Matched shuffle plan: " + s.simpleString(maxFields))

        val index = s.collectLeaves()(0).asInstanceOf[FileSourceScanLike].relation.location
          .asInstanceOf[TahoeFileIndex]
        // Refreshes the log so a reused shuffle never reads a table version older than the latest
        // commit.
        val snapshot = index.deltaLog.update()
        // getIfPresent returns null on a miss. An entry from another table version also counts as
        // a miss.
        val previous = Option(reusedRdds.getIfPresent(s.canonicalized)).collect {
          case (plan, tahoeVersion) if tahoeVersion == snapshot.version => plan
        }
        val output = previous match {
          case Some(reusedShuffleExchange) =>
            val reused = ReusedStaticSubplan(s, reusedShuffleExchange)
            logDebug("Found matching reusable subplan! Replacing the shuffle plan with " +
              "reused subplan. The reused subplan: " + reused.simpleString(maxFields))
            reused
          case None =>
            // First occurrence: leave the shuffle plan as it is, and store to key.
            val tahoeVersion = snapshot.version
            // Replaces any entry stored under an older table version.
            reusedRdds.put(s.canonicalized, (s, tahoeVersion))
            logDebug("Stored the shuffle plan as reusable one. " +
              "The shuffle plan: " + s.simpleString(maxFields) + " / " +
              "delta version: " + tahoeVersion)
            s
        }

        output
    }
  }

  /**
   * Runs pending expiry and eviction now. Otherwise the cache does this work only as it is
   * accessed.
   */
  def cleanup(): Unit = {
    reusedRdds.cleanUp()
  }
}
