package com.nortevik.sql.transaction.tahoe.files

import org.apache.hadoop.fs.{FileStatus, Path}

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{AttributeReference, BoundReference, Cast,
  Expression, Literal}
import org.apache.spark.sql.execution.datasources.{FileIndex, PartitionDirectory}
import org.apache.spark.sql.types.{StringType, StructType}

import com.nortevik.sql.transaction.tahoe.{DeltaLog, Snapshot}
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, Metadata}

/**
 * A file index over a Delta table: the files of one version of the table at `path`.
 */
abstract class TahoeFileIndex(
    val spark: SparkSession,
    val deltaLog: DeltaLog,
    val path: Path) extends FileIndex {

  override def rootPaths: Seq[Path] = path :: Nil

  /** The version of the table whose files the index lists. */
  def version: Long

  /** The metadata of the table as of the version the index lists. */
  def metadata: Metadata

  /** The files of the index that a scan with these filters reads. */
  def matchingFiles(partitionFilters: Seq[Expression], dataFilters: Seq[Expression]): Seq[AddFile]

  /** The partition columns of the table, whose values each file's partition values give. */
  override def partitionSchema: StructType = metadata.partitionSchema

  /**
   * `files` listed under their partitions, one a distinct set of partition values, whose row holds
   * the values cast to the types of [[partitionSchema]]; only the partitions whose values satisfy
   * `partitionFilters` are listed.
   */
  protected def makePartitionDirectories(
      files: Seq[AddFile],
      partitionFilters: Seq[Expression]): Seq[PartitionDirectory] = {
    files.groupBy(_.partitionValues).toSeq.map { case (partitionValues, partitionFiles) =>
      InternalRow.fromSeq(tablePartitionValues(partitionValues)) -> partitionFiles
    }.filter { case (values, _) => matchesFilters(values, partitionFilters) }
      .map { case (values, partitionFiles) =>
        PartitionDirectory(values, partitionFiles.map { f =>
          new FileStatus(
            f.size, false, 0, 1, f.modificationTime, new Path(deltaLog.dataPath, f.path))
        })
      }
  }

  /** The values of the table's partition columns in `partitionValues`, cast to their types. */
  protected def tablePartitionValues(partitionValues: Map[String, String]): Seq[Any] = {
    val timeZone = Some(spark.sessionState.conf.sessionLocalTimeZone)
    metadata.partitionSchema.map { field =>
      Cast(Literal.create(partitionValues.getOrElse(field.name, null), StringType),
        field.dataType, timeZone).eval()
    }
  }

  /**
   * Whether the partition `values` satisfy all of `partitionFilters`: the scan drops the filters
   * on partition columns once the index has applied them.
   */
  protected def matchesFilters(values: InternalRow, partitionFilters: Seq[Expression]): Boolean = {
    val resolver = spark.sessionState.conf.resolver
    partitionFilters.forall { filter =>
      val bound = filter.transform {
        case a: AttributeReference =>
          val index = partitionSchema.fieldNames.indexWhere(resolver(_, a.name))
          BoundReference(index, partitionSchema(index).dataType, nullable = true)
      }
      bound.eval(values) == true
    }
  }
}

/**
 * A file index over the table as of the snapshot taken when the query was analysed; the files are
 * listed under their partitions.
 */
class TahoeLogFileIndex(
    spark: SparkSession,
    deltaLog: DeltaLog,
    path: Path,
    val snapshotAtAnalysis: Snapshot) extends TahoeFileIndex(spark, deltaLog, path) {

  override def version: Long = snapshotAtAnalysis.version

  override def metadata: Metadata = snapshotAtAnalysis.metadata

  /** The files the index lists, whatever the filters. */
  override def matchingFiles(
      partitionFilters: Seq[Expression],
      dataFilters: Seq[Expression]): Seq[AddFile] = matchingFiles

  /** The files the index lists. */
  protected def matchingFiles: Seq[AddFile] = snapshotAtAnalysis.allFiles.collect().toSeq

  private def absolutePath(file: AddFile): Path = new Path(deltaLog.dataPath, file.path)

  override def listFiles(
      partitionFilters: Seq[Expression],
      dataFilters: Seq[Expression]): Seq[PartitionDirectory] =
    makePartitionDirectories(matchingFiles, partitionFilters)

  override def inputFiles: Array[String] = matchingFiles.map(absolutePath(_).toString).toArray

  override def refresh(): Unit = {}

  override def sizeInBytes: Long = matchingFiles.map(_.size).sum
}
