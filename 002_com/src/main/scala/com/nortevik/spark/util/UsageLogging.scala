package com.nortevik.spark.util

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

import org.slf4j.{Logger, LoggerFactory}

/**
 * One usage record: a metric or event with its quantity, tags and blob.
 */
case class UsageRecord(
    metric: MetricDefinition,
    quantity: Double,
    tags: Map[TagDefinition, String],
    blob: Option[String])

/**
 * Records usage: metrics, events and operations. Each record is logged as one line at INFO
 * through the "com.nortevik.usage" logger, with its metric or operation type, tags and blob, e.g.
 * `event metric=fileScan quantity=1.0 tags={sparkJobGroupId=g1} blob={"numFiles":3}`.
 *
 * Records are only logged, so `logOnly` and `blockingStore` change nothing here. The trait holds
 * no state, so Java classes implement it too.
 */
trait UsageLogging {

  /**
   * Records a quantity of a metric. A silent record is logged at DEBUG. A blob longer than
   * [[UsageLogging.MAX_BLOB_LENGTH]] is cut to that length unless `trimBlob` is false.
   */
  def recordUsage(
      metric: MetricDefinition,
      quantity: Double,
      additionalTags: Map[TagDefinition, String] = Map.empty,
      blob: String = null,
      trimBlob: Boolean = true,
      silent: Boolean = false,
      logOnly: Boolean = false): Unit = {
    UsageLogging.record("usage", metric, quantity, additionalTags, blob, trimBlob, silent)
  }

  /**
   * Records a quantity of a metric as product usage.
   */
  def recordProductUsage(
      metric: MetricDefinition,
      quantity: Double,
      additionalTags: Map[TagDefinition, String] = Map.empty,
      blob: String = null,
      trimBlob: Boolean = true,
      silent: Boolean = false,
      logOnly: Boolean = false): Unit = {
    UsageLogging.record("productUsage", metric, quantity, additionalTags, blob, trimBlob, silent)
  }

  /**
   * Records one occurrence of an event.
   */
  def recordEvent(
      metric: MetricDefinition,
      additionalTags: Map[TagDefinition, String] = Map.empty,
      blob: String = null,
      trimBlob: Boolean = true,
      blockingStore: Boolean = true): Unit = {
    UsageLogging.record("event", metric, 1.0, additionalTags, blob, trimBlob, silent = false)
  }

  /**
   * The form of [[recordEvent]] that Java callers use, which cannot leave arguments out.
   */
  def recordEvent(
      metric: MetricDefinition,
      additionalTags: Map[TagDefinition, String],
      blob: String,
      trimBlob: Boolean): Unit = {
    UsageLogging.record("event", metric, 1.0, additionalTags, blob, trimBlob, silent = false)
  }

  /**
   * Records one occurrence of an event as product usage.
   */
  def recordProductEvent(
      metric: MetricDefinition,
      additionalTags: Map[TagDefinition, String] = Map.empty,
      blob: String = null,
      trimBlob: Boolean = true): Unit = {
    UsageLogging.record("productEvent", metric, 1.0, additionalTags, blob, trimBlob, silent = false)
  }

  /**
   * Records one piece of data lineage. The blob is kept whole: the lineage recorder keeps it
   * within its own length limit.
   */
  def recordLineage(
      metric: MetricDefinition,
      additionalTags: Map[TagDefinition, String] = Map.empty,
      blob: String = null): Unit = {
    UsageLogging.record("lineage", metric, 1.0, additionalTags, blob, trimBlob = false,
      silent = false)
  }

  /**
   * Runs `body` with `tags` added to every record that this thread makes meanwhile, e.g. to mark
   * the records of a background thread. A tag already set outside is overridden inside.
   */
  def withAttributionTags[T](tags: (TagDefinition, String)*)(body: => T): T = {
    val previous = UsageLogging.attributionTags.get()
    UsageLogging.attributionTags.set(previous ++ tags)
    try {
      body
    } finally {
      UsageLogging.attributionTags.set(previous)
    }
  }

  /**
   * Runs `thunk` and records it as an operation of `opType` on `opTarget`, with its status
   * ("success" or "failure") and duration. A failure is rethrown after it is recorded.
   */
  def recordOperation[S](
      opType: OpType,
      opTarget: String = null,
      extraTags: Map[TagDefinition, String] = Map.empty)(thunk: => S): S = {
    val startNs = System.nanoTime()
    var status = "success"
    try {
      thunk
    } catch {
      case e: Throwable =>
        status = "failure"
        throw e
    } finally {
      val durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)
      UsageLogging.recordOperationLine(opType, opTarget, extraTags, status, durationMs)
    }
  }
}

object UsageLogging {

  /** The logger that every usage record goes through. */
  val LOGGER_NAME = "com.nortevik.usage"

  /** Blobs longer than this are cut to it unless the caller asks for the whole blob. */
  val MAX_BLOB_LENGTH = 16 * 1024

  private[util] val logger: Logger = LoggerFactory.getLogger(LOGGER_NAME)

  /** The tags that `withAttributionTags` adds to the records of the current thread. */
  private val attributionTags = new ThreadLocal[Map[TagDefinition, String]] {
    override def initialValue(): Map[TagDefinition, String] = Map.empty
  }

  /** The records of one running capture. */
  private class Capture {
    val records = new ArrayBuffer[UsageRecord]()
  }

  /** The captures that are running; each record is added to all of them. */
  private val captures = new CopyOnWriteArrayList[Capture]()

  private def formatTags(tags: Map[TagDefinition, String]): String = {
    tags.toSeq.map { case (tag, value) => s"${tag.name}=$value" }.sorted.mkString("{", ", ", "}")
  }

  private[util] def record(
      kind: String,
      metric: MetricDefinition,
      quantity: Double,
      tags: Map[TagDefinition, String],
      blob: String,
      trimBlob: Boolean,
      silent: Boolean): Unit = {
    val loggedBlob = if (blob != null && trimBlob && blob.length > MAX_BLOB_LENGTH) {
      blob.substring(0, MAX_BLOB_LENGTH)
    } else {
      blob
    }
    val allTags = attributionTags.get() ++ tags
    val line = s"$kind metric=${metric.name} quantity=$quantity tags=${formatTags(allTags)}" +
      Option(loggedBlob).map(b => s" blob=$b").getOrElse("")
    if (silent) logger.debug(line) else logger.info(line)
    if (!captures.isEmpty) {
      val usageRecord = UsageRecord(metric, quantity, allTags, Option(loggedBlob))
      captures.asScala.foreach(c => c.records.synchronized(c.records += usageRecord))
    }
  }

  private[util] def recordOperationLine(
      opType: OpType,
      opTarget: String,
      tags: Map[TagDefinition, String],
      status: String,
      durationMs: Long): Unit = {
    logger.info(s"operation opType=${opType.typeName}" +
      Option(opTarget).map(t => s" opTarget=$t").getOrElse("") +
      s" tags=${formatTags(attributionTags.get() ++ tags)} status=$status durationMs=$durationMs")
  }

  /**
   * Runs `f` and returns the usage records that any thread made while it ran, and until
   * `waitForPending` returned after it.
   */
  private[util] def capture(waitForPending: () => Unit)(f: => Unit): Seq[UsageRecord] = {
    val capture = new Capture
    captures.add(capture)
    try {
      f
      waitForPending()
    } finally {
      captures.remove(capture)
    }
    capture.records.synchronized(capture.records.toList)
  }
}
