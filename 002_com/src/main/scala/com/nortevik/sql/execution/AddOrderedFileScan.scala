/*
 * A physical-plan rule that switches file scans into input-order-preserving mode when their rows
 * feed a write into an unpartitioned Delta table. rewrite first matches the top-level write
 * command, collects the logical plans of its source, and tags every LogicalRelation in them. It
 * then walks the physical plan, stopping at exchanges, and replaces each eligible scan with a copy
 * in ordered mode. A scan qualifies when its relation carries the tag or the command is an atomic
 * create/replace. Tagging has to come before the walk, because the walk reads the tag back.
 */
package com.nortevik.sql.execution

import com.nortevik.photon.{PhotonJsonFileScanExec, PhotonParquetFileScanExec}
import com.nortevik.sql.managedcatalog.UnityCatalogV2Proxy
import com.nortevik.sql.optimizer.DatabricksEdgeRule
import com.nortevik.sql.transaction.tahoe.DeltaFileFormat
import com.nortevik.sql.transaction.tahoe.catalog.{DeltaCatalog, DeltaTableV2}
import com.nortevik.sql.transaction.tahoe.commands.copy.CopyIntoCommandEdge
import com.nortevik.sql.transaction.tahoe.sources.{DeltaDataSource, DeltaSQLConf}
import org.apache.spark.sql.catalyst.SQLConfHelper
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.trees.TreeNodeTag
import org.apache.spark.sql.connector.catalog.TableCatalog
import org.apache.spark.sql.execution.{FileSourceScanExec, FileSourceScanLike, SparkPlan}
import org.apache.spark.sql.execution.FileSourceScanExecEdge._
import org.apache.spark.sql.execution.command.{DataWritingCommandExec, ExecutedCommandExec}
import org.apache.spark.sql.execution.datasources.{InsertIntoHadoopFsRelationCommand, LogicalRelation, SaveIntoDataSourceCommand}
import org.apache.spark.sql.execution.datasources.v2.{AppendDataExecV1, AtomicCreateTableAsSelectExec, AtomicReplaceTableAsSelectExec, CreateTableAsSelectExec, ReplaceTableAsSelectExec}
import org.apache.spark.sql.execution.exchange.Exchange

