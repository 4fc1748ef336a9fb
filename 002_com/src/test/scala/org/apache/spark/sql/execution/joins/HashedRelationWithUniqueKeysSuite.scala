/*
 * Tests hashed join relations whose keys are unique: a lookup gives an iterator of exactly one
 * row, or null when the key is absent. They are built over a LongToUnsafeRowMap, or filled by
 * reading back the Externalizable form of ordinary relations. A read-only copy doesn't disturb an
 * iterator already taken from the original.
 */
package org.apache.spark.sql.execution.joins

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, ObjectInputStream,
  ObjectOutputStream}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.memory.{TaskMemoryManager, UnifiedMemoryManager}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{BoundReference, UnsafeProjection}
import org.apache.spark.sql.types.{IntegerType, LongType}

/**
 * Join lookups on relations whose keys are unique yield one reused row, or null for a missing
 * key.
 */
class HashedRelationWithUniqueKeysSuite {

  /**
   * Task memory manager with off-heap memory off and limits near Long.MaxValue, so the small test
   * maps fit.
   */
  private def memoryManager(): TaskMemoryManager =
    new TaskMemoryManager(
      new UnifiedMemoryManager(new SparkConf().set("spark.memory.offHeap.enabled", "false"),
        Long.MaxValue, Long.MaxValue / 2, 1), 0)

  private val toUnsafe = UnsafeProjection.create(
    Array(BoundReference(0, LongType, false), BoundReference(1, IntegerType, false)))

  /**
   * Unsafe row of (key, value); copy() detaches it from the projection's reused buffer, so each
   * appended row stays distinct.
   */
  private def row(key: Long, value: Int) = toUnsafe(InternalRow(key, value)).copy()

  private def longMap(): LongToUnsafeRowMap = {
    val map = new LongToUnsafeRowMap(memoryManager(), 2, false)
    map.append(1L, row(1L, 10))
    map.append(2L, row(2L, 20))
    map.optimize()
    map
  }

  @Test
  def longKeyLookupYieldsOneRowOrNull(): Unit = {
    val relation = new LongHashedRelationWithUniqueKeys(2, longMap(), false)
    assertTrue(relation.keyIsUnique)
    val rows = relation.get(1L).toList
    assertEquals(1, rows.size)
    assertEquals(10, rows.head.getInt(1))
    assertEquals(20, relation.get(2L).next().getInt(1))
    // A missing key gives null, not an empty iterator.
    assertNull(relation.get(3L))
  }

  @Test
  def readOnlyCopiesIterateIndependently(): Unit = {
    val relation = new LongHashedRelationWithUniqueKeys(2, longMap(), false)
    val copy = relation.asReadOnlyCopy()
    // Taken before the copy's lookup, yet it still yields the row of key 1 afterwards, so the copy
    // keeps its own iteration state.
    val it = relation.get(1L)
    assertEquals(20, copy.get(2L).next().getInt(1))
    assertTrue(it.hasNext)
    assertEquals(10, it.next().getInt(1))
    assertFalse(it.hasNext)
  }

  /**
   * Writes one relation with writeExternal and reads those bytes into another object, which may be
   * of a different class, through readExternal, then returns it.
   */
  private def roundTrip[T <: java.io.Externalizable](written: java.io.Externalizable, read: T)
      : T = {
    val bytes = new ByteArrayOutputStream()
    val out = new ObjectOutputStream(bytes)
    written.writeExternal(out)
    out.close()
    read.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray)))
    read
  }

  @Test
  def deserializedUnsafeRelationLooksUpByKeyIndex(): Unit = {
    val built = UnsafeHashedRelation(Iterator(row(1L, 10), row(2L, 20)),
      Seq(BoundReference(0, LongType, false)), 2, memoryManager())
      .asInstanceOf[UnsafeHashedRelation]
    // An UnsafeHashedRelation's serialized form is read into the unique-key class.
    val relation = roundTrip(built, new UnsafeHashedRelationWithUniqueKeys())
    val key = UnsafeProjection.create(Array(BoundReference(0, LongType, false)))
    assertEquals(20, relation.get(key(InternalRow(2L))).next().getInt(1))
    assertNull(relation.get(key(InternalRow(3L))))
    // getWithKeyIndex pairs a row with its key index: one entry for key 1, and null for a missing
    // key.
    val withIndex = relation.getWithKeyIndex(key(InternalRow(1L))).toList
    assertEquals(1, withIndex.size)
    assertEquals(10, withIndex.head.getValue.getInt(1))
    assertNull(relation.getWithKeyIndex(key(InternalRow(3L))))
  }

  @Test
  def deserializedLongRelationKeepsItsFields(): Unit = {
    val relation = roundTrip(new LongHashedRelation(2, longMap()),
      new LongHashedRelationWithUniqueKeys())
    assertEquals(10, relation.get(1L).next().getInt(1))
    assertEquals(20, relation.asReadOnlyCopy().get(2L).next().getInt(1))
  }
}
