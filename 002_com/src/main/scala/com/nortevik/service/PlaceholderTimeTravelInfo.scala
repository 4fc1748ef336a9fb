package com.nortevik.service

import org.apache.spark.sql.catalyst.expressions.Expression

/**
 * The time travel spec of a relation that a client names before the server resolves it: a
 * timestamp expression or a version, and where the spec came from.
 */
case class PlaceholderTimeTravelInfo(
    timestamp: Option[Expression],
    version: Option[Long],
    creationSource: Option[String])
