// Stand-in for the private Spark fork, which made AccumulatorContext public. Stock Spark 3.4 keeps
// it private[spark]: this public forwarder holds the members that callers outside Spark's packages
// use, imported as `import org.apache.spark.util.{AccumulatorContextEdge => AccumulatorContext}`.
package org.apache.spark.util

object AccumulatorContextEdge {
  def newId(): Long = AccumulatorContext.newId()

  def getSilent(id: Long): Option[AccumulatorV2[_, _]] = AccumulatorContext.get(id)

  def get(id: Long): Option[AccumulatorV2[_, _]] = AccumulatorContext.get(id)
}
