package com.nortevik.sql.transaction.tahoe.actions

import java.net.URI
import java.util.{Locale, UUID}
import java.util.concurrent.TimeUnit

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.node.ObjectNode

import com.nortevik.sql.transaction.tahoe.{DeltaColumnMappingMode, IdMapping, NameMapping,
  NoMapping, TableFeature}
import com.nortevik.sql.transaction.tahoe.util.JsonUtils

import org.apache.spark.sql.{Encoder, SparkSession}
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder
import org.apache.spark.sql.types.{DataType, StructType}

/**
 * An action changes the state of a table. A commit file under `_delta_log` holds one action a
 * line, each wrapped in a [[SingleAction]] and written as JSON.
 */
sealed trait Action {
  def wrap: SingleAction

  /** The line that stands for this action in a commit file. */
  @JsonIgnore
  def json: String = JsonUtils.toJson(wrap)
}

object Action {
  /** Reads one line of a commit file. */
  def fromJson(json: String): Action = JsonUtils.fromJson[SingleAction](json).unwrap

  private lazy val _logSchema: StructType = SingleAction.encoder.schema

  /** The schema of the log as a table of [[SingleAction]] rows, as a checkpoint stores it. */
  def logSchema(): StructType = _logSchema
}

/**
 * The JSON wrapper of an action in the log: exactly one field is set, named after the kind of the
 * action.
 */
case class SingleAction(
    txn: SetTransaction = null,
    add: AddFile = null,
    remove: RemoveFile = null,
    metaData: Metadata = null,
    protocol: Protocol = null,
    cdc: AddCDCFile = null,
    commitInfo: CommitInfo = null,
    rowIdHighWaterMark: RowIdHighWaterMark = null) {

  /** The action this wrapper holds, or null when none of its fields is set. */
  def unwrap: Action = {
    if (add != null) {
      add
    } else if (remove != null) {
      remove
    } else if (metaData != null) {
      metaData
    } else if (txn != null) {
      txn
    } else if (protocol != null) {
      protocol
    } else if (cdc != null) {
      cdc
    } else if (commitInfo != null) {
      commitInfo
    } else if (rowIdHighWaterMark != null) {
      rowIdHighWaterMark
    } else {
      null
    }
  }
}

object SingleAction {
  implicit lazy val encoder: Encoder[SingleAction] = ExpressionEncoder[SingleAction]()

  implicit lazy val addFileEncoder: Encoder[AddFile] = ExpressionEncoder[AddFile]()
}

/** An action that adds or removes a file of the table. Paths are relative to the table root. */
sealed trait FileAction extends Action {
  val path: String
  val dataChange: Boolean
  val tags: Map[String, String]

  @JsonIgnore
  def pathAsUri: URI = new URI(path)
}

/**
 * Where a removed file's rows went when a compaction rewrote it: the row offset of its first
 * remaining row in the target file and the number of physical rows it had. The deletion vector of
 * the removed file at compaction time is kept when it differs from the one in the RemoveFile.
 */
case class CompactionInfo(
    rowOffsetInTarget: Long,
    sourceNumPhysicalRecords: Long,
    compactionDeletionVector: Option[DeletionVectorDescriptor] = None)

/**
 * Adds a data file to the table. `stats` is a JSON object whose `numRecords` counts the physical
 * rows; `deletionVector`, when not null, marks rows of the file as deleted.
 */
