package com.nortevik.sql.transaction.tahoe.sources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.nortevik.sql.transaction.tahoe.DeltaErrors
import com.nortevik.sql.transaction.tahoe.util.JsonUtils

import org.apache.spark.sql.execution.streaming.{Offset, SerializedOffset}

/**
 * How far a streaming read of the table with id `reservoirId` has got: the files of the log up to
 * the file at `index` of `reservoirVersion` are read; index -1 means none of that version. While
 * `isStartingVersion`, the files of the version are those of the table's snapshot at it, else
 * those that its commit added. Offsets of `sourceVersion` [[DeltaSourceOffset.VERSION_2]] read
 * the initial snapshot in event time order and carry the event time read up to.
 */
case class DeltaSourceOffset(
    sourceVersion: Long,
    reservoirId: String,
    reservoirVersion: Long,
    index: Long,
    isStartingVersion: Boolean,
    @JsonDeserialize(contentAs = classOf[java.lang.Long])
    eventTimeMillis: Option[Long] = None)
  extends Offset with Ordered[DeltaSourceOffset] {

  @JsonIgnore
  override def json(): String = JsonUtils.toJson(this)

  /**
   * Orders offsets by version, the snapshot of a version before its commit, then by index and
   * event time.
   */
  override def compare(that: DeltaSourceOffset): Int = {
    def key(o: DeltaSourceOffset) = (o.reservoirVersion, if (o.isStartingVersion) 0 else 1,
      o.index, o.eventTimeMillis.getOrElse(-1L))
    Ordering[(Long, Int, Long, Long)].compare(key(this), key(that))
  }
}

object DeltaSourceOffset {
  /** The version of offsets that read the files in log order. */
  val VERSION_1 = 1L

  /** The version of offsets that read the initial snapshot in event time order. */
  val VERSION_2 = 2L

  /**
   * The offset `offset` of the table `tableId`, read back from its JSON when it comes from a
   * checkpoint. An offset of another table fails: the table at the path was replaced.
   */
  def apply(tableId: String, offset: Offset): DeltaSourceOffset = {
    val deltaOffset = offset match {
      case o: DeltaSourceOffset => o
      case s: SerializedOffset => JsonUtils.fromJson[DeltaSourceOffset](s.json)
    }
    if (deltaOffset.reservoirId != tableId) {
      throw DeltaErrors.streamingOffsetOfAnotherTableException(
        deltaOffset.json, deltaOffset.reservoirId, tableId)
    }
    deltaOffset
  }
}
