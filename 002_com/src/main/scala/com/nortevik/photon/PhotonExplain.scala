package com.nortevik.photon

import java.util.Locale
import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

import com.nortevik.sql.DatabricksSQLConf.PHOTON_ENABLED
import com.nortevik.sql.DatabricksSQLConf.PHOTON_EXPLAIN_SECTION_ENABLED
import org.apache.commons.text.StringSubstitutor

import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.expressions.InputFileBlockLength
import org.apache.spark.sql.catalyst.expressions.InputFileBlockStart
import org.apache.spark.sql.catalyst.expressions.InputFileName
import org.apache.spark.sql.catalyst.expressions.WindowExpression
import org.apache.spark.sql.catalyst.expressions.WindowFunction
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression
import org.apache.spark.sql.catalyst.plans.QueryPlan
import org.apache.spark.sql.catalyst.trees.TreeNodeTag
import org.apache.spark.sql.catalyst.util.StringUtils
import org.apache.spark.sql.catalyst.util.truncatedString
import org.apache.spark.sql.execution.ColumnarToRowExec
import org.apache.spark.sql.execution.CollectLimitExec
import org.apache.spark.sql.execution.CollectTailExec
import org.apache.spark.sql.execution.CommandResultExec
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.WholeStageCodegenExec
import org.apache.spark.sql.execution.adaptive.{
  AdaptiveSparkPlanHelperEdge => AdaptiveSparkPlanHelper
}
import org.apache.spark.sql.execution.command.DataWritingCommandExec
import org.apache.spark.sql.execution.command.ExecutedCommandExec
import org.apache.spark.sql.internal.SQLConf

/**
 * Photon doesn't support all the operators and expressions in Spark yet. This module explains
 * why a query, an operator or an expression is not Photon-ized.
 */
object PhotonExplain extends Logging with AdaptiveSparkPlanHelper {
  /**
   * Set on plan nodes; it holds the node's reasons.
   */
  val photonizedReasonTag = new TreeNodeTag[PhotonExplainCtx]("photonizedReason")
  /**
   * Set on individual expressions, including nested ones.
   */
  val unphotonizedExprReasonTag = new TreeNodeTag[PhotonExprExplainCtx]("unphotonizedExprReason")

  private val fullyPhotonizedMessage = "The query is fully supported by Photon."
  private val cmdsMessage = "Commands are not directly photonized. They must be run to determine " +
    "if they can be Photon-ized. If this message appears on an executed command, please check " +
    "the next Job to ascertain if the resulting plan was Photon-ized."

  /**
   * Both settings must be on; either one off disables all tagging and explanation.
   */
  def photonExplanationEnabled(): Boolean = SQLConf.get.getConf(PHOTON_ENABLED) &&
    SQLConf.get.getConf(PHOTON_EXPLAIN_SECTION_ENABLED)

  /**
   * Set the reason why the plan node cannot be replaced by a Photon operator.
   *
   * It always sets the tag using the first reason why the node is not replaceable. For example, in
   * a physical plan, an operator and its descendants cannot be replaced by Photon by multiple
   * reasons, only the reason based on the first traversal would be collected.
   */
  private def updateNotPhotonizedReason(
      plan: SparkPlan,
      explainContext: PhotonExplainCtx): Unit = {
    // With explanation disabled nothing is tagged, so getPhotonizationExplanation has nothing to
    // report.
    if (!photonExplanationEnabled) {
      return
    }
    logDebug(s"${plan.simpleString(SQLConf.get.maxToStringFields)} unphotonizable with context: " +
      s"${explainContext.toString}")
    // The first reason recorded wins; later calls for the same node are dropped, not merged.
    if (plan.getTagValue(photonizedReasonTag).isEmpty) {
      plan.setTagValue(photonizedReasonTag, explainContext)
    }
  }

  // Set the reason why the expression cannot be Photon-ized
  private def updateNotPhotonizedExprReason(
      unsupportedExprs: Seq[(Expression, PhotonExprExplainCtx)]): Unit = {
    if (!photonExplanationEnabled) {
      return
    }
    for ((expr, ctx) <- unsupportedExprs) {
      logDebug(s"${expr.simpleString(SQLConf.get.maxToStringFields)} unphotonizable: " +
        s"${ctx.toString}")
      // As for plan nodes, an expression keeps the first context it was tagged with.
      if (expr.getTagValue(unphotonizedExprReasonTag).isEmpty) {
        expr.setTagValue(unphotonizedExprReasonTag, ctx)
      }
    }
  }

