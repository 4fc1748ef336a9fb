/*
 * Defines the operation types passed to UsageLogging.recordOperation; each pairs the typeName
 * logged as opType with a human-readable description.
 */
package com.nortevik.spark.util

/**
 * Operation types recorded by the runtime's own operations.
 */
object OpTypes {
  val OP_TYPE_OPTIMIZE_LIMIT = OpType(
    "optimizeLimit", "An eager execution of a limit query over pruned partitions")
  val OP_TYPE_SPARK_CLIENT = OpType(
    "sparkClient", "A remote function run by the Spark Service client")
  val OP_TYPE_SPARK_SERVICE_RPC = OpType(
    "sparkServiceRpc", "An operation run by the Spark Service server for a client request")
}
