// Stand-in for the private Spark fork's SubqueryBroadcastLike, the common type of the subqueries
// that read the keys of a broadcast for dynamic pruning. In the fork the stock
// SubqueryBroadcastExec is one too; stock Spark 3.4's SubqueryBroadcastExec cannot be made one, so
// only the runtime's own broadcast subqueries extend this trait.
package org.apache.spark.sql.execution

trait SubqueryBroadcastLike extends BaseSubqueryExec {
  /** Whether the keys come from a broadcast among executors rather than from the driver. */
  def isExecutorBroadcast: Boolean
}
