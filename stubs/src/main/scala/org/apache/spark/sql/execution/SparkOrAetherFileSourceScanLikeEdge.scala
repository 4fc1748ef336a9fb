// Stand-in for the private Spark fork's SparkOrAetherFileSourceScanLike, the file scans of Spark
// and of the Aether engine with their relation. Stock Spark's FileSourceScanLike already has it,
// and stock Spark's package object of this package holds no alias, so callers import the alias
// as `org.apache.spark.sql.execution.SparkOrAetherFileSourceScanLikeEdge.
// SparkOrAetherFileSourceScanLike`.
package org.apache.spark.sql.execution

object SparkOrAetherFileSourceScanLikeEdge {
  type SparkOrAetherFileSourceScanLike = FileSourceScanLike
}
