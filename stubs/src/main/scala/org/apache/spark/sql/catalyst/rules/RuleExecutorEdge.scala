// Stand-in for the private Spark fork's per-rule metering snapshots: `RuleExecutor.
// diffAndSaveSnapshot()` gives what each optimizer and analyzer rule cost since the last
// snapshot. Stock Spark 3.4 keeps the per-rule counts in private maps of its protected
// QueryExecutionMetering, so they are read through their JVM accessor and fields. Callers import
// `org.apache.spark.sql.catalyst.rules.RuleExecutorEdge._`.
package org.apache.spark.sql.catalyst.rules

import scala.collection.JavaConverters._

/**
 * What one rule cost between two snapshots: the time it ran and how often, and the same for the
 * runs that changed the plan.
 */
case class QueryExecutionMeteringStats(
    ruleName: String,
    timeNs: Long,
    numRuns: Long,
    timeEffectiveNs: Long,
    numEffectiveRuns: Long)

object RuleExecutorEdge {

  private var lastSnapshot = Map.empty[String, QueryExecutionMeteringStats]

  /** The per-rule counts of the metering, by rule name. */
  private def currentStats(): Map[String, QueryExecutionMeteringStats] = {
    // The meter is protected in RuleExecutor; its JVM accessor is public.
    val meter = RuleExecutor.getClass.getMethod("queryExecutionMeter").invoke(RuleExecutor)
    def counts(field: String): Map[String, Long] = {
      val f = classOf[QueryExecutionMetering].getDeclaredField(field)
      f.setAccessible(true)
      f.get(meter).asInstanceOf[org.sparkproject.guava.util.concurrent.AtomicLongMap[String]]
        .asMap().asScala.map { case (rule, value) => rule -> value.longValue() }.toMap
    }
    val time = counts("timeMap")
    val runs = counts("numRunsMap")
    val effectiveTime = counts("timeEffectiveRunsMap")
    val effectiveRuns = counts("numEffectiveRunsMap")
    (time.keySet ++ runs.keySet).map { rule =>
      rule -> QueryExecutionMeteringStats(rule, time.getOrElse(rule, 0L), runs.getOrElse(rule, 0L),
        effectiveTime.getOrElse(rule, 0L), effectiveRuns.getOrElse(rule, 0L))
    }.toMap
  }

  implicit class RuleExecutorObjectEdgeOps(obj: RuleExecutor.type) {
    /**
     * What each rule cost since the last call, for the rules that ran since; the current counts
     * become the new snapshot.
     */
    def diffAndSaveSnapshot(): Seq[QueryExecutionMeteringStats] = RuleExecutorEdge.synchronized {
      val current = currentStats()
      val diff = current.values.toSeq.flatMap { now =>
        val before = lastSnapshot.get(now.ruleName)
        val d = QueryExecutionMeteringStats(
          now.ruleName,
          now.timeNs - before.map(_.timeNs).getOrElse(0L),
          now.numRuns - before.map(_.numRuns).getOrElse(0L),
          now.timeEffectiveNs - before.map(_.timeEffectiveNs).getOrElse(0L),
          now.numEffectiveRuns - before.map(_.numEffectiveRuns).getOrElse(0L))
        if (d.numRuns != 0) Some(d) else None
      }.sortBy(_.ruleName)
      lastSnapshot = current
      diff
    }
  }
}
