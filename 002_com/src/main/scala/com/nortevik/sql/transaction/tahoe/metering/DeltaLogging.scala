package com.nortevik.sql.transaction.tahoe.metering

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.nortevik.spark.util.{DatabricksLogging, FrameProfiler, MetricDefinitions, OpType}
import com.nortevik.spark.util.SparkDatabricksProgressReporter
import com.nortevik.spark.util.{TagDefinition, TagDefinitions}
import com.nortevik.sql.util.QueryTag
import org.apache.hadoop.fs.Path

import org.apache.spark.SparkContext
import org.apache.spark.SparkContextEdge._
import org.apache.spark.sql.SparkSession

/**
 * Usage logging for the table format: events and operations on a table are recorded as
 * [[MetricDefinitions.EVENT_TAHOE]] events and operations whose type is the op type, e.g.
 * "delta.optimize".
 */
trait DeltaLogging extends DatabricksLogging {

  /**
   * Records the event `opType` of a table, with `data` logged as the JSON blob.
   *
   * @param deltaLog the log of the table, or null when the event is not about one table.
   * @param path the path of the table, if known.
   */
  def recordDeltaEvent(
      deltaLog: AnyRef,
      opType: String,
      tags: Map[TagDefinition, String] = Map.empty,
      data: AnyRef = null,
      path: Option[Path] = None): Unit = {
    val pathTags = path.map(p => TagDefinitions.TAG_TAHOE_PATH -> p.toString).toMap
    recordEvent(
      MetricDefinitions.EVENT_TAHOE,
      Map(TagDefinitions.TAG_OP_TYPE -> opType) ++ pathTags ++ tags,
      blob = DeltaLogging.toJson(data))
  }

  /**
   * Runs `thunk` and records it as the operation `opType` of a table.
   *
   * @param deltaLog the log of the table, or null when the operation is not about one table.
   */
  def recordDeltaOperation[A](
      deltaLog: AnyRef,
      opType: String,
      tags: Map[TagDefinition, String] = Map.empty)(thunk: => A): A = {
    recordOperation(OpType(opType, ""), extraTags = tags)(thunk)
  }

  /**
   * Runs `thunk` as the operation `opType` of a table, as [[recordDeltaOperation]] does, recorded
   * with `queryTag`, the step of the command it is; the Spark jobs it runs are described by
   * `sparkJobDescription`, and the caller's description is restored afterwards.
   */
  def recordAndTagOperation[A](
      deltaLog: AnyRef,
      opType: String,
      sparkJobDescription: String,
      queryTag: QueryTag.QueryTag)(thunk: => A): A = {
    val sc = SparkSession.active.sparkContext
    val previousDescription = sc.getLocalProperty(SparkContext.SPARK_JOB_DESCRIPTION)
    sc.setJobDescription(sparkJobDescription)
    try {
      recordDeltaOperation(deltaLog, opType,
        tags = Map(TagDefinitions.TAG_QUERY_TAG -> queryTag.toString))(thunk)
    } finally {
      sc.setJobDescription(previousDescription)
    }
  }

  /** Runs `thunk` as the frame `name` of `group` of [[FrameProfiler]]. */
  def recordFrameProfile[T](group: String, name: String)(thunk: => T): T = {
    FrameProfiler.record(group, name)(thunk)
  }

  /** Like [[recordFrameProfile]]. */
  def recordFrameProfileWithDmqTag[T](group: String, name: String)(thunk: => T): T = {
    FrameProfiler.record(group, name)(thunk)
  }

  /** Runs `body` under the progress status `statusCode`, described by `defaultMessage`. */
  def withStatusCode[T](statusCode: String, defaultMessage: String)(body: => T): T = {
    SparkDatabricksProgressReporter.withStatusCode(statusCode, defaultMessage)(body)
  }

  /** The tags that every event of the table `tableId` carries. */
  def getCommonTags(deltaLog: AnyRef, tableId: String): Map[TagDefinition, String] = {
    Map(TagDefinitions.TAG_TAHOE_ID -> tableId)
  }
}

object DeltaLogging {

  private val mapper = new ObjectMapper().registerModule(DefaultScalaModule)

  /** `data` as JSON, a string as it is, or null for null. */
  private def toJson(data: AnyRef): String = data match {
    case null => null
    case s: String => s
    case other => mapper.writeValueAsString(other)
  }
}
