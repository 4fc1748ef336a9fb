package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.transaction.tahoe.{DeltaColumnMappingMode, DeltaLog, SerializableFileStatus,
  Snapshot}
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, Protocol}
import com.nortevik.sql.transaction.tahoe.stats.{DeltaStatsColumnSpec, StatisticsCollection,
  StatsCollectionUtils}
import com.nortevik.sql.transaction.tahoe.util.DeltaFileOperations
import org.apache.hadoop.fs.{FileSystem, Path}

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.catalog.ExternalCatalogUtils
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.StructType

/** A Parquet data file that becomes a file of the table. */
case class ConvertTargetFile(fileStatus: SerializableFileStatus)

/** How the Parquet files of a directory become files of a table. */
object ConvertToDeltaCommand {

  /**
   * The file to add for `targetFile`, a file of `fs` under `basePath`: its path relative to
   * `basePath`, and the values that its `column=value` directories give for the columns of
   * `partitionSchema`, matched with the resolver of `conf`.
   */
  def createAddFile(
      targetFile: ConvertTargetFile,
      basePath: Path,
      fs: FileSystem,
      conf: SQLConf,
      partitionSchema: Option[StructType]): AddFile = {
    val file = targetFile.fileStatus
    val relativePath = DeltaFileOperations.tryRelativizePath(fs, basePath, file.getHadoopPath)
    val partitionFields = partitionSchema.map(_.fieldNames.toSeq).getOrElse(Nil)
    val partitionValues = relativePath.toString.split("/").dropRight(1).flatMap { dir =>
      dir.split("=", 2) match {
        case Array(column, value) =>
          partitionFields.find(conf.resolver(_, column))
            .map(_ -> ExternalCatalogUtils.unescapePathName(value))
        case _ => None
      }
    }.toMap
    AddFile(relativePath.toUri.toString, partitionValues, file.length, file.modificationTime,
      dataChange = true)
  }

  /** `addFiles` of the table of `deltaLog` with the stats of their rows, as `snapshot` keeps them. */
  def computeStats(
      deltaLog: DeltaLog,
      snapshot: Snapshot,
      addFiles: Seq[AddFile]): Seq[AddFile] = {
    val sparkSession = deltaLog.spark
    val metadata = snapshot.metadata
    val statsCollection = new StatisticsCollection {
      override val spark: SparkSession = sparkSession
      override val statsColumnSpec: DeltaStatsColumnSpec =
        StatisticsCollection.configuredDeltaStatsColumnSpec(metadata)
      override val protocol: Protocol = snapshot.protocol
      override def tableSchema: StructType = metadata.schema
      override def outputTableStatsSchema: StructType = metadata.dataSchema
      override def outputAttributeSchema: StructType = metadata.dataSchema
      override def columnMappingMode: DeltaColumnMappingMode = metadata.columnMappingMode
    }
    import sparkSession.implicits._
    StatsCollectionUtils.computeStats(
      sparkSession,
      deltaLog.newDeltaHadoopConf(),
      deltaLog.dataPath,
      addFiles.toDS(),
      metadata.columnMappingMode,
      metadata.dataSchema,
      statsCollection.statsSchema).collect().toSeq
  }
}
