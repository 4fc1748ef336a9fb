// Stand-in for the private Spark fork, which made AbstractDataType and AnyDataType public: stock
// Spark 3.4 keeps them private[sql]. Callers outside Spark's packages import them as
// `org.apache.spark.sql.types.AbstractDataTypeEdge.{AbstractDataType, AnyDataType}`.
package org.apache.spark.sql.types

object AbstractDataTypeEdge {
  type AbstractDataType = org.apache.spark.sql.types.AbstractDataType

  /** The input type of expressions that accept any data type. */
  val AnyDataType: AbstractDataType = org.apache.spark.sql.types.AnyDataType
}