  // Records the unsupported expressions on themselves and the resulting reasons on the plan node.
  def updateUnsupportedExprs(
      plan: SparkPlan,
      unsupportedExprs: Seq[(Expression, PhotonExprExplainCtx)]): Unit = {
    // Exactly one reason is produced per unsupported expression, in input order. The final
    // catch-all case guarantees every expression maps to some reason.
    val nodeReasonsAndParams = unsupportedExprs.map {
      case (w: WindowExpression, _) =>
        (ExplainReason.UNSUPPORTED_WINDOW_EXPRESSION,
          Map("windowFrame" -> w.windowSpec.frameSpecification.toString,
            "windowFn" -> w.windowFunction.toString))
      case (fn: WindowFunction, _) =>
        (ExplainReason.UNSUPPORTED_WINDOW_FUNCTION, Map("windowFn" -> fn.toString))
      case (fn: AggregateExpression, _) =>
        (ExplainReason.UNSUPPORTED_AGGREGATE_FUNCTION, Map("aggFn" -> fn.toString))
      // These entries are skipped when the node is explained, because the expression tags tagged
      // below carry the details.
      case (unsupportedExpr, _) =>
        (ExplainReason.UNSUPPORTED_EXPRESSION, Map("expression" -> unsupportedExpr.toString))
    }
    updateNotPhotonizedExprReason(unsupportedExprs)
    updateNotPhotonizedReason(plan, new PhotonExplainCtx(nodeReasonsAndParams))
  }

  // Remove the tag indicating the reason why the plan node cannot be replaced.
  def removeNotPhotonizedReason(plan: SparkPlan): Unit = {
    if (photonExplanationEnabled) {
      val reason = plan.getTagValue(photonizedReasonTag)
      if (reason.nonEmpty) {
        plan.unsetTagValue(photonizedReasonTag)
      }
      // Only the node's own expressions are checked here.
      plan.expressions.foreach {
        case e if e.getTagValue(unphotonizedExprReasonTag).nonEmpty =>
          e.unsetTagValue(unphotonizedExprReasonTag)
        case _ =>
      }
    }
  }

  private def getMessage(
      messageTemplate: String,
      messageParameters: Map[String, String]): Option[String] = {
    // Placeholders are written as <name>. Any placeholder with no entry in messageParameters makes
    // this return None, so callers fall back to a generic line instead of printing an unresolved
    // template. Parameters the template never mentions are ignored.
    val unknownParameters = "<([a-zA-Z0-9_-]+)>".r.findAllIn(messageTemplate).toSeq
      .find(p => !messageParameters.contains(p.substring(1, p.length - 1)))
    if (unknownParameters.nonEmpty) {
      // messageTemplate has unknown parameters
      logDebug(s"Message template had unknown parameters: ${unknownParameters}")
      return None
    }
    val stringifiedParams =
      messageParameters.map { case (param, value) => param.toString -> value }.toMap
    // Each <name> becomes ${name} for StringSubstitutor; the dollar signs are escaped because they
    // are special in a replaceAll replacement. For example, "Unsupported <windowFn>" with windowFn
    // -> "rank()" gives "\t\tUnsupported rank()\n".
    Some("\t\t" + (new StringSubstitutor(stringifiedParams.asJava)).replace(
      messageTemplate.replaceAll("<([a-zA-Z0-9_-]+)>", "\\$\\{$1\\}")) + "\n")
  }

