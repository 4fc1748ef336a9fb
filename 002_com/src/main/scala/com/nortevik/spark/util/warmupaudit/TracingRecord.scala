package com.nortevik.spark.util.warmupaudit

/**
 * One traced call of a method on a traced object: the object (its class and id), the method and
 * its arguments, the value the method would return by default and the value it returned, where it
 * was called from, and whether the call came from inside the traced object itself.
 */
case class TracingRecord(
    objectClassName: String,
    objectId: String,
    method: String,
    args: Array[AnyRef],
    defaultReturnVal: Any,
    returnVal: Any,
    stacktrace: Array[StackTraceElement],
    isInternalCall: Boolean)
