// Stand-in for the private Spark fork's ApproximateFrequentItems aggregate (approx_top_k), which
// stock Spark 3.4 lacks: it finds the k most frequent values of a column with the Space-Saving
// algorithm, tracking at most `maxItemsTracked` distinct values.
package org.apache.spark.sql.catalyst.expressions.aggregate

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataInputStream, DataOutputStream}

import scala.collection.mutable

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.analysis.TypeCheckResult
import org.apache.spark.sql.catalyst.expressions.{Expression, GenericInternalRow, UnsafeProjection, UnsafeRow}
import org.apache.spark.sql.catalyst.util.GenericArrayData
import org.apache.spark.sql.types._

/**
 * Approximates the `k` most frequent values of `child` and their counts, most frequent first.
 * The counts are exact while at most `maxItemsTracked` distinct values are seen; past that, the
 * least counted value tracked gives its place to the new one, which inherits its count.
 */
case class ApproximateFrequentItems(
    child: Expression,
    k: Expression,
    maxItemsTracked: Expression,
    mutableAggBufferOffset: Int = 0,
    inputAggBufferOffset: Int = 0)
  extends TypedImperativeAggregate[mutable.HashMap[Any, Long]] {

  def this(child: Expression, k: Expression, maxItemsTracked: Expression) =
    this(child, k, maxItemsTracked, 0, 0)

  private lazy val topK: Int = k.eval().asInstanceOf[Number].intValue()

  private lazy val capacity: Int = maxItemsTracked.eval().asInstanceOf[Number].intValue()

  override def checkInputDataTypes(): TypeCheckResult = {
    if (!k.foldable || !maxItemsTracked.foldable) {
      TypeCheckResult.TypeCheckFailure("k and maxItemsTracked must be constant")
    } else if (!k.dataType.isInstanceOf[IntegralType] ||
        !maxItemsTracked.dataType.isInstanceOf[IntegralType]) {
      TypeCheckResult.TypeCheckFailure("k and maxItemsTracked must be integers")
    } else if (topK <= 0 || capacity < topK) {
      TypeCheckResult.TypeCheckFailure("k must be positive and maxItemsTracked at least k")
    } else {
      TypeCheckResult.TypeCheckSuccess
    }
  }

  override def children: Seq[Expression] = Seq(child, k, maxItemsTracked)

  override def nullable: Boolean = false

  private lazy val itemType = StructType(Seq(
    StructField("item", child.dataType), StructField("count", LongType, nullable = false)))

  override def dataType: DataType = ArrayType(itemType, containsNull = false)

  override def prettyName: String = "approx_top_k"

  override def createAggregationBuffer(): mutable.HashMap[Any, Long] = mutable.HashMap.empty

  /** Counts `item` once, or `count` times. */
  private def add(buffer: mutable.HashMap[Any, Long], item: Any, count: Long): Unit = {
    buffer.get(item) match {
      case Some(c) => buffer(item) = c + count
      case None if buffer.size < capacity => buffer(item) = count
      case None =>
        val (minItem, minCount) = buffer.minBy(_._2)
        buffer.remove(minItem)
        buffer(item) = minCount + count
    }
  }

  override def update(
      buffer: mutable.HashMap[Any, Long],
      input: InternalRow): mutable.HashMap[Any, Long] = {
    val value = child.eval(input)
    if (value != null) add(buffer, InternalRow.copyValue(value), 1L)
    buffer
  }

  override def merge(
      buffer: mutable.HashMap[Any, Long],
      other: mutable.HashMap[Any, Long]): mutable.HashMap[Any, Long] = {
    other.foreach { case (item, count) => add(buffer, item, count) }
    buffer
  }

  override def eval(buffer: mutable.HashMap[Any, Long]): Any = {
    val top = buffer.toSeq.sortBy(-_._2).take(topK)
    new GenericArrayData(top.map { case (item, count) =>
      new GenericInternalRow(Array[Any](item, count))
    })
  }

  private lazy val projection = UnsafeProjection.create(itemType)

  override def serialize(buffer: mutable.HashMap[Any, Long]): Array[Byte] = {
    val bytes = new ByteArrayOutputStream()
    val out = new DataOutputStream(bytes)
    out.writeInt(buffer.size)
    buffer.foreach { case (item, count) =>
      val row = projection(new GenericInternalRow(Array[Any](item, count)))
      out.writeInt(row.getSizeInBytes)
      row.writeToStream(out, new Array[Byte](4096))
    }
    out.flush()
    bytes.toByteArray
  }

  override def deserialize(storageFormat: Array[Byte]): mutable.HashMap[Any, Long] = {
    val in = new DataInputStream(new ByteArrayInputStream(storageFormat))
    val buffer = createAggregationBuffer()
    (0 until in.readInt()).foreach { _ =>
      val rowBytes = new Array[Byte](in.readInt())
      in.readFully(rowBytes)
      val row = new UnsafeRow(2)
      row.pointTo(rowBytes, rowBytes.length)
      buffer(InternalRow.copyValue(row.get(0, child.dataType))) = row.getLong(1)
    }
    buffer
  }

  override def withNewMutableAggBufferOffset(newOffset: Int): ImperativeAggregate =
    copy(mutableAggBufferOffset = newOffset)

  override def withNewInputAggBufferOffset(newOffset: Int): ImperativeAggregate =
    copy(inputAggBufferOffset = newOffset)

  override protected def withNewChildrenInternal(
      newChildren: IndexedSeq[Expression]): ApproximateFrequentItems =
    copy(child = newChildren(0), k = newChildren(1), maxItemsTracked = newChildren(2))
}
