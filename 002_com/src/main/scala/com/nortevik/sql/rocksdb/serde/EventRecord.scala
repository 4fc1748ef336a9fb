/*
 * Turns file events into a flat record of optional fields for serialization, and turns such
 * records back into events. `EventRecord.apply` stores a type byte, the event time, and the other
 * timestamps as offsets from the event time. `toEvent` reads that byte, splits a "bucket/key"
 * string and adds the offsets back to rebuild the matching event. If a field that the event type
 * needs is absent, `toEvent` gives None instead of throwing. The companion object also caches a
 * session config flag on its first read.
 */
package com.nortevik.sql.rocksdb.serde

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.streaming.StructuredStreamingIdAwareLogging
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.SparkSession

object EventRecord extends StructuredStreamingIdAwareLogging with Serializable {
  def apply(event: com.nortevik.sql.rocksdb.serde.FileEvent): EventRecord = {
    // Only add and complete events carry a size. Every other event type leaves it as None.
    val size = event match {
      case e: com.nortevik.sql.rocksdb.serde.AddFileEvent => Some(e.size)
      case e: com.nortevik.sql.rocksdb.serde.CompleteEvent => Some(e.size)
      case _ => None
    }
    val isIncrementalListing = event match {
      case e: com.nortevik.sql.rocksdb.serde.BackfillCompleteEvent => Some(e.isIncrementalListing)
      case _ => None
    }
    // A complete event keeps all three times and an add event keeps only its discovery time. For
    // example, an event time of 1000 with a discovery time of 1250 is stored as a delta of 250,
    // and `discoveryTime` adds it back to get 1250.
    val (discoveryTime, commitTime, deletionEndTime) = event match {
      case e: com.nortevik.sql.rocksdb.serde.CompleteEvent => (e.discoveryTime, e.commitTime, e.deletionEndTime)
      case e: com.nortevik.sql.rocksdb.serde.AddFileEvent => (e.discoveryTime, None, None)
      case _ => (None, None, None)
    }

    // Times are stored as deltas relative to the event time.
    EventRecord(
      eventTypeByte = Some(com.nortevik.sql.rocksdb.serde.FileEvent.TYPES_TO_BYTES(event.getClass)),
      eventTime = Some(event.eventTime),
      size = size,
      sequencer = event.sequencer,
      isIncrementalListing = isIncrementalListing,
      discoveryTimeDelta = discoveryTime.map(_ - event.eventTime),
      commitTimeDelta = commitTime.map(_ - event.eventTime),
      deletionEndTimeDelta = deletionEndTime.map(_ - event.eventTime)
    )
  }

  /**
   * None means the flag has not been read yet. The value is a shared var, so setting it back to
   * None makes the next read fetch the config again.
   */
  private[nortevik] var optimizedSerializationImpl: Option[Boolean] = None

  // Read once from the active session's conf and cached afterwards.
  private[nortevik] def optimizedSerialization: Boolean = {
    // With no active session the flag is false, and that false is cached too. A session started
    // later is not consulted until the cache is reset.
    if (optimizedSerializationImpl == None) {
      optimizedSerializationImpl = Some(SparkSession.getActiveSession.map { s =>
        s.conf.get(DatabricksSQLConf.ROCKS_DB_OPTIMIZED_SERIALIZATION)
      }.getOrElse(false))
    }
    optimizedSerializationImpl.get
  }

  /**
   * These are re-declared as public so the case class can call `EventRecord.logInfo` and
   * `logDebug` inside `toEvent`.
   */
  override def logInfo(msg: => String): Unit = super.logInfo(msg)

  override def logDebug(msg: => String): Unit = super.logDebug(msg)
}

