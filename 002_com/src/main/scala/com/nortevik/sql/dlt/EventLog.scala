/*
 * Builds an unresolved leaf plan for the event_log table function, which finds and opens the Delta
 * table that holds a pipeline's event log. The argument is either a table identifier or an
 * argument expression. The companion object folds the expression into a constant string. The lazy
 * pipelineId/eventLogTable pair turns either form into a pipeline UUID and an event log table,
 * after checking the Unity Catalog settings and the table type. loadEventLogTable then opens that
 * table's DeltaLog and snapshot, and output takes the plan's columns from the snapshot schema.
 */
package com.nortevik.sql.dlt

import java.util.UUID

import scala.util.control.NonFatal

import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.managedcatalog.{ManagedCatalogErrors, PipelineId}
import com.nortevik.sql.managedcatalog.acl.UnauthorizedAccessException
import com.nortevik.sql.transaction.tahoe.{DeltaLog, Snapshot}
import com.nortevik.unity.PipelineRegistry

import org.apache.spark.SparkException
import org.apache.spark.SparkExceptionEdge.SparkIllegalArgumentException
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.{MultiInstanceRelation, NoSuchTableException}
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps
import org.apache.spark.sql.catalyst.expressions.{
  Attribute,
  Expression,
  ExpressionDescription,
  RuntimeReplaceable
}
import org.apache.spark.sql.catalyst.plans.logical.{LeafNode, LogicalPlan}
import org.apache.spark.sql.catalyst.trees.TreePattern.TreePattern
import org.apache.spark.sql.catalyst.trees.TreePatternEdge.UNRESOLVED_EVENT_LOG
import org.apache.spark.sql.errors.{QueryCompilationErrorsEdge => QueryCompilationErrors}
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.types.StructTypeEdge.StructTypeEdgeOps

/**
 * Plan for reading DLT Event Logs
 */
@ExpressionDescription(
  usage = """
     _FUNC_() - A table function that returns event logs of a materialized view, a streaming table,
     or a DLT pipeline. It accepts a table identifier or a pipeline id, and returns the content of
     its event logs.
  """,
  examples = """
    Examples:
      > SELECT * FROM _FUNC_(TABLE(foo.bar))
+--------------------+--------------------+--------------------+--------------------+--------------------+-------+--------------+-----+--------------------+--------------------+
|                  id|            sequence|              origin|           timestamp|             message|  level|maturity_level|error|             details|          event_type|
+--------------------+--------------------+--------------------+--------------------+--------------------+-------+--------------+-----+--------------------+--------------------+
|6507a300-bbfe-11e...|{{execution, 1678...|{AWS, us-west-2, ...|2023-03-06 01:08:...|Reported flow tim...|METRICS|        STABLE| null|{"flow_progress":...|       flow_progress|
|6507f120-bbfe-11e...|{{execution, 1678...|{AWS, us-west-2, ...|2023-03-06 01:08:...|Reported flow tim...|METRICS|        STABLE| null|{"flow_progress":...|       flow_progress|
|65083f40-bbfe-11e...|{{execution, 1678...|{AWS, us-west-2, ...|2023-03-06 01:08:...|Reported flow tim...|METRICS|        STABLE| null|{"flow_progress":...|       flow_progress|
|64acd8d0-bbfe-11e...|{{execution, 1678...|{AWS, us-west-2, ...|2023-03-06 01:08:...|Update 86d9c2 is ...|   INFO|        STABLE| null|{"update_progress...|     update_progress|
...
      > SELECT * FROM _FUNC_("55067d05-626b-4b76-aa6f-5f013d237044")
+--------------------+--------------------+--------------------+--------------------+--------------------+-------+--------------+-----+--------------------+--------------------+
|                  id|            sequence|              origin|           timestamp|             message|  level|maturity_level|error|             details|          event_type|
+--------------------+--------------------+--------------------+--------------------+--------------------+-------+--------------+-----+--------------------+--------------------+
|6507a300-bbfe-11e...|{{execution, 1678...|{AWS, us-west-2, ...|2023-03-06 01:08:...|Reported flow tim...|METRICS|        STABLE| null|{"flow_progress":...|       flow_progress|
|6507f120-bbfe-11e...|{{execution, 1678...|{AWS, us-west-2, ...|2023-03-06 01:08:...|Reported flow tim...|METRICS|        STABLE| null|{"flow_progress":...|       flow_progress|
|65083f40-bbfe-11e...|{{execution, 1678...|{AWS, us-west-2, ...|2023-03-06 01:08:...|Reported flow tim...|METRICS|        STABLE| null|{"flow_progress":...|       flow_progress|
|64acd8d0-bbfe-11e...|{{execution, 1678...|{AWS, us-west-2, ...|2023-03-06 01:08:...|Update 86d9c2 is ...|   INFO|        STABLE| null|{"update_progress...|     update_progress|
...
  """,
  since = "13.0",
  group = "table_funcs"
)
/**
 * Left holds a table whose pipeline id is read from its catalog metadata; Right holds the raw
 * argument expression, which is evaluated lazily into a pipeline id string.
 */
