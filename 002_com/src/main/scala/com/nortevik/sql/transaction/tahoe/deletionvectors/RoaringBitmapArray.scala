package com.nortevik.sql.transaction.tahoe.deletionvectors

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataInputStream, DataOutputStream,
  IOException}

import scala.collection.immutable.NumericRange

import org.roaringbitmap.{RelativeRangeConsumer, RoaringBitmap}

/**
 * A set of row indexes (non-negative Longs) of a file, as the deletion vectors hold them: one
 * [[RoaringBitmap]] for each 2^32 row indexes, the bitmap at position `i` holding the low 32 bits
 * of the indexes whose high 32 bits are `i`.
 */
final class RoaringBitmapArray private (private var bitmaps: Array[RoaringBitmap]) {

  /** The bitmap of the indexes whose high 32 bits are `high`, made if there is none yet. */
  private def bitmapFor(high: Int): RoaringBitmap = {
    if (high >= bitmaps.length) {
      bitmaps = java.util.Arrays.copyOf(bitmaps, high + 1)
    }
    if (bitmaps(high) == null) {
      bitmaps(high) = new RoaringBitmap()
    }
    bitmaps(high)
  }

  private def existingBitmap(high: Long): Option[RoaringBitmap] =
    if (high < bitmaps.length) Option(bitmaps(high.toInt)) else None

  def add(value: Long): Unit = {
    require(value >= 0, s"A row index is not negative: $value")
    bitmapFor((value >>> 32).toInt).add(value.toInt)
  }

  /** Adds every index of `range`, whose step must be 1. */
  def addRange(range: NumericRange[Long]): Unit = {
    require(range.step == 1L, s"Only ranges of step 1 can be added: $range")
    if (range.nonEmpty) {
      var from = range.head
      val until = range.last + 1
      require(from >= 0, s"A row index is not negative: $from")
      while (from < until) {
        val high = from >>> 32
        val bucketEnd = math.min(until, (high + 1) << 32)
        bitmapFor(high.toInt).add(from & 0xFFFFFFFFL, bucketEnd - (high << 32))
        from = bucketEnd
      }
    }
  }

  def contains(value: Long): Boolean =
    value >= 0 && existingBitmap(value >>> 32).exists(_.contains(value.toInt))

  /** The number of indexes in the set. */
  def cardinality: Long = bitmaps.iterator.filter(_ != null).map(_.getLongCardinality).sum

  /** Adds the indexes of `that` to this set. */
  def merge(that: RoaringBitmapArray): Unit = {
    that.bitmaps.indices.foreach { high =>
      val other = that.bitmaps(high)
      if (other != null) bitmapFor(high).or(other)
    }
  }

  /** Removes the indexes of `that` from this set. */
  def diff(that: RoaringBitmapArray): Unit = {
    that.bitmaps.indices.foreach { high =>
      val other = that.bitmaps(high)
      existingBitmap(high).foreach(b => if (other != null) b.andNot(other))
    }
  }

  /** A copy of the set, which changes apart from this one. */
  def copy: RoaringBitmapArray =
    new RoaringBitmapArray(bitmaps.map(b => if (b == null) null else b.clone()))

  /** Calls `f` with each index of the set, in increasing order. */
  def forEach(f: Long => Unit): Unit = {
    bitmaps.indices.foreach { high =>
      val bitmap = bitmaps(high)
      if (bitmap != null) {
        val highBits = high.toLong << 32
        bitmap.forEach(new org.roaringbitmap.IntConsumer {
          override def accept(value: Int): Unit = f(highBits | (value & 0xFFFFFFFFL))
        })
      }
    }
  }

  /**
   * Tells `consumer` which of the `length` indexes from `start` are in the set, each by its
   * position relative to `start`.
   */
  def forAllInRange(start: Long, length: Int, consumer: RelativeRangeConsumer): Unit = {
    var offset = 0
    while (offset < length) {
      val value = start + offset
      val high = value >>> 32
      val low = value & 0xFFFFFFFFL
      val pieceLength = math.min(length - offset, (1L << 32) - low).toInt
      existingBitmap(high) match {
        case None => consumer.acceptAllAbsent(offset, offset + pieceLength)
        case Some(bitmap) =>
          // The indexes of the bitmap from `low` on, in increasing (unsigned) order; gaps between
          // them are reported as absent.
          val present = bitmap.getIntIterator
          present.advanceIfNeeded(low.toInt)
          var position = 0
          while (position < pieceLength) {
            val nextPresent = if (present.hasNext) {
              math.min((present.peekNext() & 0xFFFFFFFFL) - low, pieceLength.toLong).toInt
            } else {
              pieceLength
            }
            if (nextPresent > position) {
              consumer.acceptAllAbsent(offset + position, offset + nextPresent)
              position = nextPresent
            } else {
              consumer.acceptPresent(offset + position)
              present.next()
              position += 1
            }
          }
      }
      offset += pieceLength
    }
  }

  /** The set in `format`, read back by [[RoaringBitmapArray.readFrom]]. */
  def serializeAsByteArray(format: RoaringBitmapArrayFormat.Value): Array[Byte] = format match {
    case RoaringBitmapArrayFormat.Portable =>
      val bytes = new ByteArrayOutputStream()
      val out = new DataOutputStream(bytes)
      val nonEmpty = bitmaps.indices.filter(i => bitmaps(i) != null && !bitmaps(i).isEmpty)
      out.writeInt(RoaringBitmapArrayFormat.PORTABLE_MAGIC_NUMBER)
      out.writeInt(nonEmpty.size)
      nonEmpty.foreach { high =>
        out.writeInt(high)
        bitmaps(high).runOptimize()
        bitmaps(high).serialize(out)
      }
      out.flush()
      bytes.toByteArray
  }
}

object RoaringBitmapArray {

  /** The set of `values`. */
  def apply(values: Long*): RoaringBitmapArray = {
    val set = new RoaringBitmapArray(Array.empty)
    values.foreach(set.add)
    set
  }

  /** The set that [[RoaringBitmapArray.serializeAsByteArray]] wrote into `bytes`. */
  def readFrom(bytes: Array[Byte]): RoaringBitmapArray = {
    val in = new DataInputStream(new ByteArrayInputStream(bytes))
    in.readInt() match {
      case RoaringBitmapArrayFormat.PORTABLE_MAGIC_NUMBER =>
        val set = RoaringBitmapArray()
        val numBitmaps = in.readInt()
        (0 until numBitmaps).foreach { _ =>
          val high = in.readInt()
          set.bitmapFor(high).deserialize(in)
        }
        set
      case other =>
        throw new IOException(s"Unknown format of a serialized bitmap: magic number $other")
    }
  }
}
