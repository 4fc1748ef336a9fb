// Stand-in for the private Spark fork's `Aggregation`, the logical aggregations (a child, the
// grouping expressions and the aggregate expressions). Stock Spark 3.4 has only `Aggregate`, which
// the alias names. Callers import
// `org.apache.spark.sql.catalyst.plans.logical.AggregationEdge.Aggregation`.
package org.apache.spark.sql.catalyst.plans.logical

object AggregationEdge {
  type Aggregation = Aggregate
}
