package com.nortevik.sql.execution

import scala.collection.mutable

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.optimizer.DatabricksEdgeRule

import org.apache.spark.sql.execution.{BaseSubqueryExec, ReusedSubqueryExec, SparkPlan}
import org.apache.spark.sql.execution.exchange.{Exchange, ReusedExchangeExec}

object ReuseExchangeAndSubquery extends DatabricksEdgeRule[SparkPlan] {

  override def rewrite(plan: SparkPlan): SparkPlan = {
    // Replace any Exchange that occurs more than once with a ReusedExchangeExec,
    // Replace any BaseSubqueryExec that occurs more than once with a ReusedSubqueryExec,
    // Also replace any ReusedExchangeExec that already exists in plan to match the id
    val exchanges = mutable.HashMap[SparkPlan, Exchange]()
    val subqueries = mutable.HashMap[SparkPlan, BaseSubqueryExec]()
    // Bottom-up traversal, subqueries included, keeps the first plan of each canonical form; later
    // equal plans become reuse nodes pointing to it.
    plan.transformUpWithSubqueries {
      case ex: Exchange if exchanges.contains(ex.canonicalized) =>
        ReusedExchangeExec(ex.output, exchanges(ex.canonicalized))
      case ex: Exchange if !exchanges.contains(ex.canonicalized) =>
        exchanges.put(ex.canonicalized, ex)
        ex
      case sub: BaseSubqueryExec if subqueries.contains(sub.canonicalized) =>
        ReusedSubqueryExec(subqueries(sub.canonicalized))
      case sub: BaseSubqueryExec if !subqueries.contains(sub.canonicalized) =>
        subqueries.put(sub.canonicalized, sub)
        sub
      case in: ReusedExchangeExec =>
        // Existing reuse nodes are re-pointed to the kept exchange; the map lookup throws if the
        // child's canonical form was not seen earlier.
        ReusedExchangeExec(in.output, exchanges(in.child.canonicalized))
    }
  }

  override def isEnabled: Boolean = {
    conf.exchangeReuseEnabled && conf.subqueryReuseEnabled &&
      conf.getConf(DatabricksSQLConf.Optimizer.REUSE_EXCHANGE_AND_SUBQUERY)
  }

}
