package com.nortevik.sql.transaction.tahoe.commands.cdc

import java.sql.Timestamp

import scala.collection.mutable.ListBuffer

import com.nortevik.sql.transaction.tahoe.{DeltaLog, Snapshot}
import com.nortevik.sql.transaction.tahoe.actions.{AddCDCFile, AddFile, FileAction, Metadata,
  RemoveFile}
import com.nortevik.sql.transaction.tahoe.files.{TahoeCDCFileIndex, TahoeChangeFileIndex}
import com.nortevik.sql.transaction.tahoe.util.FileNames

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, DatasetEdge, Row, SparkSession, SQLContext}
import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.sources.{BaseRelation, TableScan}
import org.apache.spark.sql.types.{LongType, StringType, StructField, StructType, TimestampType}

/**
 * Reads the change data of a table between two versions from the actions of its log: the rows of
 * the change data files (AddCDCFile) a commit wrote, or else the rows of the files it added as
 * inserts and of the files it removed as deletes. Each row carries its change type, the version
 * of its commit and the time of its commit.
 */
trait CDCReaderImpl {
  import CDCReader._

  /**
   * The dataframes of the rows that the files of `addFileSpecs` inserted and the files of
   * `removeFileSpecs` deleted, read against `snapshot`.
   */
  def getDeletedAndAddedRows(
      addFileSpecs: Seq[CDCDataSpec[AddFile]],
      removeFileSpecs: Seq[CDCDataSpec[RemoveFile]],
      deltaLog: DeltaLog,
      snapshot: Snapshot,
      isStreaming: Boolean,
      spark: SparkSession): Seq[DataFrame]

  /**
   * Scans the files of `index` with the file format of `metadata`: the columns the files hold
   * followed by the CDC columns that the index gives as partition values.
   */
  def scanIndex(
      spark: SparkSession,
      index: TahoeCDCFileIndex[_ <: FileAction],
      metadata: Metadata,
      isStreaming: Boolean): DataFrame = {
    val relation = HadoopFsRelation(
      location = index,
      partitionSchema = index.partitionSchema,
      dataSchema = index.dataSchema,
      bucketSpec = None,
      fileFormat = index.deltaLog.fileFormat(metadata),
      options = Map.empty)(spark)
    DatasetEdge.ofRows(spark, LogicalRelation(relation, isStreaming = isStreaming))
  }

  /**
   * The change data of the commits from version `start` to version `end`, both included, in the
   * schema of the table as of `end`, as a batch DataFrame over a [[DeltaCDFRelation]].
   */
  def changesToBatchDF(
      deltaLog: DeltaLog,
      start: Long,
      end: Long,
      spark: SparkSession): DataFrame = {
    spark.baseRelationToDataFrame(DeltaCDFRelation(deltaLog, start, end, spark.sqlContext))
  }

  /** The time of each commit from version `start` to `end`: when its commit file was written. */
  def getTimestampsByVersion(
      deltaLog: DeltaLog,
      start: Long,
      end: Long,
      spark: SparkSession): Map[Long, Timestamp] = {
    val fs = deltaLog.logPath.getFileSystem(deltaLog.newDeltaHadoopConf())
    (start to end).map { version =>
      val commitFile = FileNames.deltaFile(deltaLog.logPath, version)
      version -> new Timestamp(fs.getFileStatus(commitFile).getModificationTime)
    }.toMap
  }

