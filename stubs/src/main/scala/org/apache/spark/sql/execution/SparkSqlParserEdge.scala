// Stand-in for the statements that the private Spark fork's SQL parser added and stock Spark 3.4's
// parser lacks: `OPTIMIZE <table> [WHERE <partition predicate>] [ZORDER BY (<columns>)]` and
// `REORG TABLE <table> [WHERE <partition predicate>] APPLY (PURGE)`, which make the table format's
// OptimizeTableCommandEdge and ReorgTableCommand, `REFRESH MATERIALIZED VIEW <name>`, which makes
// RefreshMaterializedView (stock Spark would read it as the REFRESH of a resource), and
// `SHOW ALL CONFIGS`, which makes ShowAllConfigsCommand (without a password). A table
// is a name of the catalog, or the directory of a table as delta.`<path>` (or tahoe.`<path>`).
// Every other text goes to the parser it wraps. DatabricksSparkSession injects it through
// SparkSessionExtensions.injectParser.
package org.apache.spark.sql.execution

import java.util.Locale
import java.util.regex.Pattern

import com.nortevik.sql.transaction.tahoe.catalog.DeltaTableV2
import com.nortevik.sql.transaction.tahoe.commands.{OptimizeTableCommandEdge, ReorgTableCommand}
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.{FunctionIdentifier, TableIdentifier}
import org.apache.spark.sql.catalyst.analysis.UnresolvedAttribute
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.parser.ParserInterface
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.command.{RefreshMaterializedView, ShowAllConfigsCommand}
import org.apache.spark.sql.types.{DataType, StructType}

class SparkSqlParserEdge(session: SparkSession, delegate: ParserInterface)
  extends ParserInterface {

  import SparkSqlParserEdge._

  override def parsePlan(sqlText: String): LogicalPlan = {
    val optimize = OPTIMIZE.matcher(sqlText)
    val reorg = REORG.matcher(sqlText)
    val refreshMaterializedView = REFRESH_MATERIALIZED_VIEW.matcher(sqlText)
    if (optimize.matches()) {
      val table = parseTableIdentifier(optimize.group(1))
      val zOrderBy = Option(optimize.group(3)).toSeq
        .flatMap(_.split(","))
        .map(c => UnresolvedAttribute(parseMultipartIdentifier(c.trim)))
      val (path, tableIdentifier) = tablePath(table) match {
        case Some(p) => (Some(p), None)
        case None => (None, Some(table))
      }
      OptimizeTableCommandEdge(path, tableIdentifier, Option(optimize.group(2)).toSeq)(zOrderBy)
    } else if (reorg.matches()) {
      val table = parseTableIdentifier(reorg.group(1))
      val target = tablePath(table) match {
        case Some(p) => DeltaTableV2(session, new Path(p))
        case None =>
          val catalogTable = session.sessionState.catalog.getTableMetadata(table)
          DeltaTableV2(session, new Path(catalogTable.location), Some(catalogTable),
            Some(catalogTable.identifier.quotedString))
      }
      ReorgTableCommand(target, Option(reorg.group(2)).toSeq)
    } else if (refreshMaterializedView.matches()) {
      RefreshMaterializedView(parseTableIdentifier(refreshMaterializedView.group(1)))
    } else if (SHOW_ALL_CONFIGS.matcher(sqlText).matches()) {
      ShowAllConfigsCommand(password = None)
    } else {
      delegate.parsePlan(sqlText)
    }
  }

  override def parseExpression(sqlText: String): Expression = delegate.parseExpression(sqlText)

  override def parseTableIdentifier(sqlText: String): TableIdentifier =
    delegate.parseTableIdentifier(sqlText)

  override def parseFunctionIdentifier(sqlText: String): FunctionIdentifier =
    delegate.parseFunctionIdentifier(sqlText)

  override def parseMultipartIdentifier(sqlText: String): Seq[String] =
    delegate.parseMultipartIdentifier(sqlText)

  override def parseTableSchema(sqlText: String): StructType = delegate.parseTableSchema(sqlText)

  override def parseDataType(sqlText: String): DataType = delegate.parseDataType(sqlText)

  override def parseQuery(sqlText: String): LogicalPlan = delegate.parseQuery(sqlText)
}

object SparkSqlParserEdge {

  private val FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL

  private val OPTIMIZE = Pattern.compile(
    """\s*OPTIMIZE\s+(.+?)(?:\s+WHERE\s+(.+?))?(?:\s+ZORDER\s+BY\s*\((.+)\))?\s*;?\s*""", FLAGS)

  private val REORG = Pattern.compile(
    """\s*REORG\s+TABLE\s+(.+?)(?:\s+WHERE\s+(.+?))?\s+APPLY\s*\(\s*PURGE\s*\)\s*;?\s*""", FLAGS)

  private val REFRESH_MATERIALIZED_VIEW = Pattern.compile(
    """\s*REFRESH\s+MATERIALIZED\s+VIEW\s+(.+?)\s*;?\s*""", FLAGS)

  private val SHOW_ALL_CONFIGS = Pattern.compile("""\s*SHOW\s+ALL\s+CONFIGS\s*;?\s*""", FLAGS)

  /** The directory that `table` names as delta.`<path>` or tahoe.`<path>`, if it names one. */
  private def tablePath(table: TableIdentifier): Option[String] =
    table.database.map(_.toLowerCase(Locale.ROOT)).collect {
      case "delta" | "tahoe" if new Path(table.table).isAbsolute => table.table
    }
}
