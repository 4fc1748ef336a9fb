/*
 * Streaming offset holding a sequence number, source version, optional backfill start and finish
 * times and the last input path, written to JSON through JsonUtils and read back by the companion.
 */
package com.nortevik.sql.cloudfiles.options

import com.nortevik.sql.transaction.tahoe.util.JsonUtils

import org.apache.spark.sql.execution.streaming.{Offset, SerializedOffset}

/**
 * The Offset for [[FileEventSource]]. It uses Json to serialize data.
 */
case class FileEventSourceOffset(
    seqNum: Long,
    sourceVersion: Option[Int],
    lastBackfillStartTimeMs: Option[Long] = None,
    lastBackfillFinishTimeMs: Option[Long] = None,
    lastInputPath: Option[String] = None) extends Offset {
  override def json(): String = JsonUtils.toJson(this)
}

object FileEventSourceOffset {
  import com.nortevik.sql.transaction.tahoe.util.JsonUtils.mapper

  /**
   * An in-memory offset is returned as is and a SerializedOffset is decoded from its JSON; any
   * other Offset subtype raises MatchError.
   */
  def apply(offset: Offset): FileEventSourceOffset = {
    offset match {
      case f: FileEventSourceOffset => f
      case s: SerializedOffset => mapper.readValue[FileEventSourceOffset](s.json)
    }
  }

  def apply(offset: org.apache.spark.sql.connector.read.streaming.Offset): FileEventSourceOffset = {
    FileEventSourceOffset(offset.asInstanceOf[Offset])
  }
}
