/*
 * Aggregates normalized long values into a RangeBloomFilter: the unsigned smallest and largest
 * value, plus a split-block Bloom filter. update widens the range and inserts the value's hash.
 * merge ORs the two filters' bytes and keeps the unsigned extremes. serialize writes min, then
 * max, then the filter's bytes, and RangeBloomFilter.deserialize reads that same layout back,
 * which is how RangeBloomFilterMightContainValue loads it. Sizing reuses
 * BlockBloomFilterAggregate.numBytes, so the size expressions must be constant.
 */
package com.nortevik.sql.expressions.aggregate

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

import org.apache.parquet.column.values.bloomfilter.BlockSplitBloomFilter

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Expression, Literal}
import org.apache.spark.sql.catalyst.expressions.aggregate.{ImperativeAggregate, TypedImperativeAggregate}
import org.apache.spark.sql.catalyst.trees.TernaryLike
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.{BinaryType, DataType}

import RangeBloomFilterAggregate.RangeBloomFilter

/**
 * Builds a range Bloom filter from the normalized (unsigned long) values of `child`: their
 * smallest and largest value and a split-block Bloom filter of their hashes, serialized to
 * binary. The Bloom filter is sized for `estimatedNumItemsExpression` items, capped at
 * `maxNumBitsExpression` bits.
 */
case class RangeBloomFilterAggregate(
    child: Expression,
    estimatedNumItemsExpression: Expression,
    maxNumBitsExpression: Expression)(
    val mutableAggBufferOffset: Int = 0,
    val inputAggBufferOffset: Int = 0)
  extends TypedImperativeAggregate[RangeBloomFilter] with TernaryLike[Expression] {

  /**
   * With no cap given, the cap comes from the session's runtime Bloom filter setting.
   */
  def this(child: Expression, estimatedNumItemsExpression: Expression) = {
    this(child, estimatedNumItemsExpression,
      Literal(SQLConf.get.getConf(SQLConf.RUNTIME_BLOOM_FILTER_MAX_NUM_BITS)))()
  }

  def this(child: Expression) = {
    this(child, Literal(SQLConf.get.getConf(SQLConf.RUNTIME_BLOOM_FILTER_EXPECTED_NUM_ITEMS)))
  }

  /**
   * The offsets from the second parameter list are kept when the tree copies this node.
   */
  override protected def otherCopyArgs: Seq[AnyRef] =
    Seq(Int.box(mutableAggBufferOffset), Int.box(inputAggBufferOffset))

  private lazy val numBytes: Int =
    BlockBloomFilterAggregate.numBytes(estimatedNumItemsExpression, maxNumBitsExpression)

  override def first: Expression = child

  override def second: Expression = estimatedNumItemsExpression

  override def third: Expression = maxNumBitsExpression

  override def nullable: Boolean = true

  override def dataType: DataType = BinaryType

  override def prettyName: String = "range_bloom_filter_agg"

  override def createAggregationBuffer(): RangeBloomFilter =
    // For an empty range, min is -1, the largest unsigned long, and max is 0, the smallest, so the
    // first add sets both; adding 5 gives min 5 and max 5.
    new RangeBloomFilter(-1L, 0L, new BlockSplitBloomFilter(numBytes))

  override def update(buffer: RangeBloomFilter, inputRow: InternalRow): RangeBloomFilter = {
    val value = child.eval(inputRow)
    // Null values are skipped.
    if (value != null) {
      // The child must yield a normalized long, and add hashes it before inserting.
      buffer.add(value.asInstanceOf[Long])
    }
    buffer
  }

  override def merge(buffer: RangeBloomFilter, input: RangeBloomFilter): RangeBloomFilter = {
    // Filters of one aggregate have the same size, so their union is the OR of their bits.
    val bits = bloomFilterBytes(buffer.bloomFilter)
    // Both filters have numBytes bytes, so the loop below covers every byte of each.
    val inputBits = bloomFilterBytes(input.bloomFilter)
    var i = 0
    while (i < bits.length) {
      bits(i) = (bits(i) | inputBits(i)).toByte
      i += 1
    }
    // An empty side contributes -1 and 0, which lose to any real value, so merging two empty
    // filters leaves an empty one.
    new RangeBloomFilter(
      if (java.lang.Long.compareUnsigned(input.min, buffer.min) < 0) input.min else buffer.min,
      if (java.lang.Long.compareUnsigned(input.max, buffer.max) > 0) input.max else buffer.max,
      new BlockSplitBloomFilter(bits))
  }

  override def eval(buffer: RangeBloomFilter): Any = serialize(buffer)

  override def serialize(buffer: RangeBloomFilter): Array[Byte] = {
    val bits = bloomFilterBytes(buffer.bloomFilter)
    // Min and max take 8 bytes each, in ByteBuffer's default big-endian order, ahead of the filter
    // bytes; a 1024-byte filter serializes to 1040 bytes.
    ByteBuffer.allocate(16 + bits.length).putLong(buffer.min).putLong(buffer.max).put(bits).array()
  }

  override def deserialize(bytes: Array[Byte]): RangeBloomFilter =
    RangeBloomFilter.deserialize(bytes)

  private def bloomFilterBytes(bloomFilter: BlockSplitBloomFilter): Array[Byte] = {
    val out = new ByteArrayOutputStream()
    bloomFilter.writeTo(out)
    out.toByteArray
  }

  override def withNewMutableAggBufferOffset(newOffset: Int): ImperativeAggregate =
    copy()(mutableAggBufferOffset = newOffset, inputAggBufferOffset = inputAggBufferOffset)

  override def withNewInputAggBufferOffset(newOffset: Int): ImperativeAggregate =
    copy()(mutableAggBufferOffset = mutableAggBufferOffset, inputAggBufferOffset = newOffset)

  override protected def withNewChildrenInternal(
      newFirst: Expression,
      newSecond: Expression,
      newThird: Expression): RangeBloomFilterAggregate =
    copy(child = newFirst, estimatedNumItemsExpression = newSecond,
      maxNumBitsExpression = newThird)(mutableAggBufferOffset, inputAggBufferOffset)
}

object RangeBloomFilterAggregate {

  /**
   * The smallest and largest value added (compared unsigned; an empty filter has min above max)
   * and a Bloom filter of the values.
   */
  class RangeBloomFilter(var min: Long, var max: Long, val bloomFilter: BlockSplitBloomFilter) {

    /**
     * Both bounds are compared unsigned, so the normalized order of the values is kept.
     */
    def add(value: Long): Unit = {
      if (java.lang.Long.compareUnsigned(value, min) < 0) min = value
      if (java.lang.Long.compareUnsigned(value, max) > 0) max = value
      bloomFilter.insertHash(bloomFilter.hash(value))
    }

    /**
     * An empty filter accepts nothing: a value would have to be unsigned-at-least -1 and
     * unsigned-at-most 0 at once.
     */
    def mightContain(value: Long): Boolean =
      java.lang.Long.compareUnsigned(value, min) >= 0 &&
        java.lang.Long.compareUnsigned(value, max) <= 0 &&
        bloomFilter.findHash(bloomFilter.hash(value))
  }

  object RangeBloomFilter {
    def deserialize(bytes: Array[Byte]): RangeBloomFilter = {
      val buffer = ByteBuffer.wrap(bytes)
      val min = buffer.getLong
      val max = buffer.getLong
      // The first 16 bytes hold min and max, and everything after them is the Bloom filter.
      new RangeBloomFilter(min, max, new BlockSplitBloomFilter(bytes.drop(16)))
    }
  }
}
