package com.nortevik.sql.execution.arrowcollect

/**
 * A set of partitions to collect in a single Spark job.
 *
 * This is a value class wrapping a Seq[Int].
 */
private[arrowcollect] final case class PartitionSet(partitions: Seq[Int]) extends AnyVal
