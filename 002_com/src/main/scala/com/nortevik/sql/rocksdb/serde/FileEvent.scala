/*
 * Models file-level events for an object, identified by bucket and key, and converts them between
 * several byte encodings. The first is a fixed binary layout: `serialize` writes it and
 * `deserialize` reads it back. The second is JSON, built through the `SingleFileEvent` wrapper.
 * The third is the `EventRecordSerializer` record format, used when
 * `EventRecord.optimizedSerialization` is set. `isNewerThan` orders two events for the same key,
 * by sequencer or by event time. `serializeEventUpdate` builds an update that adds commit and
 * deletion-end times to a stored event, and `canMergeInto` decides whether the merge form may be
 * used.
 */
package com.nortevik.sql.rocksdb.serde

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataInputStream, DataOutputStream}
import java.nio.charset.StandardCharsets.UTF_8

import com.nortevik.sql.DatabricksSQLConf.ROCKS_DB_MERGE_SERIALIZATION
import com.nortevik.sql.rocksdb.serde.FileEvent._
import com.nortevik.sql.rocksdb.PutLogEntry
import com.nortevik.sql.transaction.tahoe.actions.{Action, AddFile, RemoveFile}
import com.nortevik.sql.transaction.tahoe.util.JsonUtils
import com.fasterxml.jackson.annotation.{JsonIgnore, JsonIgnoreProperties}
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.module.scala.ScalaObjectMapper

import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.SparkSession

trait MessageHandle {
  /**
   * Mutable per handle and starts at zero, so the count can change after the message holding the
   * handle is built.
   */
  var retries: Int = 0
}

case class QueueMessage(
    messageId: String,
    receiptHandle: MessageHandle,
    event: FileEvent) {
  /**
   * Joins bucket and object key with a slash; for example bucket "b" and key "x/y.parquet" give
   * "b/x/y.parquet".
   */
  def key: String = event.bucket + '/' + event.key
  /**
   * Renders the whole message as JSON, including the receipt handle and the nested event.
   */
  override def toString: String = JsonUtils.toJson(this)
}
object QueueMessage {
  /**
   * Builds a message with a null id and a null handle, so it carries only the event.
   */
  def apply(event: FileEvent): QueueMessage = QueueMessage(null, null, event)
}

object FileEvent {
  // Types as bytes for serialization
  final val CREATE_EVENT: Byte = 1
  final val DELETE_EVENT: Byte = 2
  final val BACKFILL_EVENT: Byte = 3
  final val RENAME_EVENT: Byte = 4
  final val TEST_EVENT: Byte = 5
  final val RENAME_DIR_EVENT: Byte = 6
  final val BACKFILL_COMPLETE_EVENT: Byte = 7
  final val COMPLETE_EVENT: Byte = 8

  /**
   * Each tag byte must be distinct, because BYTES_TO_TYPES inverts this map and a repeated byte
   * would silently drop an entry.
   */
  final val TYPES_TO_BYTES: Map[Class[_ <: FileEvent], Byte] = Map(
    classOf[CreateEvent] -> CREATE_EVENT,
    classOf[DeleteEvent] -> DELETE_EVENT,
    classOf[BackfillEvent] -> BACKFILL_EVENT,
    classOf[RenameEvent] -> RENAME_EVENT,
    classOf[TestEvent] -> TEST_EVENT,
    classOf[RenameDirEvent] -> RENAME_DIR_EVENT,
    classOf[BackfillCompleteEvent] -> BACKFILL_COMPLETE_EVENT,
    classOf[CompleteEvent] -> COMPLETE_EVENT
  )

  final val BYTES_TO_TYPES: Map[Byte, Class[_ <: FileEvent]] =
    TYPES_TO_BYTES.map { case (k, v) => v -> k }.toMap

