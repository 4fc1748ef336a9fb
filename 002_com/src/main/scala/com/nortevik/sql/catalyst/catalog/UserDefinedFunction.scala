package com.nortevik.sql.catalyst.catalog

import org.apache.spark.sql.catalyst.FunctionIdentifier
import org.apache.spark.sql.catalyst.parser.ParserInterface
import org.apache.spark.sql.types.{DataType, StructType}

/**
 * A function defined by a user and kept in a catalog.
 */
trait UserDefinedFunction {

  /** The function's name. */
  def name: FunctionIdentifier
}

object UserDefinedFunction {

  /** The parameters of a function from their text, e.g. "x INT, y STRING". */
  def parseTableSchema(text: String, parser: ParserInterface): StructType =
    parser.parseTableSchema(text)

  /** The return type of a function from its text. */
  def parseDataType(text: String, parser: ParserInterface): DataType = parser.parseDataType(text)
}
