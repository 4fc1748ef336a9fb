/*
 * Maps MyType to a Spark struct of a long a and a string b; serialize and deserialize go by field
 * position, so sqlType's field order must match them.
 */
package com.nortevik.photon

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

private[photon] class MyTypeUDT extends UserDefinedType[MyType] {
  override def sqlType: DataType =
    StructType(
      Seq(StructField("a", LongType),
        StructField("b", StringType))
    )
  override def serialize(obj: MyType): Any =
    InternalRow(obj.a, UTF8String.fromString(obj.b))
  /**
   * Any datum that is not an InternalRow raises a MatchError.
   */
  override def deserialize(datum: Any): MyType = datum match {
    case row: InternalRow =>
      new MyType(row.getLong(0), row.getString(1))
  }
  override def userClass: Class[MyType] = classOf[MyType]
  override def toString: String = "MyTypeUDT"
}
