package com.nortevik.sql.transaction.tahoe.stats

import scala.runtime.NonLocalReturnControl

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types.StructType

/**
 * A PartialFunction that passes the deltaStats (Array[InternalRow]) through when their schema
 * matches the prefetchAddFileSchema (StructType); if there is a schema mismatch, it logs the
 * reason and the enclosing method returns None.
 */
final private class PrefetchSchemaCheck(
    outer: SmallTableCache.type,
    prefetchAddFileSchema: StructType,
    nonLocalReturnKey: AnyRef)
    extends PartialFunction[(Array[InternalRow], StructType), Array[InternalRow]] {

  /**
   * Every pair is accepted, so the schema check happens only in apply.
   */
  def isDefinedAt(x: (Array[InternalRow], StructType)): Boolean = x match {
    case (_, _) => true
    case _ => false
  }

  def apply(x: (Array[InternalRow], StructType)): Array[InternalRow] = x match {
    // Any difference between the two schemas rejects the stats.
    case (_, deltaStatsSchema) if deltaStatsSchema != prefetchAddFileSchema =>
      outer.logInfo(outer.getLogStringForNotUsingPrefetching(
        s"Prefetch checkpoint AddFile schema ${prefetchAddFileSchema.treeString} \n " +
          s"does not match delta stats schema ${deltaStatsSchema.treeString}"))
      // Makes the enclosing method that owns nonLocalReturnKey return None. A handler that catches
      // this throwable would stop that return.
      throw new NonLocalReturnControl(nonLocalReturnKey, None)
    case (deltaStats, _) =>
      deltaStats
  }
}
