package com.nortevik.sql.transaction.tahoe.deletionvectors

import com.nortevik.sql.io.RowIndexFilterProvider
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, DeletionVectorDescriptor, RemoveFile}
import com.nortevik.sql.transaction.tahoe.commands.{DeletionVectorUtils, SkipRowFunction}
import com.nortevik.sql.transaction.tahoe.files.{TahoeBatchFileIndex, TahoeCDCFileIndex,
  TahoeFileIndex, TahoeFileIndexWithSnapshot, TahoeLogFileIndex}
import com.nortevik.sql.transaction.tahoe.stats.PreparedDeltaFileIndex
import com.nortevik.sql.transaction.tahoe.util.BitmapFilter
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression, GetStructField, Not,
  ScalaUDF}
import org.apache.spark.sql.catalyst.plans.logical.{Filter, LogicalPlan, Project}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.catalyst.trees.TreeNodeTag
import org.apache.spark.sql.execution.datasources.{FileFormat, HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.types.{BooleanType, StructType}
import org.apache.spark.util.SerializableConfiguration

/**
 * Reads of a table leave out the rows that the deletion vectors of its files mark deleted: each
 * scan of a file index of the table format whose files carry deletion vectors keeps the rows
 * whose file path and row index its file's bitmap does not hold.
 */
object ApplyDeletionVectors extends Rule[LogicalPlan] {

  /** Marks a relation whose deletion vectors are applied, so it is filtered once. */
  private val APPLIED = TreeNodeTag[Unit]("deletionVectorsApplied")

  override def apply(plan: LogicalPlan): LogicalPlan = plan.transformUpWithSubqueries {
    case r @ LogicalRelation(HadoopFsRelation(index: TahoeFileIndex, _, _, _, _, _), _, _, _)
        if r.getTagValue(APPLIED).isEmpty =>
      // The files of one version's diffed changes carry the changed rows as their deletion
      // vectors: only those rows are read.
      val filter: (DeletionVectorDescriptor, Path) => RowIndexFilterProvider = index match {
        case c: TahoeCDCFileIndex[_] if c.isCdcRead => BitmapFilter.ifNotContained
        case _ => BitmapFilter.ifContained
      }
      val filters = deletionVectorsByPath(index).map { case (path, dv) =>
        path -> filter(dv, index.deltaLog.dataPath)
      }
      if (filters.isEmpty) r else withoutDeletedRows(r, index, filters)
  }

  /**
   * `relation` without the rows that `filters`, by file path, mark: the scan also reads the file
   * metadata that the filters take, and the columns of `relation` are kept.
   */
  private def withoutDeletedRows(
      relation: LogicalRelation,
      index: TahoeFileIndex,
      filters: Map[String, RowIndexFilterProvider]): LogicalPlan = {
    val metadata = relation.output.find(_.name == FileFormat.METADATA_NAME)
      .getOrElse(relation.metadataOutput.find(_.name == FileFormat.METADATA_NAME).get)
    // A copy is tagged: the relation itself may stand in other plans that are optimized again.
    val scan = relation.copy(output = if (relation.output.contains(metadata)) relation.output
      else relation.output :+ metadata)
    scan.setTagValue(APPLIED, ())
    val hadoopConf = new SerializableConfiguration(index.deltaLog.newDeltaHadoopConf())
    val isDeleted = ScalaUDF(
      new SkipRowFunction(filters, hadoopConf),
      BooleanType,
      Seq(field(metadata, FileFormat.FILE_PATH), field(metadata, FileFormat.ROW_INDEX)),
      udfName = Some("is_row_deleted"))
    Project(relation.output, Filter(Not(isDeleted), scan))
  }

  /** The field `name` of the file metadata struct `metadata`. */
  private def field(metadata: Attribute, name: String): Expression = {
    val struct = metadata.dataType.asInstanceOf[StructType]
    GetStructField(metadata, struct.fieldIndex(name), Some(name))
  }

  /**
   * The deletion vectors of the files that `index` reads, by the file's path as the scan's file
   * metadata gives it; none where the table's protocol has no deletion vectors.
   */
  def deletionVectorsByPath(index: TahoeFileIndex): Map[String, DeletionVectorDescriptor] = {
    val files: Seq[(String, DeletionVectorDescriptor)] = index match {
      case c: TahoeCDCFileIndex[_] =>
        c.filesByVersion.flatMap(_.actions).collect {
          case a: AddFile => a.path -> a.deletionVector
          case r: RemoveFile => r.path -> r.deletionVector
        }
      case b: TahoeBatchFileIndex if DeletionVectorUtils.deletionVectorsReadable(b.snapshot) =>
        b.addFiles.map(f => f.path -> f.deletionVector)
      case p: PreparedDeltaFileIndex
          if DeletionVectorUtils.deletionVectorsReadable(p.snapshotAtAnalysis) =>
        p.preparedScan.files.map(f => f.path -> f.deletionVector)
      case l: TahoeLogFileIndex
          if DeletionVectorUtils.deletionVectorsReadable(l.snapshotAtAnalysis) =>
        l.snapshotAtAnalysis.allFiles.collect().toSeq.map(f => f.path -> f.deletionVector)
      case s: TahoeFileIndexWithSnapshot
          if DeletionVectorUtils.deletionVectorsReadable(s.snapshot) =>
        s.snapshot.allFiles.collect().toSeq.map(f => f.path -> f.deletionVector)
      case _ => Nil
    }
    files.collect { case (path, dv) if dv != null =>
      new Path(index.deltaLog.dataPath, path).toUri.toString -> dv
    }.toMap
  }
}
