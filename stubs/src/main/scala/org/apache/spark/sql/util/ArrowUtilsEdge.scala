// Stand-in for the private Spark fork, which made ArrowUtils public. Stock Spark 3.4 keeps it
// private[sql]: this public forwarder holds the members that callers outside Spark's packages use,
// imported as `import org.apache.spark.sql.util.{ArrowUtilsEdge => ArrowUtils}`.
package org.apache.spark.sql.util

import org.apache.arrow.memory.RootAllocator
import org.apache.arrow.vector.types.pojo.Schema

import org.apache.spark.sql.types.StructType

object ArrowUtilsEdge {
  def rootAllocator: RootAllocator = ArrowUtils.rootAllocator

  def toArrowSchema(schema: StructType, timeZoneId: String): Schema =
    ArrowUtils.toArrowSchema(schema, timeZoneId)
}
