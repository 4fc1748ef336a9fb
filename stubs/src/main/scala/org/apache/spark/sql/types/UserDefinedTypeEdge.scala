// Stand-in for the private Spark fork, which made the UserDefinedType companion public: stock Spark
// 3.4 keeps it private[spark]. Callers import it as
// `org.apache.spark.sql.types.{UserDefinedTypeEdge => UserDefinedType}`.
package org.apache.spark.sql.types

object UserDefinedTypeEdge {
  /** The SQL type a user-defined type is stored as; any other type is returned as it is. */
  def sqlType(dt: DataType): DataType = UserDefinedType.sqlType(dt)
}
