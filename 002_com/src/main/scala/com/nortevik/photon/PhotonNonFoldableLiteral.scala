package com.nortevik.photon

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.LeafExpression
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.types.DataType

/**
 * A literal that is not foldable: an expression over it is evaluated anew on each call instead of
 * being precomputed, so a value that the native engine re-points between calls (a
 * [[MutableUTF8String]]) is read each time.
 */
case class PhotonNonFoldableLiteral(value: Any, dataType: DataType)
  extends LeafExpression with CodegenFallback {

  override def foldable: Boolean = false

  override def nullable: Boolean = value == null

  override def eval(input: InternalRow): Any = value
}
