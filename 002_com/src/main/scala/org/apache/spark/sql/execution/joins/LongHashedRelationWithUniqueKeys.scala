/*
 * Serves long-keyed hash lookups for builds where each key has at most one row. get fills the
 * shared resultRow from the map and returns one reused iterator that yields it once. The _hasNext
 * flag belongs to the instance, so each call to get rewinds the iterator it handed out before.
 */
package org.apache.spark.sql.execution.joins

import org.apache.spark.sql.catalyst.InternalRow

class LongHashedRelationWithUniqueKeys(
                                        numFields: Int,
                                        lMap: LongToUnsafeRowMap,
                                        noopRefCounting: Boolean)
  extends LongHashedRelationEdge(numFields, lMap, noopRefCounting) {

  def this() = this(0, null, false)

  private var _hasNext: Boolean = true

  override def keyIsUnique: Boolean = true

  override def asReadOnlyCopy(): LongHashedRelationWithUniqueKeys = {
    // Builds a new instance over the same map, so each copy gets its own _hasNext flag and
    // iterator instead of sharing this one's.
    new LongHashedRelationWithUniqueKeys(nFields, map, noopRefCounting)
  }

  private val dummyIterator: Iterator[InternalRow] = new Iterator[InternalRow] {
    def hasNext: Boolean = _hasNext

    def next(): InternalRow = {
      _hasNext = false
      resultRow
    }
  }

  // Keys are unique, so one reused single-row iterator over resultRow serves every match
  override def get(key: Long): Iterator[InternalRow] = {
    val value = map.getValue(key, resultRow)
    if (value == null) {
      null
    } else {
      // Re-arms the flag, since an earlier lookup's next() cleared it and the iterator would
      // otherwise look empty.
      _hasNext = true
      dummyIterator
    }
  }
}
