/*
 * Inspects logical plans for joins whose two sides sample the same sorted input, and records
 * advice in the active SparkContext's advice store. It never emits physical operators, so query
 * planning is left to the other strategies. The check only runs when a SQL config flag is on. Two
 * helpers supply the pieces: one finds sample origins and one detects caching-like nodes.
 */
package com.nortevik.sql.execution

import com.nortevik.spark.advice.RandomSplitAdvice
import com.nortevik.sql.DatabricksSQLConf.SparkAdvisor
import org.apache.spark.SparkContext
import org.apache.spark.SparkContextEdge._
import org.apache.spark.sql.Strategy
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.columnar.InMemoryRelation
import org.apache.spark.sql.internal.SQLConf

object RandomSplitCheckStrategy extends Strategy {
  // Plans nothing; only records advice when both sides of a conditional join
  // are samples of the same locally sorted origin that is not fully cached.
  override def apply(plan: LogicalPlan): Seq[SparkPlan] = {
    if (SQLConf.get.getConf(SparkAdvisor.RANDOM_SPLIT_ADVICE_ENABLED)) {
      plan.foreach {
        // Only joins with a condition match. headOption keeps the first sample origin found by
        // collect's pre-order walk on each side.
        case Join(left, right, _, Some(_), _) =>
          val origin1 = findSampleOrigin(left).headOption
          val origin2 = findSampleOrigin(right).headOption
          (origin1, origin2) match {
            case (Some(p1), Some(p2)) =>
              // Canonical forms ignore cosmetic differences such as expression IDs, so separately
              // built copies of one origin compare equal.
              if (p1.canonicalized == p2.canonicalized) {
                if (!hasCache(p1) || !hasCache(p2)) {
                  SparkContext.getActive.foreach { sparkContext =>
                    sparkContext.adviceStore.addAdvice(
                      sparkContext,
                      RandomSplitAdvice
                    )
                  }
                }
              }
            case _ =>
          }
        case _ =>
      }
    }
    // Returning Nil makes the planner fall through to the next strategy.
    Nil
  }

  private def findSampleOrigin(plan: LogicalPlan): Seq[LogicalPlan] = {
    plan.collect {
      // A false second field on Sort means a non-global sort.
      case Sample(_, _, _, _, Sort(_, false, child)) =>
        child
    }
  }

  private def hasCache(plan: LogicalPlan): Boolean = {
    // Any InMemoryRelation, Aggregate or RepartitionByExpression anywhere under the plan counts as
    // cached.
    plan.find {
      case _: InMemoryRelation => true
      case _: Aggregate => true
      case _: RepartitionByExpression => true
      case _ => false
    }.isDefined
  }
}
