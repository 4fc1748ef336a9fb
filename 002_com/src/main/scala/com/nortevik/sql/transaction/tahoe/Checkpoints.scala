package com.nortevik.sql.transaction.tahoe

import java.io.FileNotFoundException

import scala.util.control.NonFatal

import com.nortevik.sql.transaction.tahoe.actions.{Metadata => DeltaMetadata}
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.storage.DeltaCheckpointAttributes
import org.apache.hadoop.fs.{FileSystem, Path}

import org.apache.spark.sql.{Column, DataFrame, SparkSession}
import org.apache.spark.sql.functions.{col, from_json, struct}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.{LongType, StructField, StructType}
import org.apache.spark.sql.types.StructTypeEdge._

/**
 * Writing the checkpoints of a log: every `checkpointInterval` commits the whole state of the
 * table is written as Parquet next to the commits, and `_last_checkpoint` points at it, so a
 * reader starts from the checkpoint instead of replaying every commit.
 */
trait Checkpoints extends DeltaLogging {
  self: DeltaLog =>

  /** The file that points at the latest checkpoint. */
  def LAST_CHECKPOINT: Path = new Path(logPath, Checkpoints.LAST_CHECKPOINT_FILE_NAME)

  /** Writes a checkpoint of `snapshotToCheckpoint`. */
  def checkpoint(snapshotToCheckpoint: Snapshot): Unit =
    checkpointAndCleanUpDeltaLog(snapshotToCheckpoint)

  /** The number of commits between two checkpoints of a table with `metadata`. */
  def checkpointInterval(metadata: DeltaMetadata): Int =
    DeltaConfigs.CHECKPOINT_INTERVAL.fromMetaData(metadata)

  /** Writes the checkpoint files of `snapshotToCheckpoint` and returns what they hold. */
  protected def writeCheckpointFiles(snapshotToCheckpoint: Snapshot): CheckpointMetaData

  /**
   * Writes the checkpoint of `snapshotToCheckpoint`, then `_last_checkpoint`. A snapshot without
   * a commit has nothing to checkpoint.
   */
  protected def checkpointAndCleanUpDeltaLog(snapshotToCheckpoint: Snapshot): Unit = {
    if (snapshotToCheckpoint.version < 0) {
      throw new IllegalStateException(
        s"Cannot checkpoint a table without commits: ${snapshotToCheckpoint.path}")
    }
    val checkpointMetaData = writeCheckpointFiles(snapshotToCheckpoint)
    writeLastCheckpointFile(this, checkpointMetaData, addChecksum = true)
  }

  /**
   * Runs `body`, a step whose failure must not fail the checkpoint: an error is logged and
   * recorded as the event `opType`, and the caller goes on.
   */
  protected def withCheckpointExceptionHandling(deltaLog: DeltaLog, opType: String)(
      body: => Unit): Unit = {
    try {
      body
    } catch {
      case NonFatal(e) =>
        logWarning(s"Error in a checkpoint step ($opType) of ${deltaLog.dataPath}", e)
        recordDeltaEvent(deltaLog, opType, data = Map("exception" -> e.toString))
    }
  }

  /**
   * The attributes of the checkpoint that `snapshot` starts from, as `_last_checkpoint` tells of
   * it, for a log store that keeps them beside the commits read from that snapshot; None when the
   * snapshot has no checkpoint or `_last_checkpoint` tells of another one.
   */
  protected[tahoe] def checkpointAttributesOf(
      snapshot: Snapshot): Option[DeltaCheckpointAttributes] = {
    val segment = snapshot.logSegment
    val lastCheckpoint = try {
      segment.checkpointVersionOpt.map(_ => CheckpointMetaData.deserializeFromJson(
        store.read(LAST_CHECKPOINT, newDeltaHadoopConf()).mkString,
        respectOnlyTypeChangesForCheckpointSchema = false))
    } catch {
      case _: FileNotFoundException => None
    }
    lastCheckpoint.filter(m => segment.checkpointVersionOpt.contains(m.version)).map { metadata =>
      val checkpointFiles = segment.checkpoint.map { status =>
        SerializableFileStatus.fromStatus(status).copy(path = status.getPath.getName)
      }
      DeltaCheckpointSummary(checkpointFiles, metadata)
        .toDeltaCheckpointAttributes(metadata.checksum.isDefined)
    }
  }