case class EventLog(tableOrUnresolvedPipelineId: Either[TableIdentifier, Expression])
    extends LogicalPlan
    with LeafNode
    with MultiInstanceRelation {

  /**
   * Wraps a single argument expression as Right, so it is later folded into a pipeline id string.
   */
  def this(unresolved: Expression) = this(tableOrUnresolvedPipelineId = Right(unresolved))

  /**
   * Always unresolved, so analysis does not treat this node as finished.
   */
  override lazy val resolved = false

  /**
   * copy() builds a new object, so every lazy val here, including the catalog lookups and pipeline
   * registration, is computed again in the new instance.
   */
  override def newInstance(): LogicalPlan = copy()

  final override val nodePatterns: Seq[TreePattern] = Seq(UNRESOLVED_EVENT_LOG)

  /**
   * Right expressions are evaluated through resolvePipelineId; Left identifiers pass through
   * unchanged. A non-constant, non-string or null argument fails on first access.
   */
  private lazy val tableOrPipelineId: Either[TableIdentifier, String] =
    tableOrUnresolvedPipelineId.map(EventLog.resolvePipelineId)

  /**
   * Both names are bound from one evaluation, so the catalog checks and the pipeline registration
   * run once per instance.
   */
  lazy val (pipelineId, eventLogTable): (UUID, TableIdentifier) = getPipelineIdAndEventLogTable()

  /**
   * For example, Right("abc") renders as pipeline 'abc', and Left renders as the table
   * identifier's string form.
   */
  private def tableOrPipelineIdInUserMessage: String = tableOrPipelineId match {
    case Left(t) => t.toString
    case Right(p) => s"pipeline '$p'"
  }

  def loadEventLogTable(): (DeltaLog, Snapshot) = {
    // Forcing the lazy value here means catalog and pipeline errors are raised before Delta is
    // touched.
    val localEventLogTable = eventLogTable
    val (deltaLog, snapshot) = try {
      DeltaLog.forTableWithSnapshot(SparkSession.active, localEventLogTable)
    } catch {
      // A missing event log table is reported with the user-facing EVENT_LOG_UNAVAILABLE class,
      // keeping the original exception as cause.
      case e: NoSuchTableException =>
        throw new org.apache.spark.sql.AnalysisException(
          "EVENT_LOG_UNAVAILABLE",
          Map("tableOrPipeline" -> tableOrPipelineIdInUserMessage),
          Some(e))
      // Rewraps the permission failure so the message names the table or pipeline the user asked
      // about, with the original as cause.
      case e: UnauthorizedAccessException =>
        throw new UnauthorizedAccessException(
          s"PERMISSION_DENIED: User does not have permission to access event logs of " +
          tableOrPipelineIdInUserMessage).initCause(e)
    }
    // A negative snapshot version means no commits exist at the table's path.
    if (snapshot.version < 0) {
      throw new IllegalStateException(
        s"The event log table path of $tableOrPipelineIdInUserMessage doesn't exist")
    }
    // A table that exists but has an empty schema is reported the same way as a missing one.
    if (snapshot.schema.isEmpty) {
      throw new org.apache.spark.sql.AnalysisException(
        "EVENT_LOG_UNAVAILABLE",
        Map("tableOrPipeline" -> tableOrPipelineIdInUserMessage))
    }
    (deltaLog, snapshot)
  }

  /**
   * Opens the event log table on first access; the plan's columns are exactly that snapshot's
   * schema.
   */
  override lazy val output: Seq[Attribute] = loadEventLogTable()._2.schema.toAttributes

  private def getPipelineIdAndEventLogTable(): (UUID, TableIdentifier) = {
    val spark = SparkSession.active
    // Unity Catalog must be enabled and must enforce permissions; either failure stops the call
    // before any catalog lookup.
    if (!spark.sharedState.unityCatalogEnabled) {
      throw ManagedCatalogErrors.unityCatalogNotEnabled
    } else if (!spark.sharedState.unityCatalogEnforcePermissions) {
      throw new org.apache.spark.sql.AnalysisException(
        "EVENT_LOG_REQUIRES_SHARED_COMPUTE", Map.empty[String, String])
    }
    // Get event log table and pipeline id from table identifier or provided pipeline id
    tableOrPipelineId match {
      case Left(t) => // tableOrPipelineId is a table identifier
        // Only materialized views and streaming tables carry a pipeline, so every other table type
        // is rejected with its type name.
        val metadata = spark.sessionState.catalog.getTableRawMetadata(t)
        if (!metadata.isMaterializedView && !metadata.isStreamingTable) {
          throw new SparkIllegalArgumentException(
            errorClass = "EVENT_LOG_UNSUPPORTED_TABLE_TYPE",
            messageParameters = Map("tableIdentifier" -> t.toString,
              "tableType" -> metadata.tableType.name))
        }
        // A qualifying table without a pipeline UUID in its metadata is an internal error, not a
        // user error.
        val pipelineId = metadata.pipelineUuid.map(_.uuid).getOrElse {
          throw new IllegalStateException(s"No associated pipeline id for $t")
        }
        getPipelineEventLogTable(spark, pipelineId)
      case Right(p) => // tableOrPipelineId is a pipeline id
        getPipelineEventLogTable(spark, p)
    }
  }

  private def getPipelineEventLogTable(spark: SparkSession,
    pipelineIdString: String): (UUID, TableIdentifier) = {

    // UUID.fromString throws on malformed input; NonFatal turns any such failure into
    // INVALID_PIPELINE_ID with the cause attached.
    val pipelineId = try {
      UUID.fromString(pipelineIdString)
    } catch {
      case NonFatal(e) =>
        throw new SparkIllegalArgumentException("INVALID_PIPELINE_ID",
          Map("pipelineId" -> pipelineIdString), cause = e)
    }
    getPipelineEventLogTable(spark, pipelineId)
  }

  private def getPipelineEventLogTable(spark: SparkSession,
    pipelineId: UUID): (UUID, TableIdentifier) = {

    // Looks up the pipeline before registering it, so an unknown pipeline fails here.
    val pipelineInfo = spark.sharedState.managedCatalog.getPipeline(PipelineId(pipelineId))
    // A SparkException from registration is reported as trying to read more than one event log in
    // the same query.
    try PipelineRegistry.registerPipeline(pipelineId) catch {
      case e: SparkException =>
        throw new UnsupportedOperationException(
          "Cannot read more than one event logs in the same query", e
        )
    }
    // The materialization schema name must have exactly two dot-separated parts. For example,
    // "cat.sch" gives catalog cat and schema sch, so the table is cat.sch.__event_log; "a.b.c"
    // fails the assert.
    val pipelineSchema = pipelineInfo.materializationSchemaName.split("\\.")
    assert(pipelineSchema.length == 2, s"invalid pipeline schema: $pipelineSchema")
    val internalCatalog = pipelineSchema(0)
    val internalSchema = pipelineSchema(1)
    // event log table identifier consists of a fixed internal event log table name, the
    // pipeline's internal schema name and its internal catalog name
    val eventLogTable = TableIdentifier(table = "__event_log",
      database = Option(internalSchema), catalog = Option(internalCatalog))
    (pipelineId, eventLogTable)
  }

  /**
   * Event logs are read as a batch relation.
   */
  override val isStreaming: Boolean = false
}