  /**
   * Reads fields in exactly the order `serialize` writes them: bucket, key, type byte, long time,
   * a presence flag, then the optional sequencer. An unknown type byte throws a MatchError.
   */
  def deserialize(bytes: Array[Byte]): FileEvent = {
    val is = new DataInputStream(new ByteArrayInputStream(bytes))
    val bucket = is.readUTF
    val key = is.readUTF
    val eventType = is.readByte
    val timestamp = is.readLong
    val sequencer = if (is.readBoolean) Some(is.readUTF) else None

    eventType match {
      // The binary layout does not carry the size, so add-type events come back with size -1 and
      // no discovery time.
      case CREATE_EVENT => CreateEvent(bucket, key, -1, timestamp, sequencer)
      case DELETE_EVENT => DeleteEvent(bucket, key, timestamp, sequencer)
      // BackfillEvent has no sequencer parameter, so a sequencer read from the bytes is discarded
      // here.
      case BACKFILL_EVENT => BackfillEvent(bucket, key, -1, timestamp)
      case RENAME_EVENT => RenameEvent(bucket, key, -1, timestamp, sequencer)
      case TEST_EVENT => TestEvent()
      case RENAME_DIR_EVENT => RenameDirEvent(bucket, key, timestamp, sequencer)
      case BACKFILL_COMPLETE_EVENT =>
        // isIncrementalListing is not stored in the binary layout and is always restored as false.
        BackfillCompleteEvent(bucket, key, timestamp, sequencer, isIncrementalListing = false)
      case COMPLETE_EVENT => CompleteEvent(bucket, key, -1, timestamp, sequencer)
    }
  }

  /**
   * Uses standard UTF-8, unlike the modified UTF-8 that writeUTF and readUTF use in the binary
   * layout.
   */
  private def toBytes(value: String): Array[Byte] = value.getBytes(UTF_8)
  private def fromBytes(bytes: Array[Byte]): String = new String(bytes, UTF_8)

  def serializeEventToJson(event: FileEvent): Array[Byte] = {
    // The JSON is that of the wrapper, so the event type is recorded by which wrapper field is
    // non-null.
    toBytes(event.json)
  }

  def deserializeEventFromJson(bytes: Array[Byte]): Option[FileEvent] = {
    val json = fromBytes(bytes)
    // Casts the shared mapper to get the typed readValue. When every wrapper field is null, unwrap
    // returns the null `complete` field and Option turns that into None.
    val event = JsonUtils.mapper.asInstanceOf[ScalaObjectMapper]
      .readValue[SingleFileEvent](json)
      .unwrap
    Option(event)
  }

  def serializeKey(key: String): Array[Byte] = toBytes(key)

  def deserializeKey(bytes: Array[Byte]): String = fromBytes(bytes)

  def deserializeEntry(entry: PutLogEntry): (String, Option[FileEvent]) = {
    deserializeEntry(entry.key, entry.value)
  }

  def deserializeEntry(key: Array[Byte], value: Array[Byte]): (String, Option[FileEvent]) = {
    // Both overloads hand the raw key and value bytes to EventRecordSerializer, which returns the
    // key string and the optional event.
    EventRecordSerializer.deserialize(key, value)
  }

  def serializeEvent(event: FileEvent): Array[Byte] = {
    // This flag alone decides whether values are written as records or as JSON.
    if (EventRecord.optimizedSerialization) {
      EventRecordSerializer.serialize(EventRecord(event))
    } else {
      serializeEventToJson(event)
    }
  }

  /**
   * Lazy, so it is read once from the active session at first use and then fixed; with no active
   * session it is false.
   */
  private lazy val mergeEnabled = SparkSession.getActiveSession
    .map(_.conf.get(ROCKS_DB_MERGE_SERIALIZATION))
    .getOrElse(false)

  def canMergeInto(existingEvent: FileEvent): Boolean = {
    // Merging is only supported if optimized serialization is used, merge serialization is
    // enabled, and the existing event was serialized using the optimized format.
    EventRecord.optimizedSerialization && mergeEnabled &&
      existingEvent.serializerVersion.contains(Constants.VERSION_BYTE_KRYO_CUSTOM)
  }

