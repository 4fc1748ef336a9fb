package org.apache.spark.sql.execution.exchange

import com.nortevik.sql.DatabricksSQLConf
import org.apache.spark.sql.catalyst.plans.physical.HashPartitioning
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.execution.SparkPlan

/**
 * Wraps hash-partitioned shuffle exchanges in a node that checks each row's partition at run time,
 * when exchange validation is enabled and adaptive execution is off.
 */
object ValidateExchanges extends Rule[SparkPlan] {
  override def apply(plan: SparkPlan): SparkPlan = {
    // Only rewrites when adaptive execution is off and the validation flag is on; otherwise the
    // plan is returned untouched.
    if (!conf.adaptiveExecutionEnabled &&
        conf.getConf(DatabricksSQLConf.EXCHANGE_VALIDATION_ENABLED)) {
      plan.transformUp {
        // Only hash-partitioned shuffles are wrapped.
        case shuffle: ShuffleExchangeExec if shuffle.outputPartitioning.isInstanceOf[HashPartitioning] =>
          ValidateHashShuffleExchange(shuffle, shuffle.outputPartitioning.asInstanceOf[HashPartitioning])
      }
    } else {
      plan
    }
  }
}
