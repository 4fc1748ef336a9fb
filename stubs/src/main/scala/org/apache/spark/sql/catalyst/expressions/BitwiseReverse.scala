// Stands in for the private Spark fork's `BitwiseReverse`: the bits of an integral value in
// reverse order, in the value's own width.
package org.apache.spark.sql.catalyst.expressions

import org.apache.spark.sql.catalyst.expressions.codegen.{CodegenContext, ExprCode}
import org.apache.spark.sql.types.{AbstractDataType, ByteType, DataType, IntegerType}
import org.apache.spark.sql.types.{IntegralType, LongType, ShortType}

/**
 * Reverses an integral value's bits in its own width: bytes and shorts are reversed as ints,
 * shifted down 24 or 16, so byte 1 gives -128.
 */
case class BitwiseReverse(child: Expression) extends UnaryExpression with ExpectsInputTypes
  with NullIntolerant {

  override def inputTypes: Seq[AbstractDataType] = Seq(IntegralType)

  override def dataType: DataType = child.dataType

  override def prettyName: String = "bit_reverse"

  protected override def nullSafeEval(input: Any): Any = child.dataType match {
    case ByteType => (Integer.reverse(input.asInstanceOf[Byte].toInt) >>> 24).toByte
    case ShortType => (Integer.reverse(input.asInstanceOf[Short].toInt) >>> 16).toShort
    case IntegerType => Integer.reverse(input.asInstanceOf[Int])
    case LongType => java.lang.Long.reverse(input.asInstanceOf[Long])
  }

  override protected def doGenCode(ctx: CodegenContext, ev: ExprCode): ExprCode = {
    child.dataType match {
      case ByteType =>
        defineCodeGen(ctx, ev, c => s"(byte) (java.lang.Integer.reverse((int) $c) >>> 24)")
      case ShortType =>
        defineCodeGen(ctx, ev, c => s"(short) (java.lang.Integer.reverse((int) $c) >>> 16)")
      case IntegerType => defineCodeGen(ctx, ev, c => s"java.lang.Integer.reverse($c)")
      case LongType => defineCodeGen(ctx, ev, c => s"java.lang.Long.reverse($c)")
    }
  }

  override protected def withNewChildInternal(newChild: Expression): BitwiseReverse =
    copy(child = newChild)
}
