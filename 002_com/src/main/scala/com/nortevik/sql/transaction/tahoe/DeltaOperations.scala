package com.nortevik.sql.transaction.tahoe

import com.nortevik.sql.io.skipping.KdTreeNode
import com.nortevik.sql.transaction.tahoe.actions.{Metadata, Protocol}
import com.nortevik.sql.transaction.tahoe.util.JsonUtils

import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.streaming.OutputMode
import org.apache.spark.sql.types.{StructField, StructType}

/**
 * The operations that commit to a table. A commit records the name of its operation in its
 * [[actions.CommitInfo]].
 */
object DeltaOperations {

  val OP_MERGE = "MERGE"
  val OPTIMIZE_OPERATION_NAME = "OPTIMIZE"
  val REORG_OPERATION_NAME = "REORG"

  /**
   * An operation, named as commits record it. `changesData` is true when the operation adds or
   * removes rows of the table, false when it only changes metadata or rearranges the files.
   */
  sealed abstract class Operation(val name: String) {
    def changesData: Boolean = false

    /** The parameters of the operation that its commit records, their values as JSON. */
    def parameters: Map[String, String] = Map.empty
  }

  /** Writes a DataFrame into the table. */
  case class Write(mode: SaveMode) extends Operation("WRITE") {
    override def changesData: Boolean = true
  }

  /** Writes one micro-batch of a stream into the table. */
  case class StreamingUpdate(outputMode: OutputMode, queryId: String, epochId: Long)
    extends Operation("STREAMING UPDATE") {
    override def changesData: Boolean = true
  }

  case class Delete(predicate: Seq[Expression]) extends Operation("DELETE") {
    override def changesData: Boolean = true
  }

  case class Truncate() extends Operation("TRUNCATE") {
    override def changesData: Boolean = true
  }

  /** Turns a directory of data files into a table. */
  case class Convert(
      numFiles: Long,
      partitionBy: Seq[String],
      collectStats: Boolean,
      catalogTable: Option[String]) extends Operation("CONVERT") {
    override def changesData: Boolean = true
  }

  case class Merge(
      predicate: Option[Expression],
      updatePredicate: Option[Expression],
      deletePredicate: Option[Expression],
      insertPredicate: Option[Expression],
      matchedPredicates: Seq[Expression],
      notMatchedPredicates: Seq[Expression],
      notMatchedBySourcePredicates: Seq[Expression]) extends Operation(OP_MERGE) {
    override def changesData: Boolean = true
  }

  case class Update(predicate: Option[Expression]) extends Operation("UPDATE") {
    override def changesData: Boolean = true
  }

  case class CreateTable(metadata: Metadata, isManaged: Boolean, asSelect: Boolean = false)
    extends Operation(if (asSelect) "CREATE TABLE AS SELECT" else "CREATE TABLE") {
    override def changesData: Boolean = asSelect
  }

  case class ReplaceTable(
      metadata: Metadata,
      isManaged: Boolean,
      orCreate: Boolean,
      asSelect: Boolean = false)
    extends Operation((if (orCreate) "CREATE OR REPLACE TABLE" else "REPLACE TABLE") +
      (if (asSelect) " AS SELECT" else "")) {
    override def changesData: Boolean = true
  }

  case class SetTableProperties(properties: Map[String, String])
    extends Operation("SET TBLPROPERTIES")

  case class UnsetTableProperties(propKeys: Seq[String], ifExists: Boolean)
    extends Operation("UNSET TBLPROPERTIES")

  case class AddColumns(colsToAdd: Seq[StructField]) extends Operation("ADD COLUMNS")

  case class ChangeColumn(
      columnPath: Seq[String],
      columnName: String,
      newColumn: StructField,
      colPosition: Option[String]) extends Operation("CHANGE COLUMN")

  case class DropColumns(colsToDrop: Seq[Seq[String]]) extends Operation("DROP COLUMNS")

  case class ReplaceColumns(columns: Seq[StructField]) extends Operation("REPLACE COLUMNS")

  case class UpgradeProtocol(newProtocol: Protocol) extends Operation("UPGRADE PROTOCOL")

  /** A commit made by hand, for example to update the metadata of the table. */
  object ManualUpdate extends Operation("Manual Update")

  /** Changes the metadata of columns; the name of the operation is the one given. */
  case class UpdateColumnMetadata(operationName: String, columns: Seq[StructField])
    extends Operation(operationName)

  case class UpdateSchema(oldSchema: StructType, newSchema: StructType)
    extends Operation("UPDATE SCHEMA")

  case class AddConstraint(constraintName: String, expr: String)
    extends Operation("ADD CONSTRAINT")

  case class DropConstraint(constraintName: String, expr: Option[String])
    extends Operation("DROP CONSTRAINT")

  /** Removes from the table the files that are missing from storage. */
  case class Fsck(numRemovedFiles: Long) extends Operation("FSCK") {
    override def changesData: Boolean = true
  }

  /** Either OPTIMIZE or REORG: rewrites files without changing the rows, in batches. */
  sealed abstract class OptimizeOrReorg(name: String) extends Operation(name) {
    /** The batch that this commit holds; -1 while the operation is not split in batches. */
    def batchId: Int
    def zOrderBy: Seq[String]
    /** True for auto compaction. */
    def auto: Boolean
    def withBatchId(batchId: Int): OptimizeOrReorg

    override def parameters: Map[String, String] = Map("zOrderBy" -> JsonUtils.toJson(zOrderBy))
  }

  case class Optimize(
      predicate: Seq[Expression],
      zOrderBy: Seq[String],
      batchId: Int,
      isAutoCompact: Boolean,
      clusteringTree: Option[KdTreeNode] = None)
    extends OptimizeOrReorg(OPTIMIZE_OPERATION_NAME) {
    override def auto: Boolean = isAutoCompact
    override def withBatchId(batchId: Int): Optimize = copy(batchId = batchId)
    /** The kd-tree an incremental clustering run leaves, to be kept with the table. */
    def clusterMetadata: Option[KdTreeNode] = clusteringTree
  }

  /** Rewrites files to purge deleted rows. */
  case class Reorg(predicate: Seq[Expression], batchId: Int)
    extends OptimizeOrReorg(REORG_OPERATION_NAME) {
    override def zOrderBy: Seq[String] = Nil
    override def auto: Boolean = false
    override def withBatchId(batchId: Int): Reorg = copy(batchId = batchId)
  }

  case class ComputeStats(predicate: Seq[Expression]) extends Operation("COMPUTE STATS")

  case class VacuumStart(
      checkEnabled: Boolean,
      specifiedRetentionMillis: Option[Long],
      defaultRetentionMillis: Long) extends Operation("VACUUM START")

  case class VacuumEnd(status: String) extends Operation("VACUUM END")

  /** Drops the Z-cube tags of the files matching `predicate`. */
  case class ResetZCubeInfo(predicate: Seq[Expression], zOrderBy: Seq[String])
    extends Operation("RESET ZCUBE INFO")

  /** Records how long file notifications are kept. */
  object FileNotificationRetention extends Operation("FILE NOTIFICATION RETENTION")

  case class CopyInto(numFiles: Long) extends Operation("COPY INTO") {
    override def changesData: Boolean = true
  }

  case class Clone(source: String, sourceVersion: Long, isShallow: Boolean)
    extends Operation("CLONE") {
    override def changesData: Boolean = true
  }

  case class Restore(version: Option[Long], timestamp: Option[String])
    extends Operation("RESTORE") {
    override def changesData: Boolean = true
  }
}
