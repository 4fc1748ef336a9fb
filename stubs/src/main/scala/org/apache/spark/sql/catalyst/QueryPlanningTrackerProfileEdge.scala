// Stand-in for what the private Spark fork's QueryPlanningTracker keeps for query profiles: the
// re-planning and unknown phase names, the rules by phase, the features that took effect or could
// have, the numeric and string metrics of planning, and the hash that gives a rule its id. Stock
// trackers keep rules without their phase and no features or metrics, so rules are listed under
// the unknown phase and the others are empty. Callers import
// `org.apache.spark.sql.catalyst.QueryPlanningTrackerProfileEdge._`.
package org.apache.spark.sql.catalyst

import scala.util.hashing.MurmurHash3

object QueryPlanningTrackerProfileEdge {

  /** The phase of adaptive re-planning while the query runs. */
  val REPLANNING = "replanning"

  /** The phase of rules whose phase is not known. */
  val UNKNOWN = "unknown"

  implicit class QueryPlanningTrackerObjectProfileEdgeOps(obj: QueryPlanningTracker.type) {
    /** The 32-bit MurmurHash3 of `s`, as a Long. */
    def hashStringMurmur3_32(s: String): Long = MurmurHash3.stringHash(s).toLong
  }

  implicit class QueryPlanningTrackerProfileEdgeOps(tracker: QueryPlanningTracker) {
    /** The rules run for the query, by rule name and phase. */
    def rulesWithPhase: Map[(String, String), QueryPlanningTracker.RuleSummary] =
      tracker.rules.map { case (rule, summary) => (rule, UNKNOWN) -> summary }

    /** The ids of the features that took effect for the query. */
    def effectiveFeatures: Set[Int] = Set.empty

    /** The ids of the features that could have taken effect for the query. */
    def couldBeEffectiveFeatures: Set[Int] = Set.empty

    /** The metrics recorded while the query was planned, by key. */
    def metrics: Map[String, PlanningMetric] = Map.empty
  }
}

/** A metric recorded while a query is planned. */
sealed trait PlanningMetric {
  def key: String

  def count: Long
}

/** A numeric planning metric: how often it was recorded, the sum and the largest value. */
case class NumericMetric(key: String, count: Long, sum: Double, max: Double)
  extends PlanningMetric

/** A string planning metric: how often it was recorded, and how often each value was. */
case class StringPropertyMetric(
    key: String,
    count: Long,
    values: java.util.Map[String, java.lang.Long]) extends PlanningMetric
