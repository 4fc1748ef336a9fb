package com.nortevik.sql.acl

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.execution.command.LeafRunnableCommand

/**
 * A command that does nothing and returns no rows, left in place of a statement that needs no
 * work.
 */
case object NoOpRunnableCommand extends LeafRunnableCommand {
  override def run(sparkSession: SparkSession): Seq[Row] = Seq.empty[Row]
}
