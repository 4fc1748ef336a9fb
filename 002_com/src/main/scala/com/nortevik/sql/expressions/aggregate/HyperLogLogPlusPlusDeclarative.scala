/*
 * Counts distinct values with HyperLogLog++ as a declarative aggregate whose whole sketch is one
 * non-null array of longs. Spark starts from an array of zeros, applies the update expression for
 * each row and the merge expression to pairs of partial buffers, and finally applies the query
 * expression. Each of the three helper expressions copies the array into a GenericInternalRow and
 * lets one shared HyperLogLogPlusPlusHelper work on it at field offset 0. The update and merge
 * expressions then copy the words back into an array of numWords longs. The helper is built from
 * relativeSD, and it fixes numWords for all of these steps.
 */
package com.nortevik.sql.expressions.aggregate

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{AttributeReference, BinaryExpression, Expression}
import org.apache.spark.sql.catalyst.expressions.{GenericInternalRow, Literal, UnaryExpression}
import org.apache.spark.sql.catalyst.expressions.aggregate.{DeclarativeAggregate, HyperLogLogPlusPlus}
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.catalyst.trees.BinaryLike
import org.apache.spark.sql.catalyst.util.{ArrayData, HyperLogLogPlusPlusHelper}
import org.apache.spark.sql.catalyst.expressions.UnsafeArrayData
import org.apache.spark.sql.types.{ArrayType, DataType, LongType}

/**
 * HyperLogLog++ (approximate count of distinct values of `child`) as a declarative aggregate:
 * the sketch is one aggregation buffer field, an array of the sketch's words, instead of one
 * long field per word as [[HyperLogLogPlusPlus]] keeps it. `relativeSD` is the maximum relative
 * standard deviation allowed, a double literal.
 */
case class HyperLogLogPlusPlusDeclarative(child: Expression, relativeSD: Expression)
  extends DeclarativeAggregate with BinaryLike[Expression] {

  /**
   * Built on first use from relativeSD read as a double literal; the number of sketch words
   * follows from that value.
   */
  @transient private lazy val hllppHelper =
    new HyperLogLogPlusPlusHelper(HyperLogLogPlusPlus.validateDoubleLiteral(relativeSD))

  override def left: Expression = child
  override def right: Expression = relativeSD

  override def nullable: Boolean = false

  override def dataType: DataType = LongType

  override def prettyName: String = "approx_count_distinct"

  /**
   * The field and its elements are non-null, matching the zero-filled initial array and the
   * non-null results of the update and merge expressions.
   */
  private lazy val sketch =
    AttributeReference("sketch", ArrayType(LongType, containsNull = false), nullable = false)()

  override lazy val aggBufferAttributes: Seq[AttributeReference] = sketch :: Nil

  /**
   * An all-zero array of numWords words is an empty sketch.
   */
  override lazy val initialValues: Seq[Expression] = Seq(Literal(
    UnsafeArrayData.fromPrimitiveArray(new Array[Long](hllppHelper.numWords)), sketch.dataType))

  override lazy val updateExpressions: Seq[Expression] =
    Seq(HyperLogLogPlusPlusSketchUpdate(sketch, child, hllppHelper))

  override lazy val mergeExpressions: Seq[Expression] =
    // sketch.left and sketch.right refer to this field in the two buffers being merged.
    Seq(HyperLogLogPlusPlusSketchMerge(sketch.left, sketch.right, hllppHelper))

  override lazy val evaluateExpression: Expression =
    HyperLogLogPlusPlusSketchQuery(sketch, hllppHelper)

  override protected def withNewChildrenInternal(
      newLeft: Expression, newRight: Expression): HyperLogLogPlusPlusDeclarative =
    copy(child = newLeft, relativeSD = newRight)
}

/** The words of a sketch array as a row, the form [[HyperLogLogPlusPlusHelper]] works on. */
private object HyperLogLogPlusPlusSketch {
  /**
   * The words are boxed into a generic row so the helper can read and write them by ordinal.
   */
  def toRow(words: ArrayData): GenericInternalRow =
    new GenericInternalRow(words.toLongArray().map(Long.box).toArray[Any])

  def toArray(row: GenericInternalRow, numWords: Int): ArrayData =
    // Exactly numWords longs are read back, starting at ordinal 0.
    UnsafeArrayData.fromPrimitiveArray(Array.tabulate(numWords)(row.getLong))
}

/** The sketch with `value` added; a null value leaves the sketch as it is. */
case class HyperLogLogPlusPlusSketchUpdate(
    sketch: Expression,
    value: Expression,
    hllppHelper: HyperLogLogPlusPlusHelper) extends BinaryExpression with CodegenFallback {

  override def left: Expression = sketch
  override def right: Expression = value

  override def dataType: DataType = sketch.dataType

  override def nullable: Boolean = false

  override def eval(input: InternalRow): Any = {
    val words = sketch.eval(input).asInstanceOf[ArrayData]
    val v = value.eval(input)
    // A null value returns the incoming array itself, and no copy is made.
    if (v == null) {
      words
    } else {
      val row = HyperLogLogPlusPlusSketch.toRow(words)
      // The helper hashes v according to the child's data type and updates the register words at
      // offset 0.
      hllppHelper.update(row, 0, v, value.dataType)
      HyperLogLogPlusPlusSketch.toArray(row, hllppHelper.numWords)
    }
  }

  override protected def withNewChildrenInternal(
      newLeft: Expression, newRight: Expression): HyperLogLogPlusPlusSketchUpdate =
    copy(sketch = newLeft, value = newRight)
}

/** The union of two sketches: each register keeps the larger of its two values. */
case class HyperLogLogPlusPlusSketchMerge(
    sketch1: Expression,
    sketch2: Expression,
    hllppHelper: HyperLogLogPlusPlusHelper) extends BinaryExpression with CodegenFallback {

  override def left: Expression = sketch1
  override def right: Expression = sketch2

  override def dataType: DataType = sketch1.dataType

  override def nullable: Boolean = false

  override def eval(input: InternalRow): Any = {
    val row1 = HyperLogLogPlusPlusSketch.toRow(sketch1.eval(input).asInstanceOf[ArrayData])
    val row2 = HyperLogLogPlusPlusSketch.toRow(sketch2.eval(input).asInstanceOf[ArrayData])
    // Registers from row2 are folded into row1, both at offset 0, so row1 holds the union that is
    // returned.
    hllppHelper.merge(row1, row2, 0, 0)
    HyperLogLogPlusPlusSketch.toArray(row1, hllppHelper.numWords)
  }

  override protected def withNewChildrenInternal(
      newLeft: Expression, newRight: Expression): HyperLogLogPlusPlusSketchMerge =
    copy(sketch1 = newLeft, sketch2 = newRight)
}

/** The estimated number of distinct values the sketch has seen. */
case class HyperLogLogPlusPlusSketchQuery(
    sketch: Expression,
    hllppHelper: HyperLogLogPlusPlusHelper) extends UnaryExpression with CodegenFallback {

  override def child: Expression = sketch

  override def dataType: DataType = LongType

  override def nullable: Boolean = false

  override def eval(input: InternalRow): Any = {
    // The estimate is read from the words starting at offset 0.
    hllppHelper.query(HyperLogLogPlusPlusSketch.toRow(sketch.eval(input).asInstanceOf[ArrayData]), 0)
  }

  override protected def withNewChildInternal(newChild: Expression): HyperLogLogPlusPlusSketchQuery =
    copy(sketch = newChild)
}
