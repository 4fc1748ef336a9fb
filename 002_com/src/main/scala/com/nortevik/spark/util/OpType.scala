package com.nortevik.spark.util

/**
 * The type of an operation recorded through `UsageLogging.recordOperation`, e.g.
 * "rocksdb.open".
 */
case class OpType(typeName: String, description: String)