  /**
   * Serializes a set of updated fields that should be merged into an existing event.
   */
  def serializeEventUpdate(
      event: FileEvent,
      commitTime: Option[Long] = None,
      deletionEndTime: Option[Long] = None): Array[Byte] = {
    if (EventRecord.optimizedSerialization) {
      // Times are stored as offsets from eventTime; for example eventTime 1000 and commitTime
      // Some(1500) give Some(500), while None stays None.
      val commitTimeOffset = commitTime.map(_ - event.eventTime)
      val deletionEndTimeOffset = deletionEndTime.map(_ - event.eventTime)
      // Only set the commit time and deletion end time fields, not the event time or other
      // data fields.
      val newRecord = new EventRecord(
        commitTimeDelta = commitTimeOffset,
        deletionEndTimeDelta = deletionEndTimeOffset,
        partialRecord = true)
      event match {
        // If it's already a complete event, no need to update the event type
        case _: CompleteEvent =>
        case _ =>
          // Sets the complete type on the partial record so that the merged update also changes
          // the stored event's type.
          newRecord.eventTypeByte = Some(COMPLETE_EVENT)
      }
      EventRecordSerializer.serialize(newRecord)
    } else {
      event match {
        case completeEvent: CompleteEvent =>
          // The JSON path rewrites the whole event; a new value of None keeps the existing time,
          // for example commitTime None keeps completeEvent.commitTime.
          val updatedEvent = completeEvent.copy(
            commitTime = commitTime.orElse(completeEvent.commitTime),
            deletionEndTime = deletionEndTime.orElse(completeEvent.deletionEndTime))
          FileEvent.serializeEventToJson(updatedEvent)
        // In JSON form only an existing CompleteEvent can take these time updates.
        case _ => throw new IllegalStateException(s"Cannot update event $event")
      }
    }
  }

}

sealed trait FileEvent {
  val bucket: String
  val key: String
  val sequencer: Option[String]
  val eventTime: Long

  def toReservoirAction(processor: PathProcessor): Action
  def getRewrittenPath(processor: PathProcessor): String

  def wrap: SingleFileEvent
  def json: String = JsonUtils.toJson(wrap)
  /**
   * The assert checks only the key, not the bucket. When only one event has a sequencer, or
   * neither does, the comparison falls back to eventTime.
   */
  final def isNewerThan(other: FileEvent, orEqual: Boolean = false): Boolean = {
    assert(key == other.key,
      s"Can't compare event messages for different objects. $this vs $other")

    val comparison = (sequencer, other.sequencer) match {
      case (Some(thisSequencer), Some(otherSequencer)) =>
        val thisSeqLength = thisSequencer.length
        val otherSeqLength = otherSequencer.length
        // Pad the shorter sequencer with trailing zeros before comparing
        if (thisSeqLength == otherSeqLength) {
          // Equal-length sequencers are compared as plain strings, character by character.
          thisSequencer.compareTo(otherSequencer)
        } else if (thisSeqLength < otherSeqLength) {
          (thisSequencer ++ "0" * (otherSeqLength - thisSeqLength)).compareTo(otherSequencer)
        } else {
          thisSequencer.compareTo(otherSequencer ++ "0" * (thisSeqLength - otherSeqLength))
        }
      case _ =>
        eventTime.compare(other.eventTime)
    }

    if (orEqual) {
      comparison >= 0
    } else {
      comparison > 0
    }
  }

