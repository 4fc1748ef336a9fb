package com.nortevik.sql.logging

import java.util.Locale

import org.apache.commons.lang3.exception.ExceptionUtils

import org.apache.spark.sql.catalyst.analysis._
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.parser.CatalystSqlParser
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.types._
import org.apache.spark.sql.types.AnsiIntervalTypeEdge.AnsiIntervalType
import org.apache.spark.unsafe.types.UTF8String

/**
 * This is a class that can be used to log redacted SQL for debugging purpose.
 * The idea is to change user input SQL as little as possible.
 *
 * It currently achieves this by redacting according to positions in the parse tree.
 *
 * To add redaction to new SQL patterns, one can do the following:
 *  1. If the existing redaction logic already redacts the new SQL pattern well enough, nothing
 *     needs to change.
 *  2. If the existing redaction doesn't redact your new SQL well enough, you can walk the parse
 *     tree of this SQL to redact more.
 *      To learn about the parse tree of this new SQL pattern, do the following:
 *       (i). Use display(spark.sql("EXPLAIN EXTENDED <new SQL>")) to obtain the parse (analysis)
 *            tree under section "== Analyzed Logical Plan ==".
 *            Pay attention to unresolved items.
 *      (ii). Identify parts of SQL to redact. Add rules to class RedactedSql to achieve the
 *            redaction by following links in the parse tree to the positions of these parts.
 *            If some part of new SQL does not have position information yet, instrument the parser
 *            to keep the position information.
 */
