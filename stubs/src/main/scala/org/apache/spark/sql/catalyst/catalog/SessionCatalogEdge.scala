// Stand-in for the private Spark fork, which made `SessionCatalog.copyStateTo` public and made the
// partition-spec checks `requireExactMatchedPartitionSpec` and
// `requireNonEmptyValueInPartitionSpec` members of the SessionCatalog object: stock Spark 3.4 keeps
// them private. Callers outside Spark's packages import `SessionCatalogEdgeOps` (and
// `SessionCatalogObjectEdgeOps`) from `org.apache.spark.sql.catalyst.catalog.SessionCatalogEdge`.
// The fork's `SessionCatalog.addTableConstraint/dropTableConstraint` come from
// `SessionCatalogTableConstraintEdgeOps`. `SessionCatalogFromCatalogTableEdgeOps` forwards to the
// private `SessionCatalog.fromCatalogTable`, by reflection.
package org.apache.spark.sql.catalyst.catalog

import org.apache.spark.sql.catalyst.catalog.CatalogTypes.TablePartitionSpec
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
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

  /**
   * The fork's table constraints on SessionCatalog: a table of the managed catalog keeps them
   * there, any other table with its metadata (the carrier of `CatalogTable.tableConstraints`).
   */
  implicit class SessionCatalogTableConstraintEdgeOps(catalog: SessionCatalog) {
    def addTableConstraint(
        identifier: org.apache.spark.sql.catalyst.TableIdentifier,
        constraint: com.nortevik.sql.catalyst.plans.logical.TableConstraint): Unit = {
      catalog match {
        case m: com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog
            if identifier.catalog.exists(c => !m.isBuiltinCatalog(c)) =>
          m.managedCatalog.addTableConstraint(identifier, constraint)
        case _ =>
          val table = catalog.getTableMetadata(identifier)
          setTableConstraints(table, CatalogTableEdge.CatalogTableEdgeOps(table).tableConstraints +
            constraint)
      }
    }

    def dropTableConstraint(
        identifier: org.apache.spark.sql.catalyst.TableIdentifier,
        name: String,
        ignoreIfNotExists: Boolean,
        cascade: Boolean): Unit = {
      catalog match {
        case m: com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog
            if identifier.catalog.exists(c => !m.isBuiltinCatalog(c)) =>
          m.managedCatalog.dropTableConstraint(identifier, name, ignoreIfNotExists, cascade)
        case _ =>
          val table = catalog.getTableMetadata(identifier)
          val constraints = CatalogTableEdge.CatalogTableEdgeOps(table).tableConstraints
          if (!constraints.exists(_.constraintName == name) && !ignoreIfNotExists) {
            throw new org.apache.spark.sql.catalyst.analysis.NoSuchConstraintException(
              identifier, name)
          }
          setTableConstraints(table, constraints.filterNot(_.constraintName == name))
      }
    }

    private def setTableConstraints(
        table: CatalogTable,
        constraints: Set[com.nortevik.sql.catalyst.plans.logical.TableConstraint]): Unit = {
      val key = EdgeFields.PREFIX + "tableConstraints"
      catalog.alterTable(table.copy(ignoredProperties = table.ignoredProperties - key ++
        EdgeFields.encode("tableConstraints" -> Some(constraints).filter(_.nonEmpty))))
    }
  }

  /** Stock Spark 3.4 keeps `SessionCatalog.fromCatalogTable` private. */
  implicit class SessionCatalogFromCatalogTableEdgeOps(catalog: SessionCatalog) {
    def fromCatalogTable(metadata: CatalogTable, isStreaming: Boolean): LogicalPlan = {
      val method = classOf[SessionCatalog].getDeclaredMethod(
        "fromCatalogTable", classOf[CatalogTable], java.lang.Boolean.TYPE)
      method.setAccessible(true)
      try method.invoke(catalog, metadata, Boolean.box(isStreaming)).asInstanceOf[LogicalPlan]
      catch { case e: java.lang.reflect.InvocationTargetException => throw e.getCause }
    }
  }
}