case class AddFile(
    path: String,
    partitionValues: Map[String, String],
    size: Long,
    modificationTime: Long,
    dataChange: Boolean,
    stats: String = null,
    tags: Map[String, String] = null,
    deletionVector: DeletionVectorDescriptor = null,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    baseRowId: Option[Long] = None) extends FileAction {

  override def wrap: SingleAction = SingleAction(add = this)

  /** The value of `tag`, if the file carries it. */
  def tag(tag: AddFile.Tags.KeyType): Option[String] = Option(tags).flatMap(_.get(tag.name))

  def copyWithTag(tag: AddFile.Tags.KeyType, value: String): AddFile =
    copy(tags = Option(tags).getOrElse(Map.empty) + (tag.name -> value))

  def copyWithoutTag(tag: AddFile.Tags.KeyType): AddFile =
    copy(tags = Option(tags).map(_ - tag.name).orNull)

  /** Removes this file, as of `timestamp`. */
  def removeWithTimestamp(
      timestamp: Long = System.currentTimeMillis(),
      dataChange: Boolean = true,
      compactionInfo: Option[CompactionInfo] = None): RemoveFile = {
    RemoveFile(
      path,
      Some(timestamp),
      dataChange,
      partitionValues,
      Some(size),
      tags,
      deletionVector,
      baseRowId,
      compactionInfo)
  }

  /** Removes this file, as of now. */
  @JsonIgnore
  def remove: RemoveFile = removeWithTimestamp()

  /**
   * Marks the rows of `deletionVector` as deleted: returns this file with the new deletion vector,
   * and the RemoveFile of this file as it was. The new deletion vector must hold the rows of the
   * old one. With `updateStats`, the stats of the new file say that their bounds are no longer
   * tight, since deleted rows still count in them.
   */
  def removeRows(
      spark: SparkSession,
      deletionVector: DeletionVectorDescriptor,
      updateStats: Boolean,
      dataChange: Boolean = true): (AddFile, RemoveFile) = {
    val newStats = if (updateStats && stats != null) {
      val node = JsonUtils.mapper.readTree(stats).asInstanceOf[ObjectNode]
      node.put(AddFile.TIGHT_BOUNDS, false)
      JsonUtils.mapper.writeValueAsString(node)
    } else {
      stats
    }
    val withDeletedRows = copy(
      dataChange = dataChange,
      stats = newStats,
      deletionVector = deletionVector)
    (withDeletedRows, removeWithTimestamp(dataChange = dataChange))
  }

  /** The number of rows in the file, deleted ones included, as the stats record it. */
  @JsonIgnore
  lazy val numPhysicalRecords: Option[Long] = {
    Option(stats).flatMap { s =>
      Option(JsonUtils.mapper.readTree(s).get(AddFile.NUM_RECORDS))
        .filterNot(_.isNull)
        .map(_.asLong)
    }
  }

  /** The number of rows marked deleted by the deletion vector. */
  @JsonIgnore
  def numDeletedRecords: Long = Option(deletionVector).map(_.cardinality).getOrElse(0L)

  /** The number of rows that the file still holds for readers. */
  @JsonIgnore
  def numLogicalRecords: Option[Long] = numPhysicalRecords.map(_ - numDeletedRecords)

  @JsonIgnore
  def deletedToPhysicalRecordsRatio: Option[Double] = numPhysicalRecords.map { n =>
    if (n == 0L) 0d else numDeletedRecords.toDouble / n
  }

  /** The size of the rows that are not deleted, taking every row to have the same size. */
  @JsonIgnore
  def estLogicalFileSize: Option[Long] = numPhysicalRecords.map { n =>
    if (n == 0L) size else (size * (n - numDeletedRecords).toDouble / n).toLong
  }

  /**
   * The time in microseconds at which the rows of the file were first inserted: its tag, else
   * its modification time.
   */
  @JsonIgnore
  def insertionTime: Long = tag(AddFile.Tags.INSERTION_TIME).map(_.toLong)
    .getOrElse(TimeUnit.MICROSECONDS.convert(modificationTime, TimeUnit.MILLISECONDS))

  /** The earliest insertion time of the rows compacted into this file. */
  @JsonIgnore
  def minInsertionTime: Long =
    tag(AddFile.Tags.MIN_INSERTION_TIME).map(_.toLong).getOrElse(insertionTime)

  /** The latest insertion time of the rows compacted into this file. */
  @JsonIgnore
  def maxInsertionTime: Long =
    tag(AddFile.Tags.MAX_INSERTION_TIME).map(_.toLong).getOrElse(insertionTime)

  /** How many auto compactions the rows of this file went through. */
  @JsonIgnore
  def numAutoCompactions: Int = tag(AddFile.Tags.NUM_AUTO_COMPACTIONS).map(_.toInt).getOrElse(0)
}