object EventLog {
  /**
   * Names used only in argument error messages; the argument is reported at position 0.
   */
  private val FUNCTION_NAME = "event_log"
  private val ARGUMENT_NAME = "nameOrPipelineId"

  /**
   * Resolves a pipeline id from a potentially unresolved expression.
   */
  private def resolvePipelineId(unresolved: Expression): String = {
    // Replaces runtime-replaceable expressions with their replacements, recursively
    def replace(e: Expression): Expression = e match {
      // Unwraps runtime-replaceable expressions recursively, so foldability and evaluation reflect
      // the actual computation.
      case r: RuntimeReplaceable => replace(r.replacement)
      case _ => e.mapChildren(replace)
    }

    val replacedExpression = replace(unresolved)
    // The argument must fold to a constant, because it is evaluated at analysis time without an
    // input row.
    if (!replacedExpression.foldable) {
      throw QueryCompilationErrors.argumentNotConstant(FUNCTION_NAME, ARGUMENT_NAME, 0, unresolved)
    }
    // The type is checked on the original expression rather than the replaced one; anything but a
    // string is rejected.
    val unresolvedType = unresolved.dataType
    if (unresolvedType != StringType) {
      throw QueryCompilationErrors.dataTypeMismatchCastToNamedParameter(
        FUNCTION_NAME, ARGUMENT_NAME, 0, unresolved, StringType, unresolved.dataType)
    }
    // Evaluation needs no row since the expression is foldable. A null result is reported with the
    // same type-mismatch error as a wrong type.
    val value = replacedExpression.eval()
    if (value == null) {
      throw QueryCompilationErrors.dataTypeMismatchCastToNamedParameter(
      FUNCTION_NAME, ARGUMENT_NAME, 0, unresolved, StringType, unresolved.dataType)
    }
    // Converts the evaluated string value to a Scala String for the UUID parsing that follows.
    value.toString
  }
}
