package com.nortevik.sql.transaction.tahoe

import org.apache.hadoop.fs.{FileSystem, Path}

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.expressions.{Alias, Expression, SubqueryExpression}
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, Project}
import org.apache.spark.sql.execution.datasources.{FileFormat, FileIndex, HadoopFsRelation,
  LogicalRelation}

/**
 * Helpers that tell tables of the table format apart from other data.
 */
object DeltaTableUtils {

  /** Whether the directory holds a table of the table format, that is, a `_delta_log` directory. */
  def isDeltaTable(spark: SparkSession, path: Path): Boolean = {
    val logPath = new Path(path, "_delta_log")
    val fs = logPath.getFileSystem(spark.sessionState.newHadoopConf())
    fs.isDirectory(logPath)
  }

  /** Whether the catalog table `table` exists and is a table of the table format. */
  def isDeltaTable(spark: SparkSession, table: TableIdentifier): Boolean = {
    val catalog = spark.sessionState.catalog
    catalog.tableExists(table) &&
      catalog.getTableMetadata(table).provider.exists(_.equalsIgnoreCase("delta"))
  }

  /** Whether the catalog entry `table` is a table of the table format, by its provider. */
  def isDeltaTable(table: CatalogTable): Boolean =
    table.provider.exists(_.equalsIgnoreCase("delta"))

  /**
   * The root of the table of the format that `path` lies in: the nearest of its ancestors (or
   * itself) that holds a `_delta_log` directory, if any.
   */
  def findDeltaTableRoot(fs: FileSystem, path: Path): Option[Path] = {
    var current = path
    while (current != null && !fs.isDirectory(new Path(current, "_delta_log"))) {
      current = current.getParent
    }
    Option(current)
  }

  /** The plan with every file relation in it reading `index` in place of its own file index. */
  def replaceFileIndex(target: LogicalPlan, index: FileIndex): LogicalPlan = target transform {
    case l @ LogicalRelation(fsRelation: HadoopFsRelation, _, _, _) =>
      l.copy(relation = fsRelation.copy(location = index)(fsRelation.sparkSession))
  }

  /**
   * The plan with every file relation in it reading `index` in place of its own file index, as
   * [[replaceFileIndex]] does, without the columns `columnsToDrop`, and, given
   * `fileMetadataColumn`, with the relation's file metadata struct (file path, row index) as a last
   * column of that name. With `dynamicPartitionOnly` only dynamic partition pruning may still
   * narrow the files `index` lists; tables are read unpartitioned here, so no other partition
   * filter applies to the relation.
   */
  def replaceFileIndex(
      spark: SparkSession,
      target: LogicalPlan,
      index: FileIndex,
      columnsToDrop: Seq[String],
      fileMetadataColumn: Option[String],
      dynamicPartitionOnly: Boolean): LogicalPlan = {
    val resolver = spark.sessionState.conf.resolver
    target transformUp {
      case l @ LogicalRelation(fsRelation: HadoopFsRelation, _, _, _) =>
        val relation = l.copy(relation = fsRelation.copy(location = index)(spark))
        val kept = relation.output.filterNot(a => columnsToDrop.exists(resolver(_, a.name)))
        val metadata = fileMetadataColumn.flatMap { name =>
          relation.metadataOutput.find(_.name == FileFormat.METADATA_NAME).map(Alias(_, name)())
        }
        if (kept.size == relation.output.size && metadata.isEmpty) {
          relation
        } else {
          Project(kept ++ metadata, relation)
        }
    }
  }

  /**
   * Whether `condition` reads only the partition columns `partitionColumns`, so that it can
   * choose the files of a table by their partition values.
   */
  def isPredicatePartitionColumnsOnly(
      condition: Expression,
      partitionColumns: Seq[String],
      spark: SparkSession): Boolean = {
    val resolver = spark.sessionState.conf.resolver
    condition.references.nonEmpty &&
      !SubqueryExpression.hasSubquery(condition) &&
      condition.references.forall(r => partitionColumns.exists(c => resolver(c, r.name)))
  }
}
