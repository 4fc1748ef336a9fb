package com.nortevik.sql.transaction.tahoe

import org.apache.spark.sql.catalyst.expressions.Expression

/**
 * Holds a pushed down predicate for table partitions, together with a flag telling whether the
 * filter should be rewritten.
 *
 * Default for `shouldRewriteFilter` is true.
 */
case class DeltaTablePartitionReadPredicate(
    predicate: Expression,
    shouldRewriteFilter: Boolean = true)
