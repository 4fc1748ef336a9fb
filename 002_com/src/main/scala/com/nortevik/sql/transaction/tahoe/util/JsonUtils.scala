package com.nortevik.sql.transaction.tahoe.util

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.ScalaObjectMapper

/**
 * The table format's JSON helpers: they write and read through the same mapper as
 * [[com.nortevik.sql.util.JsonUtils]].
 */
object JsonUtils {
  def mapper: ObjectMapper with ScalaObjectMapper = com.nortevik.sql.util.JsonUtils.mapper

  def toJson[T: Manifest](obj: T): String = com.nortevik.sql.util.JsonUtils.toJson(obj)

  def toPrettyJson[T: Manifest](obj: T): String = com.nortevik.sql.util.JsonUtils.toPrettyJson(obj)

  def fromJson[T: Manifest](json: String): T = com.nortevik.sql.util.JsonUtils.fromJson[T](json)
}