  /**
   * Writes only the fields shared by every event, not size or the completion times, which is why
   * `deserialize` cannot restore them. writeUTF throws if a string encodes to more than 65535
   * bytes.
   */
  final def serialize: Array[Byte] = {
    val baos = new ByteArrayOutputStream
    val buffer = new DataOutputStream(baos)
    buffer.writeUTF(bucket)
    buffer.writeUTF(key)
    this match {
      case c: CreateEvent => buffer.writeByte(CREATE_EVENT)
      case d: DeleteEvent => buffer.writeByte(DELETE_EVENT)
      case b: BackfillEvent => buffer.writeByte(BACKFILL_EVENT)
      case r: RenameEvent => buffer.writeByte(RENAME_EVENT)
      case t: TestEvent => buffer.writeByte(TEST_EVENT)
      case r: RenameDirEvent => buffer.writeByte(RENAME_DIR_EVENT)
      case bc: BackfillCompleteEvent => buffer.writeByte(BACKFILL_COMPLETE_EVENT)
      case c: CompleteEvent => buffer.writeByte(COMPLETE_EVENT)
    }
    buffer.writeLong(eventTime)
    buffer.writeBoolean(sequencer.isDefined)
    if (sequencer.isDefined) buffer.writeUTF(sequencer.get)
    baos.toByteArray
  }

  /**
   * The serializer version that was used to serialize this event. This is internal metadata
   * and should not be serialized.
   */
  @JsonIgnore
  var serializerVersion: Option[Byte] = None
}

/**
 * Marks events that carry a size and a discovery time, which is what `CompleteEvent.apply` copies.
 */
sealed trait AddFileEvent extends FileEvent {
  def size: Long
  def discoveryTime: Option[Long]
}

/**
 * The contentAs annotations make Jackson build the Option's content as a boxed Long, because the
 * Option's type parameter is erased at runtime.
 */
case class CreateEvent(
    bucket: String,
    key: String,
    size: Long,
    eventTime: Long,
    sequencer: Option[String],
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    discoveryTime: Option[Long] = None) extends AddFileEvent {

  override def wrap: SingleFileEvent = SingleFileEvent(create = this)

  /**
   * Creates an add action with the rewritten path, no partition values, the event's size,
   * eventTime as the modification time, and dataChange set.
   */
  override def toReservoirAction(processor: PathProcessor): Action = AddFile(
    processor.getRewrittenPath(bucket, key), Map.empty, size, eventTime, dataChange = true)
  override def getRewrittenPath(processor: PathProcessor): String =
    processor.getRewrittenPath(bucket, key)
}

case class DeleteEvent(
    bucket: String,
    key: String,
    eventTime: Long,
    sequencer: Option[String]) extends FileEvent {

  override def wrap: SingleFileEvent = SingleFileEvent(delete = this)

  /**
   * Creates a remove action whose deletion timestamp is the event time.
   */
  override def toReservoirAction(processor: PathProcessor): Action = RemoveFile(
    processor.getRewrittenPath(bucket, key), Option(eventTime))
  override def getRewrittenPath(processor: PathProcessor): String =
    processor.getRewrittenPath(bucket, key)
}

case class BackfillEvent(
    bucket: String,
    key: String,
    size: Long,
    eventTime: Long,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    discoveryTime: Option[Long] = None) extends AddFileEvent {

  /**
   * Always None, so isNewerThan orders a backfill event by eventTime only.
   */
  override val sequencer: Option[String] = None
  override def wrap: SingleFileEvent = SingleFileEvent(backfill = this)

  override def toReservoirAction(processor: PathProcessor): Action = AddFile(
    processor.getRewrittenPath(bucket, key), Map.empty, size, eventTime, dataChange = true)
  override def getRewrittenPath(processor: PathProcessor): String =
    processor.getRewrittenPath(bucket, key)
}

case class RenameEvent(
    bucket: String,
    key: String,
    size: Long,
    eventTime: Long,
    sequencer: Option[String],
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    discoveryTime: Option[Long] = None) extends AddFileEvent {

  override def wrap: SingleFileEvent = SingleFileEvent(rename = this)

  override def toReservoirAction(processor: PathProcessor): Action = AddFile(
    processor.getRewrittenPath(bucket, key), Map.empty, size, eventTime, dataChange = true)
  override def getRewrittenPath(processor: PathProcessor): String =
    processor.getRewrittenPath(bucket, key)
}

