package com.nortevik.sql

/**
 * Ids follow declaration order, so inserting or reordering values shifts the id of every later
 * value.
 */
object QueryCostRationale extends Enumeration {

  /**
   * Lets callers write QueryCostRationale as a type instead of QueryCostRationale.Value.
   */
  type QueryCostRationale = Value

  // Query Cost was explicitly provided - use that value
  val PROVIDED: Value = Value

  // Query was assigned a cost estimate based on the parsedPlan
  val PARSED_PLAN: Value = Value

  // Reject the query since per cluster query quota was exceeded
  val QUOTA_EXCEEDED: Value = Value

  // Query was assigned a cost estimate based on the analyzedPlan
  val ANALYZED_PLAN: Value = Value

  // Tooling to run a Command with the default cost: VeryShortQuery
  val DISABLED: Value = Value

  // To handle command on a state when deadlock could occur, using a fixed-pool
  val TIMEOUT: Value = Value

  // To handle command on a state when the routing service is dead, using a fixed-pool
  val POOL_EXHAUSTED: Value = Value

  // To handle command when we can not determine the cost, using a fixed-pool
  val ERROR: Value = Value
}
