// Stand-in for the private Spark fork's AcceptsEventTimeWatermark: a streaming source that is told
// the event time watermark defined over it, so it can read its data in event time order. Stock
// Spark 3.4 has no such interface.
package org.apache.spark.sql.connector.read.streaming

import org.apache.spark.sql.catalyst.plans.logical.EventTimeWatermark

/** A streaming source that takes the event time watermark of the query reading it. */
trait AcceptsEventTimeWatermark {

  /** Sets the watermark defined over this source. */
  protected def setEventTimeWatermark(etw: EventTimeWatermark): Unit
}
