package com.nortevik.sql.expressions

import org.apache.parquet.column.values.bloomfilter.BlockSplitBloomFilter

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{BinaryExpression, Expression}
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.catalyst.trees.TreePattern.TreePattern
import org.apache.spark.sql.catalyst.trees.TreePatternEdge.BLOOM_FILTER_MIGHT_CONTAIN
import org.apache.spark.sql.types.{BooleanType, DataType}

/**
 * Whether the hashed (long) `valueExpression` may be in the split-block Bloom filter that
 * `bloomFilterExpression` holds (as made by
 * [[com.nortevik.sql.expressions.aggregate.BlockBloomFilterAggregate]]). Null when the filter or
 * the value is null.
 */
case class BlockBloomFilterMightContain(
    bloomFilterExpression: Expression,
    valueExpression: Expression)
  extends BinaryExpression with CodegenFallback {

  override def left: Expression = bloomFilterExpression

  override def right: Expression = valueExpression

  override def nullable: Boolean = true

  override def dataType: DataType = BooleanType

  override def prettyName: String = "block_bloom_filter_might_contain"

  final override val nodePatterns: Seq[TreePattern] = Seq(BLOOM_FILTER_MIGHT_CONTAIN)

  // The filter is read once: it is a constant or a scalar subquery's result.
  @transient private lazy val bloomFilter: BlockSplitBloomFilter = {
    val bytes = bloomFilterExpression.eval().asInstanceOf[Array[Byte]]
    if (bytes == null) null else new BlockSplitBloomFilter(bytes)
  }

  override def eval(input: InternalRow): Any = {
    if (bloomFilter == null) {
      null
    } else {
      val value = valueExpression.eval(input)
      if (value == null) null else bloomFilter.findHash(value.asInstanceOf[Long])
    }
  }

  override protected def withNewChildrenInternal(
      newLeft: Expression,
      newRight: Expression): BlockBloomFilterMightContain =
    copy(bloomFilterExpression = newLeft, valueExpression = newRight)
}
