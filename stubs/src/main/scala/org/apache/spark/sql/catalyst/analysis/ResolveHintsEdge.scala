// Stand-in for the private Spark fork's ResolveHints members ResolveDynamicPartitionPruningHints
// and ResolveDynamicFilePruningHints: only their hint names. Stock Spark resolves no such hint, so
// its analyzer drops these hints as unknown. Callers import
// `org.apache.spark.sql.catalyst.analysis.ResolveHintsEdge._`.
package org.apache.spark.sql.catalyst.analysis

object ResolveHintsEdge {

  /** The hint asking for dynamic partition pruning of the other side of a join. */
  object ResolveDynamicPartitionPruningHints {
    val HINT_NAME: String = "DYNAMIC_PARTITION_PRUNING"
  }

  /** The hint asking for dynamic file pruning of the other side of a join. */
  object ResolveDynamicFilePruningHints {
    val HINT_NAME: String = "DYNAMIC_FILE_PRUNING"
  }

  implicit class ResolveHintsObjectEdgeOps(obj: ResolveHints.type) {
    def ResolveDynamicPartitionPruningHints
        : ResolveHintsEdge.ResolveDynamicPartitionPruningHints.type =
      ResolveHintsEdge.ResolveDynamicPartitionPruningHints
    def ResolveDynamicFilePruningHints: ResolveHintsEdge.ResolveDynamicFilePruningHints.type =
      ResolveHintsEdge.ResolveDynamicFilePruningHints
  }
}
