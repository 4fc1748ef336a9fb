/*
 * Serves lookups by key row over a binary map whose keys each have at most one value row. get and
 * getWithKeyIndex return null for an absent key. Otherwise they return one of two reused
 * single-shot iterators. Those iterators yield resultRow or valueRowWithKeyIndex, filled in place
 * by the lookup. Both iterators read and clear the same _hasNext flag, so every lookup restarts
 * whichever iterator was handed out before.
 */
package org.apache.spark.sql.execution.joins

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.unsafe.map.BytesToBytesMap

private[joins] class UnsafeHashedRelationWithUniqueKeys(
                                                         nKeys: Int,
                                                         nFields: Int,
                                                         bMap: BytesToBytesMap,
                                                         noopRefCounting: Boolean)
  extends UnsafeHashedRelationEdge(nKeys, nFields, bMap, noopRefCounting) {

  private[joins] def this() = this(0, 0, null, false)

  private var _hasNext: Boolean = true
  override def keyIsUnique: Boolean = true

  override def asReadOnlyCopy(): UnsafeHashedRelationWithUniqueKeys =
    // The copy wraps the same binaryMap but has its own flag and iterators, so separate users do
    // not rewind each other.
    new UnsafeHashedRelationWithUniqueKeys(numKeys, numFields, binaryMap, noopRefCounting)

  private val dummyIterator: Iterator[InternalRow] = new Iterator[InternalRow] {
    def hasNext: Boolean = _hasNext

    def next(): InternalRow = {
      _hasNext = false
      resultRow
    }
  }

  // Keys are unique, so one reused single-row iterator over resultRow serves every match
  override def get(key: InternalRow): Iterator[InternalRow] = {
    // A null value means the key is absent, and the caller receives null rather than an empty
    // iterator.
    val value = getValue(key)
    if (value == null) {
      null
    } else {
      _hasNext = true
      dummyIterator
    }
  }

  /**
   * Shares _hasNext with dummyIterator, so a get call between the steps of this iterator also
   * re-arms it.
   */
  private val dummyIteratorWithIndex: Iterator[ValueRowWithKeyIndex] = new Iterator[ValueRowWithKeyIndex] {
    def hasNext = _hasNext
    def next = {
      _hasNext = false
      valueRowWithKeyIndex
    }
  }

  override def getWithKeyIndex(key: InternalRow): Iterator[ValueRowWithKeyIndex] = {
    val value = getValueWithKeyIndex(key)
    if (value == null) {
      null
    } else {
      // Re-arms the shared flag so the returned iterator yields valueRowWithKeyIndex exactly once.
      _hasNext = true
      dummyIteratorWithIndex
    }
  }

}