case class RenameDirEvent(
    bucket: String,
    key: String,
    eventTime: Long,
    sequencer: Option[String]) extends FileEvent {

  override def wrap: SingleFileEvent = SingleFileEvent(renameDir = this)

  /**
   * Yields neither an action nor a path; null is returned for both.
   */
  override def toReservoirAction(processor: PathProcessor): Action = null
  override def getRewrittenPath(processor: PathProcessor): String = null
}

case class TestEvent() extends FileEvent {
  /**
   * Has no bucket or key, so QueueMessage.key for a test event gives "null/null".
   */
  override val bucket: String = null
  override val key: String = null
  override val sequencer: Option[String] = None
  override val eventTime: Long = -1L

  override def toReservoirAction(processor: PathProcessor): Action = null
  override def getRewrittenPath(processor: PathProcessor): String = null

  override def wrap: SingleFileEvent = SingleFileEvent(test = this)
}

/**
 * Ignores the isBackfill field in JSON.
 */
@JsonIgnoreProperties(Array("isBackfill"))
case class BackfillCompleteEvent(
    bucket: String,
    key: String,
    eventTime: Long,
    sequencer: Option[String] = None,
    isIncrementalListing: Boolean,
    isBackfill: Option[Boolean] = None) extends FileEvent {

  /**
   * isIncrementalListing has no default and must be supplied. isBackfill is ignored when reading
   * JSON, so it comes back as None after a JSON round trip.
   */
  override def wrap: SingleFileEvent = SingleFileEvent(backfillComplete = this)

  override def toReservoirAction(processor: PathProcessor): Action = null
  override def getRewrittenPath(processor: PathProcessor): String = null
}

/**
 * Has a size and a discovery time but is not an AddFileEvent. commitTime and deletionEndTime are
 * the fields that serializeEventUpdate fills in.
 */
case class CompleteEvent(
    bucket: String,
    key: String,
    size: Long,
    eventTime: Long,
    sequencer: Option[String],
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    discoveryTime: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    commitTime: Option[Long] = None,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    deletionEndTime: Option[Long] = None) extends FileEvent {

  override def wrap: SingleFileEvent = SingleFileEvent(complete = this)

  /**
   * Like the other non-add events, yields neither an action nor a path.
   */
  override def toReservoirAction(processor: PathProcessor): Action = null
  override def getRewrittenPath(processor: PathProcessor): String = null
}

/**
 * Each `wrap` sets exactly one field, and JSON reads the event type from whichever field is
 * non-null.
 */
case class SingleFileEvent(
    create: CreateEvent = null,
    delete: DeleteEvent = null,
    backfill: BackfillEvent = null,
    rename: RenameEvent = null,
    test: TestEvent = null,
    renameDir: RenameDirEvent = null,
    backfillComplete: BackfillCompleteEvent = null,
    complete: CompleteEvent = null) {
  /**
   * Checks the fields in a fixed order and returns the first non-null one; if all are null it
   * returns `complete`, which is null.
   */
  def unwrap: FileEvent = {
    if (create != null) {
      create
    } else if (delete != null) {
      delete
    } else if (backfill != null) {
      backfill
    } else if (rename != null) {
      rename
    } else if (test != null) {
      test
    } else if (renameDir != null) {
      renameDir
    } else if (backfillComplete != null) {
      backfillComplete
    } else {
      complete
    }
  }
}

object CompleteEvent {
  /**
   * Copies the fields that an add event shares with a complete event and leaves commitTime and
   * deletionEndTime as None.
   */
  def apply(event: AddFileEvent): CompleteEvent =
    CompleteEvent(
      event.bucket,
      event.key,
      event.size,
      event.eventTime,
      event.sequencer,
      event.discoveryTime)
}