  /**
   * Traverses the given expression tree and generates an explanation for each node
   * that is tagged as not Photon-ized.
   */
  def exprNonPhotonizationExplanation(expr: Expression): Option[String] = {
    val explanations = ArrayBuffer[String]()
    // A tag exists only if explanation was enabled when the expression was rejected.
    val exprExplainContextOpt = expr.getTagValue(unphotonizedExprReasonTag)
    if (exprExplainContextOpt.nonEmpty) {
      // One tab here and two tabs in getMessage indent reason lines under their expression.
      explanations += s"\t${expr.toString} is not supported:\n"
      exprExplainContextOpt.get.reasonsAndParams.foreach { case (reason, params) =>
        explanations += getMessage(ExprExplainReason.messageTemplates(reason), params).getOrElse(
          s"\t\tThe expression cannot be photonized for reason '$reason'.\n")
      }
    }
    // Pre-order: an expression's own lines come before those of its children. The result is None
    // only when no node in the subtree is tagged.
    expr.children.foreach { expr => exprNonPhotonizationExplanation(expr).map(explanations += _) }
    if (explanations.nonEmpty) Some(explanations.mkString("")) else None
  }

  // Returning None means the plan cannot be explained.
  // This method will traverse the tree, starting from the root node:
  //  - If it finds PhotonExplainCtx tags, we return those explanations.
  //  - If the root is a PhotonizedNode, ColumnarToRowExec, PhotonWriteStageExec, or a
  //    WholeStageCodegenExec over a ColumnarToRowExec, we consider it "Fully Supported".
  //  - If the root is an ExecutedCommandExec, we return the commands message.
  //  - For DataWritingCommandExec, CollectLimitExec, CommandResultExec and CollectTailExec, we
  //    continue with the wrapped plan.
  //  - Otherwise a warning is logged and None is returned.
  def getPhotonizationExplanation(
      plan: SparkPlan,
      maxFields: Int = SQLConf.get.maxToStringFields): Option[String] = {
    if (!photonExplanationEnabled) {
      return None
    }

    // Tags are read from the plan with the adaptive wrapper removed, so they are looked up on the
    // nodes beneath it.
    val planWithoutAQE = stripAQEPlan(plan, useExplainPlan = true)
    val explanations = ArrayBuffer[String]()

    // foreachUp visits children before parents, so explanations of deeper nodes come first. Each
    // tagged node adds a header, its reason lines, its expression explanations and a reference
    // line.
    foreachUp(planWithoutAQE, { plan =>
      val explainContext = plan.getTagValue(photonizedReasonTag)
      if (explainContext.nonEmpty) {
        explanations += "Photon does not fully support the query because:"
        explainContext.get.reasonsAndParams.foreach { case (reason, params) =>
          // Unsupported expressions are explained through the expression tree below, so
          // ExplainReason.UNSUPPORTED_EXPRESSION is skipped here.
          if (reason != ExplainReason.UNSUPPORTED_EXPRESSION) {
            explanations += getMessage(ExplainReason.messageTemplates(reason), params).getOrElse(
            s"\tThe query cannot be photonized for reason '$reason'.\n")
          }
        }
        // Traverse the expression tree to see if there is any unsupported Photon expressions.
        plan.expressions.foreach { expr =>
          exprNonPhotonizationExplanation(expr).map(explanations += _)
        }
        explanations += s"Reference node:\n\t${plan.simpleString(maxFields)}\n"
      }
    })
    // Each collected string counts as one field, so output with more than maxFields entries is
    // shortened by truncatedString.
    if (explanations.nonEmpty) {
      // Found some unsupported plan nodes or expressions.
      Some(truncatedString(explanations, "\n", maxFields))
    } else {
      // Only reached when no node carries a tag. The answer then depends on the root node's type
      // alone.
      planWithoutAQE match {
        case _: PhotonizedNode | _: ColumnarToRowExec | _: PhotonWriteStageExec =>
          // Fully supported by Photon
          Some(fullyPhotonizedMessage)
        // Matches only when the codegen stage directly wraps a ColumnarToRowExec.
        case WholeStageCodegenExec(_: ColumnarToRowExec) =>
          // Also fully supported by Photon
          Some(fullyPhotonizedMessage)
        case _: ExecutedCommandExec =>
          // Commands are not directly photonized.
          Some(cmdsMessage)
        // For these nodes, check the plan they wrap further.
        case n: DataWritingCommandExec =>
          // Recursion repeats the whole check, including the tag search, on the wrapped plan, with
          // the same maxFields.
          getPhotonizationExplanation(n.child, maxFields)
        case n: CollectLimitExec =>
          getPhotonizationExplanation(n.child, maxFields)
        case n: CommandResultExec =>
          // This case follows commandPhysicalPlan, not a child.
          getPhotonizationExplanation(n.commandPhysicalPlan, maxFields)
        case n: CollectTailExec =>
          getPhotonizationExplanation(n.child, maxFields)
        // The plan string is built only for the warning log; the caller still receives None.
        case other =>
          val concat = new StringUtils.PlanStringConcat()
          concat.append("\n== Physical Plan ==\n")
          QueryPlan.append(
            other,
            append = (s => concat.append(s)),
            verbose = false,
            addSuffix = false,
            maxFields = maxFields)
          concat.append("\n")
          logWarning(s"Photon does not fully support the query without explanation. " +
            s"Node: \n" + other.simpleString(SQLConf.get.maxToStringFields) +
            concat.toString())
          // The plan cannot be explained.
          None
      }
    }
  }

