/*
 * Checks a Spark physical plan, subqueries included, for two reuse rules: no two exchanges or
 * subqueries share a canonical plan, and each reuse node wraps the exact instance recorded for its
 * canonical form. Both validate methods make two passes. The first fills a map from canonical plan
 * to node and throws on a duplicate. The second looks up each reuse node's child in that map. The
 * remaining predicates answer single questions by comparing canonical forms only.
 */
package com.nortevik.sql.execution

import org.apache.spark.SparkExceptionEdge.SparkRuntimeException
import org.apache.spark.sql.execution._
import org.apache.spark.sql.execution.exchange.{Exchange, ReusedExchangeExec}

import scala.collection.mutable

object ValidateReusedExchange {

  def validate(plan: SparkPlan): Unit = {
    // No two exchanges have the same canonical plan.
    val exchangesMap =
      // Keys are canonical plans, so exchanges that differ only cosmetically collide. The value is
      // the instance kept for the identity check in the second pass.
      mutable.HashMap[SparkPlan, Exchange]()
    val exchanges =
      plan.collectWithSubqueries { case e: Exchange => e }
    exchanges.foreach { exchange =>
      // The lookup runs before the put, so the second exchange with a given canonical form throws
      // at once.
      if (exchangesMap.contains(exchange.canonicalized)) {
        throw new SparkRuntimeException(
          errorClass = "_LEGACY_ERROR_TEMP_DBR_0212",
          messageParameters = Map("exchange" -> s"$exchange"))
      }
      exchangesMap.put(exchange.canonicalized, exchange)
    }

    // Every ReusedExchange has a corresponding Exchange
    // that is not inside a ReusedExchange.
    val reusedExchanges =
      plan.collectWithSubqueries { case r: ReusedExchangeExec => r }
    reusedExchanges.foreach { reuse =>
      if (exchangesMap.contains(reuse.child.canonicalized)) {
        val matchingExchange = exchangesMap(reuse.child.canonicalized)
        // eq compares references. A child that is canonically equal to the recorded exchange but
        // is a different object still fails.
        if (!(reuse.child eq matchingExchange)) {
          throw new SparkRuntimeException(
            errorClass = "_LEGACY_ERROR_TEMP_DBR_0171",
            messageParameters = Map("reuse" -> s"${reuse.child}"))
        }
      } else {
        // The ReusedExchange is not reusing any Exchange in the plan
        throw new SparkRuntimeException(
          errorClass = "_LEGACY_ERROR_TEMP_DBR_0118",
          messageParameters = Map.empty)
      }
    }
  }

  def reusedExchangeRefersToExchangeInThePlan(
      reusedExchange: ReusedExchangeExec,
      plan: SparkPlan): Boolean = {
    // Exchanges in the plan, including in subqueries.
    val exchanges = plan.collectWithSubqueries {
      // Only canonical forms are kept, so contains below tests plan equality, not object identity.
      case e: Exchange => e.canonicalized
    }
    exchanges.contains(reusedExchange.child.canonicalized)
  }

  /**
   * Returns true when any ReusedExchangeExec in the plan wraps a plan canonically equal to the
   * given exchange.
   */
  def exchangeIsReused(exchange: Exchange, plan: SparkPlan): Boolean = {
    val reusedExchanges = plan.collectWithSubqueries {
      case r: ReusedExchangeExec => r.child.canonicalized
    }
    reusedExchanges.contains(exchange.canonicalized)
  }
}

object ValidateReusedSubquery {

  def validate(plan: SparkPlan): Unit = {
    // No two subqueries have the same canonical plan.
    val subqueriesMap =
      mutable.HashMap[SparkPlan, BaseSubqueryExec]()
    val subqueries =
      // Only SubqueryExec and SubqueryBroadcastLike are recorded. A ReusedSubqueryExec whose child
      // is another BaseSubqueryExec finds no entry and reaches the missing-match branch.
      plan.collectWithSubqueries[BaseSubqueryExec] {
        case s: SubqueryExec => s
        case s: SubqueryBroadcastLike => s
      }
    subqueries.foreach { subquery =>
      if (subqueriesMap.contains(subquery.canonicalized)) {
        throw new SparkRuntimeException(
          errorClass = "_LEGACY_ERROR_TEMP_DBR_0148",
          messageParameters = Map("subquery" -> s"$subquery"))
      }
      subqueriesMap.put(subquery.canonicalized, subquery)
    }

    // Every ReusedSubquery has a corresponding Subquery
    // that is not inside a ReusedSubquery.
    val reusedSubqueries =
      plan.collectWithSubqueries { case r: ReusedSubqueryExec => r }
    reusedSubqueries.foreach { reuse =>
      if (subqueriesMap.contains(reuse.child.canonicalized)) {
        val matchingSubquery = subqueriesMap(reuse.child.canonicalized)
        if (!(reuse.child eq matchingSubquery)) {
          // This branch throws a plain RuntimeException whose message includes the child, unlike
          // the other branches.
          throw new RuntimeException(
            s"ReusedSubquery has reference to a subquery node that " +
              s"is not reachable from the root of the query plan: ${reuse.child}")
        }
      } else {
        // The ReusedSubquery is not reusing any Subquery in the plan
        throw new SparkRuntimeException(
          errorClass = "_LEGACY_ERROR_TEMP_DBR_0158",
          messageParameters = Map.empty)
      }
    }
  }

  def reusedSubqueryRefersToSubqueryInThePlan(
      reusedSubquery: ReusedSubqueryExec,
      plan: SparkPlan): Boolean = {
    // Subqueries in the plan, including in subqueries.
    val subqueries = plan.collectWithSubqueries {
      // Unlike validate, this matches every BaseSubqueryExec.
      case e: BaseSubqueryExec => e.canonicalized
    }
    subqueries.contains(reusedSubquery.child.canonicalized)
  }

  def subqueryIsReused(subquery: BaseSubqueryExec, plan: SparkPlan): Boolean = {
    val reusedSubqueries = plan.collectWithSubqueries {
      case r: ReusedSubqueryExec => r
    }.map(_.child.canonicalized)
    reusedSubqueries.contains(subquery.canonicalized)
  }
}