object AddOrderedFileScan
  extends DatabricksEdgeRule[SparkPlan]
  with SQLConfHelper {

  private def shouldPreserveOrder: Boolean =
    conf.getConf(DeltaSQLConf.DELTA_WRITE_PRESERVE_SOURCE_FILE_ORDER)

  private def shouldPreserveOrderParquet: Boolean =
    conf.getConf(DeltaSQLConf.DELTA_WRITE_PRESERVE_SOURCE_FILE_ORDER_PARQUET)

  /**
   * Written by tagPlanForOrderedScan on LogicalRelation nodes only, and read in rewrite through
   * each scan's logical link.
   */
  private val preserveOrderTag = TreeNodeTag[Boolean]("preserveInsertionOrder")

  def rewrite(plan: SparkPlan): SparkPlan = {
    // Set only for the atomic create/replace forms, where it makes every eligible scan ordered
    // without checking tags; every other command relies on tags alone.
    var preserveOrderInScanNodes: Boolean = false
    val writeCommandPlans = plan match {
      case cmd @ AtomicCreateTableAsSelectExec(_, _, partitioning, _, _, _, _, _)
          if partitioning.isEmpty && isDeltaCatalog(cmd.catalog) =>
        preserveOrderInScanNodes = true
        // Both the command's logical plan and the query's logical link, when there is one, are
        // tagged, so a relation reachable from either is covered.
        cmd.plan +: cmd.query.logicalLink.toSeq
      case cmd @ AtomicReplaceTableAsSelectExec(_, _, partitioning, _, _, _, _, _, _)
          if partitioning.isEmpty && isDeltaCatalog(cmd.catalog) =>
        preserveOrderInScanNodes = true
        cmd.plan +: cmd.query.logicalLink.toSeq
      case cmd @ ReplaceTableAsSelectExec(_, _, partitioning, _, _, _, _, _, _)
          if partitioning.isEmpty && isDeltaCatalog(cmd.catalog) =>
        cmd.plan +: cmd.query.logicalLink.toSeq
      case cmd @ CreateTableAsSelectExec(_, _, partitioning, _, _, _, _, _)
          if partitioning.isEmpty && isDeltaCatalog(cmd.catalog) =>
        cmd.plan +: cmd.query.logicalLink.toSeq
      case ExecutedCommandExec(cmd: SaveIntoDataSourceCommand) =>
        val isDeltaSink = cmd.dataSource.isInstanceOf[DeltaDataSource]
        // A defined __partition_columns option counts as partitioned, whatever its value.
        val partitioningOption = cmd.options.get("__partition_columns")
        val isPartitioned = partitioningOption.isDefined && partitioningOption.nonEmpty
        if (isDeltaSink && !isPartitioned) Seq(cmd.query) else Nil
      case DataWritingCommandExec(cmd, child) if child != null =>
        cmd match {
          case cmd: InsertIntoHadoopFsRelationCommand =>
            val isDeltaSink = cmd.fileFormat.isInstanceOf[DeltaFileFormat]
            // An InsertIntoHadoopFsRelationCommand writing DeltaFileFormat fails here with
            // IllegalArgumentException; every other data-writing command tags nothing.
            require(!isDeltaSink)
            Nil
          case _ => Nil
        }
      case a @ AppendDataExecV1(source: DeltaTableV2, _, _, _) =>
        // Partitioning is read from the target table's current snapshot metadata.
        if (source.snapshot.metadata.partitionColumns.isEmpty) {
          Seq(a.plan)
        } else {
          Nil
        }
      case ExecutedCommandExec(copyCmd: CopyIntoCommandEdge) =>
        // Only an unpartitioned target table gets its source scans tagged.
        val partitionedSink = copyCmd.targetDeltaTable.partitioning.nonEmpty
        if (!partitionedSink) Seq(copyCmd.sourceData) else Nil
      case _ => Nil
    }

    if (writeCommandPlans.nonEmpty) {
      writeCommandPlans.foreach(tagPlanForOrderedScan)
    }

    // The traversal does not descend below exchanges.
    plan.transformWithPruning(t => !t.isInstanceOf[Exchange]) {
      case f: FileSourceScanLike
          // Scans already in ordered mode are left alone, and the Parquet and non-Parquet cases
          // are gated by separate flags.
          if !f.preserveInputOrderMode &&
          ((shouldPreserveOrder && !f.isParquetSource) ||
            (shouldPreserveOrderParquet && f.isParquetSource)) =>
        // find searches the whole linked logical subtree and takes the first LogicalRelation it
        // meets, which is where the tag was set.
        val logicalLink = f.logicalLink.get.find(_.isInstanceOf[LogicalRelation])
        val preserveInputOrder =
          preserveOrderInScanNodes ||
            (logicalLink.isDefined && logicalLink.get.getTagValue(preserveOrderTag).getOrElse(false))
        if (preserveInputOrder) {
          // Only these three scan classes can be rebuilt in ordered mode.
          val newScanExec = f match {
            case f: FileSourceScanExec =>
              f.copyEdge(preserveInputOrderMode = true)
            case f: PhotonJsonFileScanExec =>
              f.copy(preserveInputOrderMode = true)
            case f: PhotonParquetFileScanExec =>
              f.copy(preserveInputOrderMode = true)
          }
          // Carrying the old node's tags over keeps its logical link, so later rules can still
          // find the relation.
          newScanExec.copyTagsFrom(f)
          newScanExec
        } else {
          f
        }
      case f: FileSourceScanLike => f
    }
  }

  // Tags every LogicalRelation in the plan so that its file scan preserves the input order.
  def tagPlanForOrderedScan(plan: LogicalPlan): Unit = {
    plan.foreach {
      case lr: LogicalRelation => lr.setTagValue(AddOrderedFileScan.preserveOrderTag, true)
      case _ =>
    }
  }

  /**
   * The rule runs when any of the four flags is on, but within rewrite only the two write flags
   * make a scan eligible. If only the delete or update flag is set, no scan is changed here.
   */
  override def isEnabled: Boolean = {
    shouldPreserveOrder ||
    shouldPreserveOrderParquet ||
    conf.getConf(DeltaSQLConf.DELETE_SCAN_FILES_IN_INSERTION_ORDER) ||
    conf.getConf(DeltaSQLConf.UPDATE_SCAN_FILES_IN_INSERTION_ORDER)
  }

  /**
   * For example, a UnityCatalogV2Proxy whose session catalog is a DeltaCatalog counts as Delta,
   * and any other catalog does not.
   */
  private def isDeltaCatalog(catalog: TableCatalog): Boolean = catalog match {
    case _: DeltaCatalog => true
    case unityProxy: UnityCatalogV2Proxy =>
      // Look through the Unity Catalog proxy to its session catalog.
      unityProxy.sessionCatalog.isInstanceOf[DeltaCatalog]
    case _ => false
  }
}
