// Stand-in for the private Spark fork, which made `SessionCatalog.copyStateTo` public and made the
// partition-spec checks `requireExactMatchedPartitionSpec` and
// `requireNonEmptyValueInPartitionSpec` members of the SessionCatalog object: stock Spark 3.4 keeps
// them private. Callers outside Spark's packages import `SessionCatalogEdgeOps` (and
// `SessionCatalogObjectEdgeOps`) from `org.apache.spark.sql.catalyst.catalog.SessionCatalogEdge`.
package org.apache.spark.sql.catalyst.catalog

import org.apache.spark.sql.catalyst.catalog.CatalogTypes.TablePartitionSpec
import org.apache.spark.sql.errors.QueryCompilationErrors

object SessionCatalogEdge {
  implicit class SessionCatalogEdgeOps(catalog: SessionCatalog) {
    def copyStateTo(target: SessionCatalog): Unit = catalog.copyStateTo(target)
  }

  implicit class SessionCatalogObjectEdgeOps(obj: SessionCatalog.type) {
    /** Each spec names exactly the partition columns of the table. */
    def requireExactMatchedPartitionSpec(
        specs: Seq[TablePartitionSpec],
        table: CatalogTable): Unit = {
      val defined = table.partitionColumnNames
      specs.foreach { s =>
        if (s.keys.size != defined.size || !s.keys.forall(defined.contains)) {
          throw QueryCompilationErrors.invalidPartitionSpecError(
            s.keys.mkString(", "), defined, table.identifier.toString)
        }
      }
    }

    /** No spec holds an empty partition value. */
    def requireNonEmptyValueInPartitionSpec(specs: Seq[TablePartitionSpec]): Unit = {
      specs.foreach { s =>
        if (s.values.exists(v => v != null && v.isEmpty)) {
          throw QueryCompilationErrors.invalidPartitionSpecError(
            s"The spec (${s.keys.mkString(", ")}) contains an empty partition column value")
        }
      }
    }
  }

  /** The fork's `listPartitions` with a limit: at most `limit` partitions of the table. */
  implicit class SessionCatalogListPartitionsEdgeOps(catalog: SessionCatalog) {
    def listPartitions(
        tableName: org.apache.spark.sql.catalyst.TableIdentifier,
        partialSpec: Option[TablePartitionSpec],
        limit: Int): Seq[CatalogTablePartition] =
      catalog.listPartitions(tableName, partialSpec).take(limit)
  }
}
