// Stand-in for the private Spark fork, which made the clocks public. Stock Spark 3.4 keeps Clock,
// SystemClock and ManualClock private[spark]; the aliases let callers outside Spark's packages name
// them, as `import org.apache.spark.util.ClockEdge.{Clock, SystemClock}`. Also the fork's
// `Clock.proceedTime`, through `import org.apache.spark.util.ClockEdge.ClockEdgeOps`.
package org.apache.spark.util

object ClockEdge {
  type Clock = org.apache.spark.util.Clock
  type SystemClock = org.apache.spark.util.SystemClock
  type ManualClock = org.apache.spark.util.ManualClock

  /**
   * The fork's `Clock.proceedTime`, called when a command reaches its next step: a clock that
   * moves by itself, as every clock here does, has nothing to do then.
   */
  implicit class ClockEdgeOps(clock: Clock) {
    def proceedTime(): Unit = ()
  }
}
