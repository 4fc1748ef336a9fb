package com.nortevik.sql.util

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.{DefaultScalaModule, ScalaObjectMapper}

/** Writes values as JSON and reads them back, with Jackson and its Scala module. */
object JsonUtils {
  /** The shared mapper; it knows Scala case classes, collections and options. */
  lazy val mapper: ObjectMapper with ScalaObjectMapper = {
    val mapper = new ObjectMapper with ScalaObjectMapper
    mapper.registerModule(DefaultScalaModule)
    mapper
  }

  def toJson[T: Manifest](obj: T): String = mapper.writeValueAsString(obj)

  def toPrettyJson[T: Manifest](obj: T): String =
    mapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj)

  def fromJson[T: Manifest](json: String): T = mapper.readValue[T](json)
}
