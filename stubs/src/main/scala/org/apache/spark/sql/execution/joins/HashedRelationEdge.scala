// Stand-in for the private Spark fork's constructors of LongHashedRelation and
// UnsafeHashedRelation that take `noopRefCounting`, and for its subclass access to the fields
// that stock Spark keeps private (`nFields`, `map`, `resultRow` of LongHashedRelation;
// `numKeys`, `numFields`, `binaryMap` of UnsafeHashedRelation). Stock relations count no
// references, so `noopRefCounting` is only handed on. The fields are read through reflection,
// so they follow what the stock class sets, also after deserialization.
package org.apache.spark.sql.execution.joins

import java.lang.reflect.Field

import org.apache.spark.sql.catalyst.expressions.UnsafeRow
import org.apache.spark.unsafe.map.BytesToBytesMap

class LongHashedRelationEdge(
    numFields: Int,
    lMap: LongToUnsafeRowMap,
    noopRefCounting: Boolean)
  extends LongHashedRelation(numFields, lMap) {

  protected def nFields: Int = HashedRelationEdge.longNFields.getInt(this)

  protected def map: LongToUnsafeRowMap =
    HashedRelationEdge.longMap.get(this).asInstanceOf[LongToUnsafeRowMap]

  protected def resultRow: UnsafeRow =
    HashedRelationEdge.longResultRow.get(this).asInstanceOf[UnsafeRow]
}

class UnsafeHashedRelationEdge(
    nKeys: Int,
    nFields: Int,
    bMap: BytesToBytesMap,
    noopRefCounting: Boolean)
  extends UnsafeHashedRelation(nKeys, nFields, bMap) {

  protected def numKeys: Int = HashedRelationEdge.unsafeNumKeys.getInt(this)

  protected def numFields: Int = HashedRelationEdge.unsafeNumFields.getInt(this)

  protected def binaryMap: BytesToBytesMap =
    HashedRelationEdge.unsafeBinaryMap.get(this).asInstanceOf[BytesToBytesMap]
}

object HashedRelationEdge {
  private def field(cls: Class[_], name: String): Field = {
    val f = cls.getDeclaredField(name)
    f.setAccessible(true)
    f
  }

  private[joins] val longNFields = field(classOf[LongHashedRelation], "nFields")
  private[joins] val longMap = field(classOf[LongHashedRelation], "map")
  private[joins] val longResultRow = field(classOf[LongHashedRelation], "resultRow")
  private[joins] val unsafeNumKeys = field(classOf[UnsafeHashedRelation],
    "org$apache$spark$sql$execution$joins$UnsafeHashedRelation$$numKeys")
  private[joins] val unsafeNumFields = field(classOf[UnsafeHashedRelation], "numFields")
  private[joins] val unsafeBinaryMap = field(classOf[UnsafeHashedRelation], "binaryMap")
}