case class EventRecord(
    var eventTypeByte: Option[Byte] = None,
    var eventTime: Option[Long] = None,
    var size: Option[Long] = None,
    var sequencer: Option[String] = None,
    var isIncrementalListing: Option[Boolean] = None,
    var discoveryTimeDelta: Option[Long] = None,
    var commitTimeDelta: Option[Long] = None,
    var deletionEndTimeDelta: Option[Long] = None,
    var isCorrupt: Option[Boolean] = None,
    var isMissing: Option[Boolean] = None,
    var permissionError: Option[Boolean] = None,
    var expectationFailed: Option[String] = None,
    val partialRecord: Boolean = false
) extends Serializable {
  /**
   * If a delta is present but `eventTime` is None, this throws NoSuchElementException. Inside
   * `toEvent`, that is caught and the record counts as corrupt.
   */
  def discoveryTime: Option[Long] = discoveryTimeDelta.map(_ + eventTime.get)
  def commitTime: Option[Long] = commitTimeDelta.map(_ + eventTime.get)
  def deletionEndTime: Option[Long] = deletionEndTimeDelta.map(_ + eventTime.get)

  // Splits a "bucket/key" string at the first slash.
  private def parse(k: String): (String, String) = {
    try {
      // For "b/x/y.json" this gives ("b", "x/y.json"). With no slash the index is -1, `substring`
      // throws, and the error is rethrown wrapped.
      val slashIndex = k.indexOf('/')
      val bucket = k.substring(0, slashIndex)
      val key = k.substring(slashIndex + 1)
      (bucket, key)
    } catch {
      case e: Exception =>
        throw new EventRecordSerializationException(
          s"Could not parse key: $k", e)
    }
  }

  def toEvent(k: String): Option[com.nortevik.sql.rocksdb.serde.FileEvent] = {
    // Parsing happens outside the try below, so a malformed key propagates as an exception and
    // does not become None.
    val (bucket, key) = parse(k)

    val event = try {
      // When no type byte is set, the result is None and nothing is logged.
      eventTypeByte.flatMap { b =>
        b match {
          case com.nortevik.sql.rocksdb.serde.FileEvent.CREATE_EVENT => Some(com.nortevik.sql.rocksdb.serde.CreateEvent(
            bucket, key, size.get, eventTime.get, sequencer, discoveryTime))
          case com.nortevik.sql.rocksdb.serde.FileEvent.DELETE_EVENT =>
            Some(com.nortevik.sql.rocksdb.serde.DeleteEvent(bucket, key, eventTime.get, sequencer))
          case com.nortevik.sql.rocksdb.serde.FileEvent.BACKFILL_EVENT => Some(com.nortevik.sql.rocksdb.serde.BackfillEvent(
            bucket, key, size.get, eventTime.get, discoveryTime))
          case com.nortevik.sql.rocksdb.serde.FileEvent.RENAME_EVENT => Some(com.nortevik.sql.rocksdb.serde.RenameEvent(
            bucket, key, size.get, eventTime.get, sequencer, discoveryTime))
          case com.nortevik.sql.rocksdb.serde.FileEvent.TEST_EVENT => Some(com.nortevik.sql.rocksdb.serde.TestEvent())
          case com.nortevik.sql.rocksdb.serde.FileEvent.RENAME_DIR_EVENT =>
            Some(com.nortevik.sql.rocksdb.serde.RenameDirEvent(bucket, key, eventTime.get, sequencer))
          case com.nortevik.sql.rocksdb.serde.FileEvent.BACKFILL_COMPLETE_EVENT => Some(com.nortevik.sql.rocksdb.serde.BackfillCompleteEvent(
            bucket, key, eventTime.get, sequencer, isIncrementalListing.get))
          case com.nortevik.sql.rocksdb.serde.FileEvent.COMPLETE_EVENT => Some(com.nortevik.sql.rocksdb.serde.CompleteEvent(
            bucket, key, size.get, eventTime.get, sequencer, discoveryTime, commitTime, deletionEndTime))
          case _ =>
            EventRecord.logDebug(s"Unrecognized event type byte: $eventTypeByte")
            None
        }
      }
    } catch {
      // Any `.get` on a missing field ends up here, such as `size`, `eventTime` or
      // `isIncrementalListing`.
      case _: NoSuchElementException =>
        EventRecord.logInfo(s"Skipping corrupt record; required fields missing for type $eventTypeByte")
        None
    }
    // This version is stamped only on events that were actually built.
    event.foreach(_.serializerVersion = Some(Constants.VERSION_BYTE_KRYO_CUSTOM))
    event
  }
}
