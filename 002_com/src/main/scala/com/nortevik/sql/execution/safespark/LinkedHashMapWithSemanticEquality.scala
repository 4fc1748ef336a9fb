package com.nortevik.sql.execution.safespark

import scala.collection.mutable

import org.apache.spark.sql.catalyst.expressions.Expression

/**
 * A LinkedHashMap that compares expression keys using `semanticEquals` instead of the
 * default equality.
 */
private[safespark] class LinkedHashMapWithSemanticEquality[T <: Expression, V]()
  extends mutable.LinkedHashMap[T, V] {
  /**
   * The eq check short-circuits identical instances before the costlier semantic comparison.
   */
  override protected def elemEquals(key1: T, key2: T): Boolean =
    (key1 eq key2) || key1.semanticEquals(key2)

  override protected def elemHashCode(key: T): Int = key.semanticHash()
}
