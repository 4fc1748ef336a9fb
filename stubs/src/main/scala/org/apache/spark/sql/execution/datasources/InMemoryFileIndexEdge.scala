// Stand-in for the private Spark fork's InMemoryFileIndex members that the Aether file listing
// calls, fileStatusCacheKeyForAether and aetherPrunePartitions, which stock Spark 3.4 lacks.
// Callers import `org.apache.spark.sql.execution.datasources.InMemoryFileIndexEdge._`.
package org.apache.spark.sql.execution.datasources

import java.nio.charset.StandardCharsets
import java.util.UUID

import org.apache.spark.sql.catalyst.expressions.{And, AttributeReference, BoundReference}
import org.apache.spark.sql.catalyst.expressions.{Expression, Predicate}

object InMemoryFileIndexEdge {
  implicit class InMemoryFileIndexEdgeOps(index: InMemoryFileIndex) {
    /**
     * The key under which the native engine caches the file statuses of this index: the same for
     * every index over the same root paths.
     */
    def fileStatusCacheKeyForAether: UUID =
      UUID.nameUUIDFromBytes(
        index.rootPaths.map(_.toString).mkString("\n").getBytes(StandardCharsets.UTF_8))

    /**
     * The partitions of `partitionSpec` that the filters on partition columns keep, as the index
     * prunes them when it lists files. Filters on other columns are not applied.
     */
    def aetherPrunePartitions(
        predicates: Seq[Expression],
        partitionSpec: PartitionSpec): Seq[PartitionPath] = {
      val PartitionSpec(partitionColumns, partitions) = partitionSpec
      val partitionColumnNames = partitionColumns.map(_.name).toSet
      val partitionPruningPredicates = predicates.filter {
        _.references.map(_.name).toSet.subsetOf(partitionColumnNames)
      }
      if (partitionPruningPredicates.isEmpty) {
        partitions
      } else {
        val predicate = partitionPruningPredicates.reduce(And)
        val boundPredicate = Predicate.createInterpreted(predicate.transform {
          case a: AttributeReference =>
            val index = partitionColumns.indexWhere(a.name == _.name)
            BoundReference(index, partitionColumns(index).dataType, nullable = true)
        })
        partitions.filter(p => boundPredicate.eval(p.values))
      }
    }
  }
}
