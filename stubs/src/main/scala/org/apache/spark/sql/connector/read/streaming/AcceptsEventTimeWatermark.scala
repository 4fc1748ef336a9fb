// Stand-in for the private Spark fork's AcceptsEventTimeWatermark: a streaming source that is told
// the event time watermark defined over it, so it can read its data in event time order. Stock
// Spark 3.4 has no such interface, and its stream execution tells no source of a watermark: the
// companion's `setEventTimeWatermarks` does what the fork's does once it has built the plan of a
// query, for the query running on the calling thread; a source calls it before its first offset.
package org.apache.spark.sql.connector.read.streaming

import java.util.UUID

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.logical.EventTimeWatermark
import org.apache.spark.sql.execution.streaming.{StreamExecution, StreamingExecutionRelation,
  StreamingQueryWrapper}

/** A streaming source that takes the event time watermark of the query reading it. */
trait AcceptsEventTimeWatermark {

  /** Sets the watermark defined over this source. */
  protected def setEventTimeWatermark(etw: EventTimeWatermark): Unit
}

object AcceptsEventTimeWatermark {

  /**
   * Gives each source of the streaming query running on this thread, a query of `spark`, that
   * takes a watermark the watermarks defined over it, the nearest one first.
   */
  def setEventTimeWatermarks(spark: SparkSession): Unit = {
    val query = Option(spark.sparkContext.getLocalProperty(StreamExecution.QUERY_ID_KEY))
      .flatMap(id => Option(spark.streams.get(UUID.fromString(id))))
    query.foreach {
      case wrapper: StreamingQueryWrapper =>
        wrapper.streamingQuery.logicalPlan.foreachUp {
          case etw: EventTimeWatermark =>
            etw.child.foreach {
              case StreamingExecutionRelation(source: AcceptsEventTimeWatermark, _, _) =>
                source.setEventTimeWatermark(etw)
              case _ =>
            }
          case _ =>
        }
      case _ =>
    }
  }
}