  // The scan schema contains rescued columns.
  def setSchemaContainsRescuedCols(node: SparkPlan, scanSimpleName: String): Unit = {
    updateNotPhotonizedReason(
      node,
      PhotonExplainCtx(
        ExplainReason.SCHEMA_CONTAINS_RESCUED_COLS,
        Map("scan" -> scanSimpleName)
      )
    )
  }

  // Operators
  def setUnimplementedOperator(operator: SparkPlan): Unit = {
    updateNotPhotonizedReason(
      operator,
      PhotonExplainCtx(
        ExplainReason.UNIMPLEMENTED_OPERATOR,
        Map("operator" -> operator.simpleString(SQLConf.get.maxToStringFields))))
  }

  // Data Source
  def setUnsupportedDataSource(
      node: SparkPlan,
      scanSimpleName: String,
      dataSourceName: String,
      hint: String = ""): Unit = {
    // hint defaults to "" so the template's <hint> always resolves.
    updateNotPhotonizedReason(
      node,
      PhotonExplainCtx(
        ExplainReason.UNSUPPORTED_DATA_SOURCE,
        Map("scan" -> scanSimpleName, "dataSource" -> dataSourceName, "hint" -> hint))
    )
  }

  // Photon Configs
  def setReasonOffHeapDisabled(node: SparkPlan): Unit = {
    updateNotPhotonizedReason(node, PhotonExplainCtx(ExplainReason.OFF_HEAP_DISABLED))
  }

  def setReasonPhotonDisabled(node: SparkPlan): Unit = {
    updateNotPhotonizedReason(node, PhotonExplainCtx(ExplainReason.PHOTON_DISABLED))
  }

  def setUnsupportedLocale(
      node: SparkPlan,
      supportedLocale: Locale,
      currLocale: Locale): Unit = {
    updateNotPhotonizedReason(
      node,
      PhotonExplainCtx(
        ExplainReason.UNSUPPORTED_LOCALE,
        Map("supportedLocale" -> supportedLocale.getLanguage,
            "currLocale" -> currLocale.getLanguage)))
  }

  def setUnsupportedTimezone(node: SparkPlan, sessionTimezone: String): Unit = {
    updateNotPhotonizedReason(
      node,
      PhotonExplainCtx(
        ExplainReason.UNSUPPORTED_TIMEZONE,
        Map("sessionTimezone" -> sessionTimezone)
      ))
  }

  // Parquet
  def setParquetPageChecksumUnsupported(node: SparkPlan): Unit = {
    updateNotPhotonizedReason(
      node,
      PhotonExplainCtx(ExplainReason.PARQUET_PAGE_CHECKSUM_UNSUPPORTED))
  }

  def setParquetContainsBucketedTables(node: SparkPlan): Unit = {
    updateNotPhotonizedReason(
      node,
      PhotonExplainCtx(ExplainReason.PARQUET_CONTAINS_BUCKETED_TABLES))
  }

  def setParquetSchemaContainsDeltaMetadataCols(node: SparkPlan): Unit = {
    updateNotPhotonizedReason(
      node,
      PhotonExplainCtx(ExplainReason.PARQUET_SCHEMA_CONTAINS_DELTA_METADATA_COLS))
  }

