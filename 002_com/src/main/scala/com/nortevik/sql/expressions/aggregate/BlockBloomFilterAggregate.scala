/*
 * Builds a split-block Bloom filter over long values through Spark's typed aggregate steps, and
 * returns it as bytes. Each task fills a BlockSplitBloomFilter buffer in update. Partial buffers
 * travel as the filter's written bytes through serialize and deserialize, and merge ORs two such
 * byte arrays and reads the result back. The filter size comes from the companion's numBytes. That
 * method evaluates the two size expressions without an input row, so both must be constant.
 */
package com.nortevik.sql.expressions.aggregate

import java.io.ByteArrayOutputStream

import org.apache.parquet.column.values.bloomfilter.BlockSplitBloomFilter

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Expression, Literal}
import org.apache.spark.sql.catalyst.expressions.aggregate.{ImperativeAggregate, TypedImperativeAggregate}
import org.apache.spark.sql.catalyst.trees.TernaryLike
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.{BinaryType, DataType}

/**
 * Builds a split-block Bloom filter from the hashed (long) values of `child`, for runtime
 * filters. The filter is sized for `estimatedNumItemsExpression` items, capped at
 * `maxNumBitsExpression` bits, and serialized to binary.
 */
case class BlockBloomFilterAggregate(
    child: Expression,
    estimatedNumItemsExpression: Expression,
    maxNumBitsExpression: Expression)(
    val mutableAggBufferOffset: Int = 0,
    val inputAggBufferOffset: Int = 0)
  extends TypedImperativeAggregate[BlockSplitBloomFilter] with TernaryLike[Expression] {

  /**
   * The bit cap is given as a plain long and wrapped in a Literal, and both buffer offsets take
   * their default of 0.
   */
  def this(child: Expression, estimatedNumItemsExpression: Expression, maxNumBits: Long) = {
    this(child, estimatedNumItemsExpression, Literal(maxNumBits))()
  }

  /**
   * The expected item count and the bit cap are read from the session's runtime Bloom filter
   * settings when the aggregate is constructed.
   */
  def this(child: Expression) = {
    this(child, Literal(SQLConf.get.getConf(SQLConf.RUNTIME_BLOOM_FILTER_EXPECTED_NUM_ITEMS)),
      SQLConf.get.getConf(SQLConf.RUNTIME_BLOOM_FILTER_MAX_NUM_BITS))
  }

  /**
   * The offsets sit in a second parameter list, so they are passed here to be kept when the tree
   * copies this node.
   */
  override protected def otherCopyArgs: Seq[AnyRef] =
    Seq(Int.box(mutableAggBufferOffset), Int.box(inputAggBufferOffset))

  /**
   * Lazy, so the size expressions are evaluated once, when the first buffer is made rather than at
   * construction.
   */
  private lazy val numBytes: Int =
    BlockBloomFilterAggregate.numBytes(estimatedNumItemsExpression, maxNumBitsExpression)

  override def first: Expression = child

  override def second: Expression = estimatedNumItemsExpression

  override def third: Expression = maxNumBitsExpression

  override def nullable: Boolean = true

  override def dataType: DataType = BinaryType

  override def prettyName: String = "block_bloom_filter_agg"

  /**
   * Every buffer of one instance gets the same numBytes, and merge relies on this to OR two
   * filters byte by byte.
   */
  override def createAggregationBuffer(): BlockSplitBloomFilter =
    new BlockSplitBloomFilter(numBytes)

  override def update(
      buffer: BlockSplitBloomFilter,
      inputRow: InternalRow): BlockSplitBloomFilter = {
    val value = child.eval(inputRow)
    // Null values are skipped.
    if (value != null) {
      // The value is inserted as a hash as it stands, without hashing it again, so the child must
      // already yield a hashed long; any other type fails the cast.
      buffer.insertHash(value.asInstanceOf[Long])
    }
    buffer
  }

  override def merge(
      buffer: BlockSplitBloomFilter,
      input: BlockSplitBloomFilter): BlockSplitBloomFilter = {
    // Filters of one aggregate have the same size, so their union is the OR of their bits.
    val bits = serialize(buffer)
    // The loop below runs over the buffer's byte length, which equals the input's because both
    // filters have the same size.
    val inputBits = serialize(input)
    var i = 0
    while (i < bits.length) {
      bits(i) = (bits(i) | inputBits(i)).toByte
      i += 1
    }
    // A new filter is read from the ORed bytes, while both inputs keep their own bits.
    deserialize(bits)
  }

  /**
   * The result is in the same byte form that serialize writes and deserialize reads.
   */
  override def eval(buffer: BlockSplitBloomFilter): Any = serialize(buffer)

  override def serialize(buffer: BlockSplitBloomFilter): Array[Byte] = {
    val out = new ByteArrayOutputStream()
    buffer.writeTo(out)
    out.toByteArray
  }

  override def deserialize(bytes: Array[Byte]): BlockSplitBloomFilter =
    new BlockSplitBloomFilter(bytes)

  /**
   * Only the mutable offset changes, and the input offset is carried over.
   */
  override def withNewMutableAggBufferOffset(newOffset: Int): ImperativeAggregate =
    copy()(mutableAggBufferOffset = newOffset, inputAggBufferOffset = inputAggBufferOffset)

  override def withNewInputAggBufferOffset(newOffset: Int): ImperativeAggregate =
    copy()(mutableAggBufferOffset = mutableAggBufferOffset, inputAggBufferOffset = newOffset)

  override protected def withNewChildrenInternal(
      newFirst: Expression,
      newSecond: Expression,
      newThird: Expression): BlockBloomFilterAggregate =
    copy(child = newFirst, estimatedNumItemsExpression = newSecond,
      maxNumBitsExpression = newThird)(mutableAggBufferOffset, inputAggBufferOffset)
}

object BlockBloomFilterAggregate {

  /** The number of bytes of a filter: the optimal bits for the estimated items, capped. */
  def numBytes(estimatedNumItemsExpression: Expression, maxNumBitsExpression: Expression): Int = {
    // Going through Number lets an Int or a Long literal serve as the count.
    val estimatedNumItems = estimatedNumItemsExpression.eval().asInstanceOf[Number].longValue()
    val maxNumBits = maxNumBitsExpression.eval().asInstanceOf[Number].longValue()
    // The optimal size for the estimate is capped at maxNumBits, and integer division by 8 then
    // drops any leftover bits; for example, a cap of 100 bits gives 12 bytes.
    val numBits = math.min(
      BlockSplitBloomFilter.optimalNumOfBits(estimatedNumItems, BlockSplitBloomFilter.DEFAULT_FPP)
        .toLong,
      maxNumBits)
    (numBits / 8).toInt
  }
}
