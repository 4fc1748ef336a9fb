package com.nortevik.spark.util

/**
 * A tag attached to a usage record, e.g. the job group or the operation type. The name is the key
 * under which the tag value is logged.
 */
case class TagDefinition(name: String)