  def setParquetUnsupportedDeltaSource(node: SparkPlan, sourceName: String): Unit = {
    updateNotPhotonizedReason(
      node,
      PhotonExplainCtx(
        ExplainReason.PARQUET_SCAN_UNSUPPORTED_DELTA_SOURCE,
        Map("dataSource" -> sourceName)))
  }

  // namesAndDataTypes is a sequence of (columnName, dataType) pairs
  def setUnsupportedParquetScanDatatypes(
      node: SparkPlan,
      namesAndDataTypes: Seq[(String, String)]): Unit = {
    // One reason entry per column, all with the same reason. An empty sequence still tags the
    // node, which then prints a header with no reason lines.
    val ctx = namesAndDataTypes.map { case (name, dt) =>
      (ExplainReason.PARQUET_SCAN_UNSUPPORTED_DATATYPE,
        Map("name" -> name, "datatype" -> dt))
    }
    updateNotPhotonizedReason(node, new PhotonExplainCtx(ctx))
  }

  // Json
  def setJsonIgnoreCorruptFileUnsupported(node: SparkPlan): Unit = {
    val ctx = PhotonExplainCtx(ExplainReason.JSON_IGNORE_CORRUPT_FILE_UNSUPPORTED)
    updateNotPhotonizedReason(node, ctx)
  }

  def setJsonIgnoreMissingFileUnsupported(node: SparkPlan): Unit = {
    val ctx = PhotonExplainCtx(ExplainReason.JSON_IGNORE_MISSING_FILE_UNSUPPORTED)
    updateNotPhotonizedReason(node, ctx)
  }

  def setJsonCorruptColumnsUnsupported(node: SparkPlan): Unit = {
    updateNotPhotonizedReason(
      node,
      PhotonExplainCtx(ExplainReason.JSON_CORRUPT_COLUMNS_UNSUPPORTED))
  }

  def setJsonFailingOnUnknownColsUnsupported(node: SparkPlan): Unit = {
    updateNotPhotonizedReason(node,
      PhotonExplainCtx(ExplainReason.JSON_FAILING_ON_UNKNOWN_COLS_UNSUPPORTED))
  }

  def setJsonBadRecordsPathUnsupported(node: SparkPlan): Unit = {
    updateNotPhotonizedReason(
      node,
      PhotonExplainCtx(ExplainReason.JSON_BAD_RECORDS_PATH_UNSUPPORTED))
  }

  def setJsonInferringTimestampUnsupported(node: SparkPlan): Unit = {
    updateNotPhotonizedReason(
      node,
      PhotonExplainCtx(ExplainReason.JSON_INFERRING_TIMESTAMP_UNSUPPORTED))
  }

  def setJsonNonNullableSchemasUnsupported(node: SparkPlan): Unit = {
    updateNotPhotonizedReason(
      node,
      PhotonExplainCtx(ExplainReason.JSON_NON_NULLABLE_SCHEMAS_UNSUPPORTED))
  }

  def setJsonUnsuppportedEncoding(node: SparkPlan, encodingName: String): Unit = {
    updateNotPhotonizedReason(
      node,
      PhotonExplainCtx(ExplainReason.JSON_UNSUPPORTED_ENCODING, Map("encoding" -> encodingName)))
  }

  // Top K
  def setTopKOffsetUnsupported(node: SparkPlan): Unit = {
    updateNotPhotonizedReason(
      node,
      PhotonExplainCtx(ExplainReason.TOP_K_OFFSET_UNSUPPORTED))
  }

  def setIncompatibleExprAppearsWithRowToCol(node: SparkPlan, expression: Expression): Unit = {
    // The hint depends on the expression class; other expressions get an empty hint so the
    // template still resolves.
    val hint = expression match {
      case _: InputFileName | _: InputFileBlockLength =>
        "Use the file metadata column instead " +
          "(docs.example/ingestion/file-metadata-column.html)."
      case _: InputFileBlockStart =>
        "This query cannot be photonized. It is likely the file source is non-parquet or non-delta."
      case _ => ""
    }
    updateNotPhotonizedReason(
      node,
      PhotonExplainCtx(
        ExplainReason.EXPR_APPEARS_WITH_ROW_TO_COL,
        Map("expression" -> expression.prettyName, "hint" -> hint)
      )
    )
  }
}
