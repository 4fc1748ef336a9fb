package com.nortevik.sql.expressions

import com.nortevik.sql.expressions.aggregate.RangeBloomFilterAggregate

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{BinaryExpression, Expression}
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.catalyst.trees.TreePattern.TreePattern
import org.apache.spark.sql.catalyst.trees.TreePatternEdge.RANGE_BLOOM_FILTER_MIGHT_CONTAIN
import org.apache.spark.sql.types.{BooleanType, DataType}

/**
 * Whether the normalized (unsigned long) `valueExpression` may be in the range Bloom filter that
 * `rangeBloomFilterExpression` holds (as made by [[RangeBloomFilterAggregate]]): it lies in the
 * filter's key range and the filter's Bloom filter may contain it. Null when the filter or the
 * value is null.
 */
case class RangeBloomFilterMightContainValue(
    rangeBloomFilterExpression: Expression,
    valueExpression: Expression)
  extends BinaryExpression with CodegenFallback {

  override def left: Expression = rangeBloomFilterExpression

  override def right: Expression = valueExpression

  override def nullable: Boolean = true

  override def dataType: DataType = BooleanType

  override def prettyName: String = "range_bloom_filter_might_contain_value"

  final override val nodePatterns: Seq[TreePattern] = Seq(RANGE_BLOOM_FILTER_MIGHT_CONTAIN)

  // The filter is read once: it is a constant or a scalar subquery's result.
  @transient private lazy val rangeBloomFilter: RangeBloomFilterAggregate.RangeBloomFilter = {
    val bytes = rangeBloomFilterExpression.eval().asInstanceOf[Array[Byte]]
    if (bytes == null) null else RangeBloomFilterAggregate.RangeBloomFilter.deserialize(bytes)
  }

  override def eval(input: InternalRow): Any = {
    if (rangeBloomFilter == null) {
      null
    } else {
      val value = valueExpression.eval(input)
      if (value == null) null else rangeBloomFilter.mightContain(value.asInstanceOf[Long])
    }
  }

  override protected def withNewChildrenInternal(
      newLeft: Expression,
      newRight: Expression): RangeBloomFilterMightContainValue =
    copy(rangeBloomFilterExpression = newLeft, valueExpression = newRight)
}
