package org.apache.spark.sql.util

import org.apache.spark.rdd.RDD

/**
 * An RDD the server keeps under the uuid a client gave it, so that a later request can name it
 * instead of sending it again. lastAccessTime is when a request last named it.
 */
class RememberedExecution(val rdd: RDD[_], @volatile var lastAccessTime: Long)
