package com.nortevik.sql.catalyst.catalog

import org.apache.spark.sql.catalyst.FunctionIdentifier

/**
 * A function defined by a user and kept in a catalog.
 */
trait UserDefinedFunction {

  /** The function's name. */
  def name: FunctionIdentifier
}
