// Stand-in for Spark-private members: stock Spark keeps SparkContext.listenerBus and
// LiveListenerBus.waitUntilEmpty private[spark]. This public forwarder lets callers outside Spark's
// packages wait until the listeners have handled every posted event.
package org.apache.spark.scheduler

import org.apache.spark.SparkContext

object LiveListenerBusEdge {

  /** Waits until the listener bus of `sc` has handed every posted event to its listeners. */
  def waitUntilEmpty(sc: SparkContext): Unit = sc.listenerBus.waitUntilEmpty()

  /** `bus.waitUntilEmpty()` for callers outside Spark's packages. */
  implicit class LiveListenerBusEdgeOps(bus: LiveListenerBus) {
    def waitUntilEmpty(): Unit = bus.waitUntilEmpty()
  }
}
