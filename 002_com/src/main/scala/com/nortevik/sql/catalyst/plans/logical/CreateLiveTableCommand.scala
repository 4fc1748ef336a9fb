package com.nortevik.sql.catalyst.plans.logical

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.plans.logical.{LeafCommand, LogicalPlan}
import org.apache.spark.sql.connector.expressions.Transform
import org.apache.spark.sql.types.StructType

/**
 * CREATE [OR REFRESH] [TEMPORARY] LIVE TABLE (or STREAMING TABLE, when incremental): a table of a
 * live pipeline, kept up to date with its query by the pipeline. Only the pipeline runs it; in a
 * session it is either rejected or, for a streaming table, run as a synchronous update.
 *
 * @param tableName the table's name parts as written
 * @param liveQuery the query that fills the table
 * @param expectations the conditions its rows are expected to meet
 * @param isTemporary true when the table lives only as long as the pipeline
 * @param isIncremental true for a streaming table, whose query reads its sources incrementally
 * @param orRefresh true when an existing table is refreshed instead of failing the command
 */
case class CreateLiveTableCommand(
    tableName: Seq[String],
    liveQuery: Option[LogicalPlan],
    tableSchema: Option[StructType],
    partitioning: Seq[Transform],
    properties: Map[String, String],
    location: Option[String],
    comment: Option[String],
    expectations: Seq[Expression],
    isTemporary: Boolean,
    isIncremental: Boolean,
    orRefresh: Boolean) extends LeafCommand

/**
 * CREATE LIVE VIEW: a view of a live pipeline over `query`, incremental when its query reads its
 * sources as streams.
 */
case class CreateLiveViewCommand(
    viewName: Seq[String],
    query: LogicalPlan,
    isIncremental: Boolean) extends LeafCommand