object AddFile {
  /** The field of `stats` that counts the physical rows. */
  val NUM_RECORDS = "numRecords"

  /** The field of `stats` that says whether the column bounds hold for the remaining rows. */
  val TIGHT_BOUNDS = "tightBounds"

  /** The tags that files carry, by name. */
  object Tags {
    final case class KeyType(name: String)

    val INSERTION_TIME = KeyType("INSERTION_TIME")
    val MIN_INSERTION_TIME = KeyType("MIN_INSERTION_TIME")
    val MAX_INSERTION_TIME = KeyType("MAX_INSERTION_TIME")
    val ZCUBE_ID = KeyType("ZCUBE_ID")
    val ZCUBE_ZORDER_BY = KeyType("ZCUBE_ZORDER_BY")
    val ZCUBE_ZORDER_CURVE = KeyType("ZCUBE_ZORDER_CURVE")
    val OPTIMIZE_TARGET_SIZE = KeyType("OPTIMIZE_TARGET_SIZE")
    /** The task partition that wrote the file; it only routes files within one write. */
    val PARTITION_ID = KeyType("PARTITION_ID")
    val NUM_AUTO_COMPACTIONS = KeyType("NUM_AUTO_COMPACTIONS")
    val KD_TREE_NODE_ID = KeyType("KD_TREE_NODE_ID")
  }
}

/**
 * Removes a data file from the table. The file stays on storage until it is vacuumed, so it may
 * still be read by older versions.
 */
case class RemoveFile(
    path: String,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    deletionTimestamp: Option[Long],
    dataChange: Boolean = true,
    partitionValues: Map[String, String] = null,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    size: Option[Long] = None,
    tags: Map[String, String] = null,
    deletionVector: DeletionVectorDescriptor = null,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    baseRowId: Option[Long] = None,
    compactionInfo: Option[CompactionInfo] = None) extends FileAction {

  override def wrap: SingleAction = SingleAction(remove = this)

  /** This RemoveFile with `tagName` set to the JSON array of `values`. */
  def copyWithJsonTagValues(tagName: String, values: Array[String]): RemoveFile =
    copy(tags = Option(tags).getOrElse(Map.empty) + (tagName -> JsonUtils.toJson(values)))

  /** The paths of the files that a compaction wrote this file's rows into. */
  @JsonIgnore
  def compactedInto: Option[Seq[String]] = Option(tags)
    .flatMap(_.get(RemoveFile.COMPACTED_INTO_JSON_TAG))
    .map(JsonUtils.mapper.readValue(_, classOf[Array[String]]).toSeq)
}

object RemoveFile {
  /** Tag holding the JSON array of the files that a compaction wrote the removed rows into. */
  val COMPACTED_INTO_JSON_TAG = "COMPACTED_INTO"
}

/** Adds a change data file: rows that a commit changed, for change data feed readers. */
case class AddCDCFile(
    path: String,
    partitionValues: Map[String, String],
    size: Long,
    tags: Map[String, String] = null) extends FileAction {

  @JsonIgnore
  override val dataChange = false

  override def wrap: SingleAction = SingleAction(cdc = this)
}

/** The format of the data files. */
case class Format(
    provider: String = "parquet",
    options: Map[String, String] = Map.empty)

