/*
 * Collects the non-null long values of `child` into one RoaringBitmapArray per group, as a Spark
 * typed imperative aggregate. `update` adds each row's value to the buffer and `merge` folds
 * partial buffers together. Between stages, partial buffers travel as bytes through `serialize`
 * and `deserialize`. `eval` returns a struct of the bitmap's cardinality and its bytes in
 * `format`.
 */
package com.nortevik.sql.catalyst.expressions.aggregation

import com.nortevik.sql.transaction.tahoe.deletionvectors.{RoaringBitmapArray,
  RoaringBitmapArrayFormat}

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Expression, ImplicitCastInputTypes}
import org.apache.spark.sql.catalyst.expressions.aggregate.TypedImperativeAggregate
import org.apache.spark.sql.catalyst.trees.UnaryLike
import org.apache.spark.sql.types.{BinaryType, DataType, LongType, StructField, StructType}
import org.apache.spark.sql.types.AbstractDataTypeEdge.AbstractDataType

/**
 * Aggregates the row indexes of `child` (nulls are skipped) into a [[RoaringBitmapArray]], and
 * yields the number of distinct indexes as `cardinality` and the bitmap serialized in `format` as
 * `bitmap`.
 */
case class BitmapAggregator(
    child: Expression,
    format: RoaringBitmapArrayFormat.Value,
    mutableAggBufferOffset: Int = 0,
    inputAggBufferOffset: Int = 0)
  extends TypedImperativeAggregate[RoaringBitmapArray]
  with ImplicitCastInputTypes
  with UnaryLike[Expression] {

  override def createAggregationBuffer(): RoaringBitmapArray = RoaringBitmapArray()

  override def update(buffer: RoaringBitmapArray, input: InternalRow): RoaringBitmapArray = {
    val value = child.eval(input)
    if (value != null) {
      // Null values are skipped, so a group whose values are all null ends with cardinality 0.
      buffer.add(value.asInstanceOf[Long])
    }
    buffer
  }

  override def merge(buffer: RoaringBitmapArray, input: RoaringBitmapArray): RoaringBitmapArray = {
    // Mutates and returns the left buffer; `input` is only read.
    buffer.merge(input)
    buffer
  }

  override def eval(buffer: RoaringBitmapArray): Any =
    InternalRow(buffer.cardinality, buffer.serializeAsByteArray(format))

  override def serialize(buffer: RoaringBitmapArray): Array[Byte] =
    // Partial buffers use the same `format` as the final bitmap and are read back by
    // RoaringBitmapArray.readFrom in `deserialize`.
    buffer.serializeAsByteArray(format)

  override def deserialize(storageFormat: Array[Byte]): RoaringBitmapArray =
    RoaringBitmapArray.readFrom(storageFormat)

  /**
   * ImplicitCastInputTypes casts the child to LongType, so the cast to Long in `update` also holds
   * for narrower integer inputs.
   */
  override def inputTypes: Seq[AbstractDataType] = Seq(LongType)

  override def dataType: DataType = StructType(Seq(
    StructField("cardinality", LongType, nullable = false),
    StructField("bitmap", BinaryType, nullable = false)))

  override def nullable: Boolean = false

  override def prettyName: String = "bitmap_aggregator"

  override def withNewMutableAggBufferOffset(newOffset: Int): BitmapAggregator =
    copy(mutableAggBufferOffset = newOffset)

  override def withNewInputAggBufferOffset(newOffset: Int): BitmapAggregator =
    copy(inputAggBufferOffset = newOffset)

  override protected def withNewChildInternal(newChild: Expression): BitmapAggregator =
    copy(child = newChild)
}