class RedactedSql(
    private val originalSqlText: String,
    private val originalParsedPlan: Option[LogicalPlan] = None,
    private val logLiterals: Boolean = false,
    private val unresolvedAttributes: Boolean = true,
    private val exprOnly: Boolean = false // set to true when originalParsedPlan is an expression, not a plan.
) {
  private val strippedComments: String = stripComments(originalSqlText)
  /**
   * Parser positions index directly into this buffer, so stripComments must keep the text length;
   * comment characters become blanks rather than being removed.
   */
  private val sqlBuilder: StringBuilder = new StringBuilder(strippedComments)
  private val errorBuilder: StringBuilder = new StringBuilder

  private def stripComments(sql: String): String = {
    val newChars = new StringBuilder
    // nesting depth of multi-line comments; greater than 0 while inside one
    var inComments = 0
    // quote character of the string literal or quoted identifier being read; 0 outside one
    var quote: Char = 0
    var escaped = false
    var inLineComment = false
    sql.zipWithIndex.foreach {
      case (ch, index) =>
        if (inComments == 0) {
          if (quote != 0) {
            if (escaped) escaped = false
            else if (ch == '\\' && quote != '`') escaped = true
            else if (ch == quote) quote = 0
          } else if (inLineComment) {
            if (ch == '\n') inLineComment = false
          } else if (ch == '\'' || ch == '"' || ch == '`') {
            quote = ch
          } else if (sql.startsWith("--", index)) {
            inLineComment = true
          }
        }
        // check for comment start
        if (quote == 0 && !inLineComment && index < sql.length - 1) {
          sql.substring(index, index + 2) match {
            case "/*" => inComments += 1
            case _ =>
          }
        }

        if (inComments > 0) {
          // In comment, skip the character by replacing it with a blank space.
          newChars.append(' ')
        } else {
          // This is the overwhelm common case. Not in comment
          newChars.append(ch)
        }

        // check for comment end. Do this after the *common* case.
        if (index > 0 && inComments > 0) {
          sql.substring(index - 1, index + 1) match {
            case "*/" => inComments -= 1
            case _ =>
          }
        }
    }
    // Blank out lines that are single-line comments starting with "--"
    val lines = newChars.toString
      .split('\n')
    val filtered = lines.map { line =>
      // Only whole lines starting with "--" are blanked; a "--" comment after code on the same
      // line is kept.
      if (line.trim.startsWith("--")) {
        line.map(_ => ' ')
      } else {
        line
      }
    }
    filtered.mkString("\n")
  }

  // This runs in the constructor; sql and error below are read after it, so declaring them above
  // this block would capture unredacted text.
  try {
    if (exprOnly) {
      val parseTree = CatalystSqlParser.parseExpression(strippedComments)
      visitExpr(parseTree)
    } else {
      // A supplied plan carries positions into the original text, which line up here only because
      // stripping preserves every character position.
      val parseTree = originalParsedPlan.getOrElse(CatalystSqlParser.parsePlan(strippedComments))
      visitPlan(parseTree)
    }
  } catch {
    case exception: Throwable =>
      // On any failure the partly redacted text is discarded, so sql is empty and callers fall
      // back to the stack trace in error.
      sqlBuilder.clear()
      // Only the exception type and frames are kept; messages may quote the original SQL.
      errorBuilder.append(exception.getClass.getName)
      exception.getStackTrace.foreach(frame => errorBuilder.append("\n\tat ").append(frame))
  }

  val sql: String = sqlBuilder.toString()
  val error: String = errorBuilder.toString()

  private def visitExpr(expr: Expression): Unit = {
    val loc = expr.origin
    if (loc.startIndex.isEmpty || loc.stopIndex.isEmpty) {
      // If the current expression doesn't have position information, don't redact it.
      return
    }
    // Both indices are inclusive, so the range covers the expression's last character.
    val range = loc.startIndex.get to loc.stopIndex.get
    if (!logLiterals) {
      visitLiteral(expr)
    }
    if (unresolvedAttributes) {
      expr match {
        case _: UnresolvedAttribute =>
          range.foreach(i => sqlBuilder.setCharAt(i, 'X'))
        case _ =>
      }
    }
    // Visit the plans contained in subquery expressions.
    expr match {
      // Currently this is the simplest way to get the contained plan.
      case subquery: ScalarSubquery =>
        visitPlan(subquery.plan)
      case e: Exists =>
        visitPlan(e.plan)
      case l: LateralSubquery =>
        visitPlan(l.plan)
      case i: InSubquery =>
        visitPlan(i.query.plan)
      case OuterReference(e) =>
        visitExpr(e)
      case _ =>
    }
    // Recurse to children expressions using our special logic.
    expr match {
      case ure: UnresolvedFunction
          if ure.nameParts.map(_.toLowerCase(Locale.ROOT)) == Seq("date_format") =>
        // The first argument of date_format is date/time/timestamp.
        // So don't redact the second argument which is a custom format string.
        visitExpr(ure.arguments.head)
      case ure: UnresolvedFunction
          if ure.nameParts.map(_.toLowerCase(Locale.ROOT)) == Seq("extract") =>
        // The first argument of extract is a field.
        // So don't redact the first argument which is a custom field string.
        ure.arguments.tail.foreach(visitExpr)
      case ure: UnresolvedFunction
          if ure.nameParts.map(_.toLowerCase(Locale.ROOT)) == Seq("from_utc_timestamp") =>
        // The second argument of from_utc_timestamp is a time zone.
        // So don't redact the second argument which is a common time zone value.
        visitExpr(ure.arguments.head)
      case ure: UnresolvedFunction
          if ure.nameParts.map(_.toLowerCase(Locale.ROOT)) == Seq("to_utc_timestamp") =>
        // The second argument of to_utc_timestamp is a time zone.
        // So don't redact the second argument which is a common time zone value.
        visitExpr(ure.arguments.head)
      case cns: CreateNamedStruct =>
        // The even-indexed children are field names of the struct.
        // Only visit the odd-indexed children, which are the field values.
        cns.children.zipWithIndex.foreach {
          // Children alternate name, value, so odd indices are the values; the names stay
          // readable.
          case (e, idx) if idx % 2 != 0 =>
            visitExpr(e)
          case _ =>
        }
      case _ =>
        // By default visit all children.
        expr.children.foreach(visitExpr)
    }
  }

  private def visitLiteral(expr: Expression): Unit = {
    val loc = expr.origin
    // .get relies on visitExpr having already checked that both indices are present.
    val range = loc.startIndex.get to loc.stopIndex.get
    expr match {
      // This case is tricky because the same literal may be used in multiple places
      // of the user input query. Only try to change the literal to 'X' if it is a string.
      case Literal(value, dataType) =>
        dataType match {
          case _: StringType if value.isInstanceOf[UTF8String] =>
            val str = value.toString
            // Special case: colN is a pattern used in Spark to refer to column N
            // as defined in a VALUES clause.
            if (!(str.startsWith("col") && str.drop(3).forall(Character.isDigit))) {
              range.foreach { i =>
                sqlBuilder.charAt(i) match {
                  // Quotes, backslashes and newlines are kept so the literal keeps its shape;
                  // 'abc' becomes 'XXX'.
                  case '\n' => Unit
                  case '"' => Unit
                  case '\'' => Unit
                  case '\\' => Unit
                  case _ => sqlBuilder.setCharAt(i, 'X')
                }
              }
            }
          case _: DateType | _: NumericType | _: TimestampType | _: TimestampNTZType =>
            range.foreach { i =>
              // Only digits change, so length and punctuation survive; 12.5 becomes 11.1.
              if (Character.isDigit(sqlBuilder.charAt(i))) {
                sqlBuilder.setCharAt(i, '1')
              }
            }
          case _: NullType | _: AnsiIntervalType | _: CalendarIntervalType | _: BooleanType =>
          // Do not redact NULL, date/time intervals and booleans as they don't contain sensitive information
          case _ =>
            // redact other literals such as BinaryType
            range.foreach(i => sqlBuilder.setCharAt(i, 'X'))
        }
      case _ => ()
    }
  }

  def visitPlan(plan: LogicalPlan): Unit = {
    // First visit expressions specific to a plan
    plan match {
      case sort: Sort =>
        // If Sort's ordering expression is a constant, however, do not redact it since it is
        // citical to locating a bug related to eliminating constants from the ordering list.
        sort.order.filterNot(_.child.foldable).foreach(visitExpr)
      case agg: Aggregate =>
        // For Aggregate, only group by and select expressions are specific.
        // If Aggregate's group by expressions are constants, however, do not redact them since they are
        // citical to locating a bug related to eliminating constants from the group by list.
        agg.groupingExpressions.filterNot(_.foldable).foreach(visitExpr)
        agg.aggregateExpressions.foreach(visitExpr)
      case pivot: Pivot =>
        // For Pivot, visit the group by expressions, the pivotColumn and the aggregates.
        // The pivotValues are not visited.
        pivot.groupByExprsOpt.foreach(_.foreach(visitExpr))
        visitExpr(pivot.pivotColumn)
        pivot.aggregates.foreach(visitExpr)
      case _ =>
        // For all other plans, collect their contained expressions.
        // For most operators such as filter, all expressions can be redacted.
        plan.expressions.foreach(visitExpr)
    }
    // Children are visited after the plan's own expressions; each visit only overwrites characters
    // in place, so order does not shift positions.
    plan.children.foreach(visitPlan)
    plan match {
      // The CTE relations of UnresolvedWith are not among its children, so visit them here.
      case winner: UnresolvedWith =>
        // Without this, queries inside WITH clauses would not be redacted.
        winner.cteRelations.foreach { case (_, rel) => visitPlan(rel) }
      case _ => Unit
    }
  }
}

