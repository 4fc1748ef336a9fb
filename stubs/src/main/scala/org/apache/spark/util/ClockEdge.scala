// Stand-in for the private Spark fork, which made the clocks public. Stock Spark 3.4 keeps Clock,
// SystemClock and ManualClock private[spark]; the aliases let callers outside Spark's packages name
// them, as `import org.apache.spark.util.ClockEdge.{Clock, SystemClock}`.
package org.apache.spark.util

object ClockEdge {
  type Clock = org.apache.spark.util.Clock
  type SystemClock = org.apache.spark.util.SystemClock
  type ManualClock = org.apache.spark.util.ManualClock
}