  /**
   * The change data of the commits from `start` to `end`. A commit that wrote change data files
   * holds its changes there; the files it added and removed only rewrite the table. Otherwise the
   * files it added or removed with `dataChange` set are its inserted and deleted rows.
   */
  def changesToDF(
      deltaLog: DeltaLog,
      start: Long,
      end: Long,
      spark: SparkSession): DataFrame = {
    val snapshot = deltaLog.getSnapshotAt(end)
    val hadoopConf = deltaLog.newDeltaHadoopConf()
    val fs = deltaLog.logPath.getFileSystem(hadoopConf)
    val changeFileSpecs = ListBuffer[CDCDataSpec[AddCDCFile]]()
    val addFileSpecs = ListBuffer[CDCDataSpec[AddFile]]()
    val removeFileSpecs = ListBuffer[CDCDataSpec[RemoveFile]]()
    (start to end).foreach { version =>
      val commitFile = FileNames.deltaFile(deltaLog.logPath, version)
      // The commit time is the time the commit file was written.
      val timestamp = new Timestamp(fs.getFileStatus(commitFile).getModificationTime)
      val actions = deltaLog.readDeltaFile(commitFile, hadoopConf)
      val changeFiles = actions.collect { case c: AddCDCFile => c }
      if (changeFiles.nonEmpty) {
        changeFileSpecs += CDCDataSpec(version, timestamp, changeFiles)
      } else {
        val adds = actions.collect { case a: AddFile if a.dataChange => a }
        val removes = actions.collect { case r: RemoveFile if r.dataChange => r }
        if (adds.nonEmpty) addFileSpecs += CDCDataSpec(version, timestamp, adds)
        if (removes.nonEmpty) removeFileSpecs += CDCDataSpec(version, timestamp, removes)
      }
    }

    val dfs = ListBuffer[DataFrame]()
    if (changeFileSpecs.nonEmpty) {
      val index = new TahoeChangeFileIndex(
        spark, changeFileSpecs.toSeq, deltaLog, deltaLog.dataPath, snapshot)
      dfs += scanIndex(spark, index, snapshot.metadata, isStreaming = false)
    }
    dfs ++= getDeletedAndAddedRows(addFileSpecs.toSeq, removeFileSpecs.toSeq, deltaLog, snapshot,
      isStreaming = false, spark)
    dfs.reduceOption(_ union _).getOrElse {
      spark.createDataFrame(spark.sparkContext.emptyRDD[Row], cdcReadSchema(snapshot.schema))
    }
  }
}

object CDCReader extends CDCReaderEdge {
  /** The column of a change's type: insert, delete, update_preimage or update_postimage. */
  val CDC_TYPE_COLUMN_NAME = "_change_type"
  val CDC_COMMIT_VERSION = "_commit_version"
  val CDC_COMMIT_TIMESTAMP = "_commit_timestamp"

  val CDC_TYPE_INSERT = "insert"
  val CDC_TYPE_DELETE = "delete"
  val CDC_TYPE_UPDATE_PREIMAGE = "update_preimage"
  val CDC_TYPE_UPDATE_POSTIMAGE = "update_postimage"

  /** The directory, under the table's, of the change data files that commits write. */
  val CDC_LOCATION = "_change_data"

  /** The change type of the rows a command writes as table data rather than as change data. */
  val CDC_TYPE_NOT_CDC: Literal = Literal(null, StringType)

  /** The CDC columns that change data files hold in their data. */
  val CDC_COLUMNS_IN_DATA: Seq[String] = Seq(CDC_TYPE_COLUMN_NAME)

  /** The version and time of the commit, given to each row as partition values. */
  val CDC_COMMIT_COLUMNS: StructType = new StructType()
    .add(StructField(CDC_COMMIT_VERSION, LongType))
    .add(StructField(CDC_COMMIT_TIMESTAMP, TimestampType))

  /** The schema of the change data of a table whose schema is `schema`. */
  def cdcReadSchema(schema: StructType): StructType =
    StructType(
      schema.fields ++ Seq(StructField(CDC_TYPE_COLUMN_NAME, StringType)) ++ CDC_COMMIT_COLUMNS)

  /** The file actions `actions` that the commit of `version` at `timestamp` made. */
  case class CDCDataSpec[T <: FileAction](version: Long, timestamp: Timestamp, actions: Seq[T])

  /**
   * The change data of the table of `deltaLog` from version `startingVersion` to
   * `endingVersion`, both included.
   */
  case class DeltaCDFRelation(
      deltaLog: DeltaLog,
      startingVersion: Long,
      endingVersion: Long,
      sqlContext: SQLContext) extends BaseRelation with TableScan {

    private lazy val changes: DataFrame =
      changesToDF(deltaLog, startingVersion, endingVersion, sqlContext.sparkSession)

    override def schema: StructType = changes.schema

    override def buildScan(): RDD[Row] = changes.rdd
  }
}
