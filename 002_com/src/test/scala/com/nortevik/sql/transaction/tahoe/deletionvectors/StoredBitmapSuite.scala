/*
 * Writes row-index bitmaps into a deletion vector file through the store and reads them back by
 * descriptor. Reads come from the file with and without an offset, from an inline descriptor and
 * from the empty bitmap. A second test covers ranges, iteration over a range, copy, difference,
 * merge and a serialization round trip for values around 2^32, where indexes no longer fit in 32
 * bits.
 */
package com.nortevik.sql.transaction.tahoe.deletionvectors

import java.nio.file.Files
import java.util.UUID

import scala.collection.immutable.NumericRange
import scala.collection.mutable.ArrayBuffer

import com.nortevik.sql.transaction.tahoe.actions.DeletionVectorDescriptor
import com.nortevik.sql.transaction.tahoe.storage.dv.DeletionVectorStoreEdge
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.roaringbitmap.RelativeRangeConsumer

/**
 * Row-index bitmaps of deletion vectors: kept inline or written into deletion vector files, and
 * read back through the store.
 */
class StoredBitmapSuite {

  /**
   * Portable format, used for every serialization in these tests.
   */
  private val format = RoaringBitmapArrayFormat.Portable

  /**
   * Collects values in the order forEach visits them; the expected sequences are ascending.
   */
  private def values(bitmap: RoaringBitmapArray): Seq[Long] = {
    val result = ArrayBuffer[Long]()
    bitmap.forEach(result += _)
    result.toSeq
  }

  @Test
  def bitmapsWrittenIntoOneFileAreReadBackByTheirDescriptors(): Unit = {
    val tablePath = new Path(Files.createTempDirectory("dv-table").toUri)
    val store = DeletionVectorStoreEdge.createInstance(new Configuration())
    val id = UUID.randomUUID()
    val first = RoaringBitmapArray(1L, 5L, 7L)
    // (1L << 32) + 3 puts the second value above the 32-bit range.
    val second = RoaringBitmapArray(0L, (1L << 32) + 3)
    // The file path comes from the table path and one random id, so both bitmaps go into the same
    // file.
    val writer = store.createWriter(store.pathWithFileSystem(
      DeletionVectorDescriptor.assembleDeletionVectorPath(tablePath, id)))
    val descriptors = try {
      Seq(first, second).map { bitmap =>
        val data = bitmap.serializeAsByteArray(format)
        // write returns the byte range of the data, whose offset goes into that bitmap's
        // descriptor.
        val range = writer.write(data)
        DeletionVectorDescriptor.onDiskWithRelativePath(
          id, sizeInBytes = data.length, cardinality = bitmap.cardinality,
          offset = Some(range.offset))
      }
    } finally {
      // Closed in finally, so the file is closed even if a write throws.
      writer.close()
    }

    assertEquals(Seq(1L, 5L, 7L),
      values(StoredBitmap.create(descriptors(0), tablePath).load(store)))
    assertEquals(Seq(0L, (1L << 32) + 3),
      values(StoredBitmap.create(descriptors(1), tablePath).load(store)))
    // Without an offset, the descriptor names the first bitmap of the file.
    assertEquals(Seq(1L, 5L, 7L), values(StoredBitmap.create(
      descriptors(0).copy(offset = None), tablePath).load(store)))

    // Cardinality 2 is given by hand and matches the two values of second.
    val inline = DeletionVectorDescriptor.inlineInLog(second.serializeAsByteArray(format), 2L)
    assertEquals(values(second), values(StoredBitmap.create(inline, tablePath).load(store)))
    assertEquals(Nil, values(StoredBitmap.EMPTY.load(store)))
    // Two bitmaps in one file still get different unique ids.
    assertNotEquals(StoredBitmap.create(descriptors(0), tablePath).getUniqueId,
      StoredBitmap.create(descriptors(1), tablePath).getUniqueId)
  }

  @Test
  def rangesAndSetOperationsCrossTheHighBitsOfTheIndexes(): Unit = {
    val boundary = 1L << 32
    val bitmap = RoaringBitmapArray()
    // The range runs from boundary - 2 until boundary + 2, top excluded: boundary - 2, boundary -
    // 1, boundary and boundary + 1, four values.
    bitmap.addRange(NumericRange(boundary - 2, boundary + 2, 1L))
    assertEquals(4L, bitmap.cardinality)
    assertTrue(bitmap.contains(boundary))
    assertFalse(bitmap.contains(boundary + 2))

    // Positions are relative to the start of the range asked for.
    val present = ArrayBuffer[Int]()
    // Asks about 8 positions from boundary - 4; the set values boundary - 2 to boundary + 1 sit at
    // relative positions 2 to 5.
    bitmap.forAllInRange(boundary - 4, 8, new RelativeRangeConsumer {
      override def acceptPresent(i: Int): Unit = present += i
      override def acceptAllPresent(from: Int, until: Int): Unit = present ++= (from until until)
      override def acceptAbsent(i: Int): Unit = {}
      override def acceptAllAbsent(from: Int, until: Int): Unit = {}
    })
    assertEquals(Seq(2, 3, 4, 5), present.sorted.toSeq)

    // The diff changes only the copy: it drops boundary - 1 and boundary, while the original keeps
    // its four values.
    val copy = bitmap.copy
    copy.diff(RoaringBitmapArray(boundary - 1, boundary))
    assertEquals(Seq(boundary - 2, boundary + 1), values(copy))
    assertEquals(4L, bitmap.cardinality)
    copy.merge(RoaringBitmapArray(3L))
    // After merging 3 and a round trip through portable bytes, all three values come back in
    // ascending order.
    assertEquals(Seq(3L, boundary - 2, boundary + 1),
      values(RoaringBitmapArray.readFrom(copy.serializeAsByteArray(format))))
  }
}