/** The table's metadata: its id, schema (as JSON), partition columns and properties. */
case class Metadata(
    id: String = UUID.randomUUID().toString,
    name: String = null,
    description: String = null,
    format: Format = Format(),
    schemaString: String = null,
    partitionColumns: Seq[String] = Nil,
    configuration: Map[String, String] = Map.empty,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    createdTime: Option[Long] = Some(System.currentTimeMillis())) extends Action {

  override def wrap: SingleAction = SingleAction(metaData = this)

  /** The table schema; empty while no schema is set. */
  @JsonIgnore
  lazy val schema: StructType = Option(schemaString)
    .map(DataType.fromJson(_).asInstanceOf[StructType])
    .getOrElse(new StructType())

  /** The partition columns as they stand in the schema, in partition order. */
  @JsonIgnore
  lazy val partitionSchema: StructType =
    new StructType(partitionColumns.map(c => schema(c)).toArray)

  /**
   * The partition columns under the names the files use; without column mapping these are the
   * logical ones.
   */
  @JsonIgnore
  lazy val physicalPartitionSchema: StructType = columnMappingMode match {
    case NoMapping => partitionSchema
    case _ => new StructType(partitionSchema.map { f =>
      if (f.metadata.contains("delta.columnMapping.physicalName")) {
        f.copy(name = f.metadata.getString("delta.columnMapping.physicalName"))
      } else {
        f
      }
    }.toArray)
  }

  /** The names of the partition columns as the files use them, in partition order. */
  @JsonIgnore
  lazy val physicalPartitionColumns: Seq[String] = physicalPartitionSchema.fieldNames.toSeq

  /** The columns stored in the data files, that is, all but the partition columns. */
  @JsonIgnore
  lazy val dataSchema: StructType =
    StructType(schema.filterNot(f => partitionColumns.contains(f.name)))

  /** How the data files name the columns, by the table property `delta.columnMapping.mode`. */
  @JsonIgnore
  lazy val columnMappingMode: DeltaColumnMappingMode =
    configuration.get("delta.columnMapping.mode").map(_.toLowerCase(Locale.ROOT)) match {
      case Some("id") => IdMapping
      case Some("name") => NameMapping
      case _ => NoMapping
    }
}

/** The lowest reader and writer versions that may read and write the table. */
case class Protocol(
    minReaderVersion: Int = 1,
    minWriterVersion: Int = 2) extends Action {

  override def wrap: SingleAction = SingleAction(protocol = this)

  /** Whether the table's readers and writers are of versions that support `feature`. */
  def isFeatureSupported(feature: TableFeature): Boolean =
    minReaderVersion >= feature.minReaderVersion && minWriterVersion >= feature.minWriterVersion

  /** This protocol with its versions raised as far as `feature` needs. */
  def withFeature(feature: TableFeature): Protocol = Protocol(
    math.max(minReaderVersion, feature.minReaderVersion),
    math.max(minWriterVersion, feature.minWriterVersion))
}

/**
 * The highest row id that a file of the table was given: a commit numbers the rows of its new
 * files after it, so no two rows of the table's history share a row id.
 */
case class RowIdHighWaterMark(highWaterMark: Long) extends Action {

  override def wrap: SingleAction = SingleAction(rowIdHighWaterMark = this)
}

/**
 * The latest version that an application (a stream, COPY INTO...) committed, so it can tell
 * which of its writes already went in.
 */
case class SetTransaction(
    appId: String,
    version: Long,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    lastUpdated: Option[Long]) extends Action {

  override def wrap: SingleAction = SingleAction(txn = this)
}

/**
 * What a commit did: its operation with its parameters, the version it read, the isolation level
 * it ran at and the commits it was rebased over. `version` is not written to the log (ignoring `getVersion` keeps
 * the whole property out of the JSON): readers set it from the name of the commit file.
 */
case class CommitInfo(
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    version: Option[Long],
    operation: String,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    readVersion: Option[Long],
    isolationLevel: Option[String],
    isBlindAppend: Option[Boolean],
    txnId: Option[String],
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    rolledBackCommitIds: Seq[Long] = Nil,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    physicalConflictCommitIds: Seq[Long] = Nil,
    operationParameters: Map[String, String] = Map.empty) extends Action {

  override def wrap: SingleAction = SingleAction(commitInfo = this)

  @JsonIgnore
  def getVersion: Long = version.get

  def withPhysicalConflictCommitIds(commitIds: Seq[Long]): CommitInfo =
    copy(physicalConflictCommitIds = commitIds)
}