  /** Writes `_last_checkpoint` of `deltaLog` with `checkpointMetaData`, replacing the old one. */
  protected[tahoe] def writeLastCheckpointFile(
      deltaLog: DeltaLog,
      checkpointMetaData: CheckpointMetaData,
      addChecksum: Boolean): Unit = {
    val json = CheckpointMetaData.serializeToJson(checkpointMetaData, addChecksum)
    deltaLog.store.write(
      deltaLog.LAST_CHECKPOINT, Iterator(json), overwrite = true, deltaLog.newDeltaHadoopConf())
  }
}

/**
 * Names of the files that describe a table's checkpoints, and the steps of writing one.
 */
object Checkpoints {

  /** The file under `_delta_log` that points at the latest checkpoint. */
  val LAST_CHECKPOINT_FILE_NAME = "_last_checkpoint"

  /** Whether the checkpoint keeps the files' statistics as JSON strings (`add.stats`). */
  def shouldWriteStatsAsJson(snapshot: Snapshot): Boolean =
    DeltaConfigs.CHECKPOINT_WRITE_STATS_AS_JSON.fromMetaData(snapshot.metadata)

  /**
   * Whether the checkpoint also holds the files' statistics and partition values as structs
   * (`add.stats_parsed`, `add.partitionValues_parsed`).
   */
  def shouldWriteStatsAsStruct(conf: SQLConf, snapshot: Snapshot): Boolean =
    DeltaConfigs.CHECKPOINT_WRITE_STATS_AS_STRUCT.fromMetaData(snapshot.metadata)

  /**
   * The rows of the checkpoint from the state `state` of `snapshot`: the file actions carry their
   * statistics as JSON and/or as structs, as the table's properties ask.
   */
  def buildCheckpoint(state: DataFrame, snapshot: Snapshot): DataFrame = {
    var add: Column = col("add")
    if (shouldWriteStatsAsStruct(SQLConf.get, snapshot)) {
      val partitionSchema = snapshot.metadata.physicalPartitionSchema
      val partitionValues = partitionSchema.map { f =>
        col("add.partitionValues").getItem(f.name).cast(f.dataType).as(f.name)
      }
      if (partitionValues.nonEmpty) {
        add = add.withField(CheckpointV2.PARTITIONS_COL_NAME, struct(partitionValues: _*))
      }
      add = add.withField(CheckpointV2.STATS_COL_NAME,
        from_json(col("add.stats"), statsSchema(snapshot.metadata.dataSchema)))
    }
    if (!shouldWriteStatsAsJson(snapshot)) {
      add = add.dropFields("stats")
    }
    state.withColumn("add", add)
  }

  /** The struct of the statistics JSON of files with `dataSchema`. */
  private def statsSchema(dataSchema: StructType): StructType = {
    val nullCounts = StructType(dataSchema.map(f => StructField(f.name, LongType)))
    new StructType()
      .add("numRecords", LongType)
      .add("minValues", dataSchema.asNullable)
      .add("maxValues", dataSchema.asNullable)
      .add("nullCount", nullCounts)
  }

  /**
   * Moves the written part `writePath` to `finalPath`; when the move fails the temporary file is
   * deleted and the failure thrown.
   */
  def renameAndCleanupTempPartFile(writePath: Path, finalPath: Path, fs: FileSystem): Unit = {
    val renamed = try {
      fs.rename(writePath, finalPath)
    } catch {
      case e: Throwable =>
        fs.delete(writePath, false)
        throw e
    }
    if (!renamed) {
      fs.delete(writePath, false)
      if (!fs.exists(finalPath)) {
        throw DeltaErrors.failOnCheckpointRename(writePath, finalPath)
      }
    }
  }

  /**
   * The checkpoint's schema to record in `_last_checkpoint`, so readers need not open a part to
   * learn it; None when its JSON is longer than the threshold setting allows.
   */
  def checkpointSchemaToWriteInLastCheckpointFile(
      spark: SparkSession,
      schema: StructType): Option[StructType] = {
    val threshold =
      spark.sessionState.conf.getConf(DeltaSQLConf.CHECKPOINT_SCHEMA_WRITE_THRESHOLD_LENGTH)
    if (schema.json.length <= threshold) Some(schema) else None
  }
}

/** Column names of the struct forms that a checkpoint may hold beside an action's JSON fields. */
object CheckpointV2 {

  /** The partition values of a file as a struct typed by the partition schema. */
  val PARTITIONS_COL_NAME = "partitionValues_parsed"

  /** The statistics of a file as a struct. */
  val STATS_COL_NAME = "stats_parsed"
}