object RedactedSql {
  def tryRedactSql(
      sqlText: String,
      parsedPlan: LogicalPlan,
      conf: org.apache.spark.sql.internal.SQLConf): Option[String] = {
    tryRedactSql(sqlText, Some(parsedPlan), conf, exprOnly = false)
  }

  def tryRedactSql(
      sqlText: String,
      conf: org.apache.spark.sql.internal.SQLConf): Option[String] = {
    tryRedactSql(sqlText, None, conf, exprOnly = false)
  }

  def tryRedactExpr(
      exprText: String,
      conf: org.apache.spark.sql.internal.SQLConf): Option[String] = {
    tryRedactSql(exprText, None, conf, exprOnly = true)
  }

  /**
   * Try redacting SQL by walking the parse tree. If parsedPlan is non empty, use this plan as the parse tree,
   * otherwise, sqlText is parsed to generate the parse tree.
   * @param sqlText SQL text
   * @param parsedPlan a sql parse tree which can be UnresolvedPlan.
   * @param conf SQLConf
   * @param exprOnly set to true when parsedPlan is an expression, not a plan.
   * @return the redacted SQL, or the error stack trace if redaction failed, truncated to the
   *         configured maximum length; None if the maximum length is not positive.
   */
  def tryRedactSql(
      sqlText: String,
      parsedPlan: Option[LogicalPlan],
      conf: org.apache.spark.sql.internal.SQLConf,
      exprOnly: Boolean): Option[String] = {
    val maxLength = conf.getConf(
      com.nortevik.sql.DatabricksSQLConf.QUERY_PROFILE_LOGGING_LOG_REDACTED_SQL_MAX_LENGTH)
    // A maximum length of zero or less turns redaction off and returns None.
    val logSql = maxLength > 0
    val logLiterals =
      conf.getConf(com.nortevik.sql.DatabricksSQLConf.QUERY_PROFILE_LOGGING_LOG_LITERALS)

    if (logSql) {
      val redactor = new RedactedSql(
        sqlText,
        parsedPlan,
        logLiterals,
        unresolvedAttributes = false,
        exprOnly = exprOnly)
      if (redactor.sql.nonEmpty) {
        // The result is cut to maxLength characters, which can split a redacted literal.
        Some(redactor.sql.take(maxLength.toInt))
      } else {
        Some(redactor.error.take(maxLength.toInt))
      }
    } else {
      None
    }
  }
}
