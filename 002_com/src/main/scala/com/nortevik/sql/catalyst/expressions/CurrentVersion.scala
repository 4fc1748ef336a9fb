package com.nortevik.sql.catalyst.expressions

import org.apache.spark.sql.catalyst.expressions.{LeafExpression, Unevaluable}
import org.apache.spark.sql.types.{DataType, StringType}

/**
 * `current_version()`: the version of the runtime that runs the query. Its value changes when
 * the runtime is upgraded, so results of queries that call it are not cached.
 */
case class CurrentVersion() extends LeafExpression with Unevaluable {
  override def nullable: Boolean = false

  override def dataType: DataType = StringType

  override def prettyName: String = "current_version"
}
