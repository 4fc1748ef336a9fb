package com.nortevik.sql.transaction.tahoe.commands

import java.util.Locale

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.io.skipping.MultiDimClusteringEdge
import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaOperations, DeltaTableIdentifier, OptimisticTransaction}
import com.nortevik.sql.transaction.tahoe.actions.{Action, AddFile}
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.zorder.ZCubeInfo

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.UnresolvedAttribute
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference, Expression}
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.types.{LongType, StringType, StructField, StructType}

/**
 * OPTIMIZE of the table named by `path` or `tableIdentifier`, on the partitions that match
 * `userPartitionPredicates`. Without `zOrderBy`, the files of each partition smaller than
 * `optimize.minFileSize` are bin-packed into bins of at most `optimize.maxFileSize` and each bin
 * of two files or more is rewritten as one file. With `zOrderBy`, the files of each partition are
 * rewritten with their rows clustered on those columns. The new files replace the old ones in one
 * commit that changes no data; when nothing is to be rewritten, nothing is committed. Returns the
 * table's path and the numbers of files added and removed. `zOrderBy` stands in a second list so
 * that the analyzer, which resolves the expressions of a plan's fields, leaves the names alone.
 */
case class OptimizeTableCommandEdge(
    path: Option[String],
    tableIdentifier: Option[TableIdentifier],
    userPartitionPredicates: Seq[String])(
    val zOrderBy: Seq[UnresolvedAttribute]) extends LeafRunnableCommand with DeltaCommand {

  override val output: Seq[Attribute] = OptimizeTableCommandEdge.output

  override protected def otherCopyArgs: Seq[AnyRef] = zOrderBy :: Nil

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val tableId = DeltaTableIdentifier(path, tableIdentifier)
    val txn = startExistingTableTransaction(sparkSession, tableId)
    val predicates = OptimizeTableCommandEdge.parsePartitionPredicates(
      sparkSession, userPartitionPredicates)
    val (added, removed) = OptimizeTableCommandEdge.rewrite(
      sparkSession,
      txn,
      predicates,
      zOrderBy.map(_.name),
      DeltaOperations.Optimize(predicates, zOrderBy.map(_.name), -1, isAutoCompact = false))
    Row(txn.deltaLog.dataPath.toString, Row(added, removed)) :: Nil
  }
}

object OptimizeTableCommandEdge {

  /** The space-filling curve that ZORDER BY clusters the rows along. */
  private val ZORDER_CURVE = "zorder"

  /** The result of OPTIMIZE and REORG: the table's path and the run's metrics. */
  val output: Seq[Attribute] = Seq(
    AttributeReference("path", StringType)(),
    AttributeReference("metrics", StructType(Seq(
      StructField("numFilesAdded", LongType, nullable = false),
      StructField("numFilesRemoved", LongType, nullable = false))))())

  /** The partition predicates as written, parsed into expressions. */
  def parsePartitionPredicates(
      spark: SparkSession,
      userPartitionPredicates: Seq[String]): Seq[Expression] =
    userPartitionPredicates.map(spark.sessionState.sqlParser.parseExpression)

  /**
   * Bin-packs `elements` by their size: sorted by size, each is put into the current bin while
   * the bin stays within `maxBinSize`, and starts a new bin otherwise.
   */
  private def binPack(files: Seq[AddFile], maxBinSize: Long): Seq[Seq[AddFile]] = {
    val bins = Seq.newBuilder[Seq[AddFile]]
    var bin = Vector.empty[AddFile]
    var binSize = 0L
    files.sortBy(_.size).foreach { file =>
      if (bin.nonEmpty && binSize + file.size > maxBinSize) {
        bins += bin
        bin = Vector.empty
        binSize = 0L
      }
      bin :+= file
      binSize += file.size
    }
    if (bin.nonEmpty) bins += bin
    bins.result()
  }

  /**
   * Rewrites the files of `txn`'s snapshot in the partitions matching `partitionPredicates` and
   * commits the new files in place of the old ones as `operation`, with no data change. With
   * `zOrderBy`, all the files of each partition are clustered on those columns; a REORG rewrites
   * each file that carries a deletion vector on its own; otherwise the small files of each
   * partition are compacted. Returns the numbers of files added and removed; nothing is committed
   * when no file is to be rewritten.
   */
  private[commands] def rewrite(
      spark: SparkSession,
      txn: OptimisticTransaction,
      partitionPredicates: Seq[Expression],
      zOrderBy: Seq[String],
      operation: DeltaOperations.OptimizeOrReorg): (Long, Long) = {
    val conf = spark.sessionState.conf
    val minFileSize = conf.getConf(DeltaSQLConf.DELTA_OPTIMIZE_MIN_FILE_SIZE)
    val maxFileSize = conf.getConf(DeltaSQLConf.DELTA_OPTIMIZE_MAX_FILE_SIZE)
    val candidates = DeltaLog.filterFileList(
      txn.metadata.partitionSchema,
      txn.snapshot.allFiles.toDF(),
      partitionPredicates).as[AddFile](txn.snapshot.allFiles.encoder).collect().toSeq
    val bins = candidates.groupBy(_.partitionValues).toSeq.flatMap { case (_, files) =>
      operation match {
        case _: DeltaOperations.Reorg =>
          files.filter(_.deletionVector != null).map(Seq(_))
        case _ if zOrderBy.nonEmpty =>
          Seq(files)
        case _ =>
          binPack(files.filter(_.size < minFileSize), maxFileSize).filter(_.size > 1)
      }
    }
    if (bins.isEmpty) return (0L, 0L)

    val now = System.currentTimeMillis()
    val addFiles = bins.flatMap { bin =>
      val df = txn.deltaLog.createDataFrame(
        txn.snapshot, bin, actionTypeOpt = Some(operation.name.toLowerCase(Locale.ROOT)))
      // The files of one Z-ordered bin make one ZCube.
      val (out, tags) = if (zOrderBy.nonEmpty) {
        val numFiles = math.max(1, math.ceil(bin.map(_.size).sum.toDouble / maxFileSize).toInt)
        val curveTag = if (conf.getConf(DatabricksSQLConf.MDC_RECORD_CURVE)) {
          Map(ZCubeInfo.ZORDER_CURVE -> ZORDER_CURVE)
        } else {
          Map.empty[String, String]
        }
        (MultiDimClusteringEdge.cluster(
          txn.deltaLog, df, numFiles, None, zOrderBy, ZORDER_CURVE, None),
          ZCubeInfo.toAddFileTags(ZCubeInfo(zOrderBy)) ++ curveTag)
      } else {
        (df.coalesce(1), Map.empty[String, String])
      }
      txn.writeFiles(out).map { f =>
        f.copy(
          partitionValues = bin.head.partitionValues,
          dataChange = false,
          tags = Option(f.tags).getOrElse(Map.empty) ++ tags)
      }
    }
    val removeFiles = bins.flatten.map(_.removeWithTimestamp(now, dataChange = false))
    val actions: Seq[Action] = removeFiles ++ addFiles
    txn.commit(actions, operation)
    (addFiles.size.toLong, removeFiles.size.toLong)
  }
}
