/*
 * Tests two rewrites of JSON path extraction. ExtractSemiStructuredFields turns a `column:path`
 * extraction into get_json_object with a `$`-rooted path, but only once the column is resolved.
 * OptimizeMultiSemiStructuredExtract merges several extractions of one column into a single
 * multi-path expression. Each check compares the rewritten plan's rows, as sorted strings, with
 * plain get_json_object over the same documents.
 */
package com.nortevik.sql.expressions

import com.nortevik.sql.DatabricksTestSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.{Column, DataFrame, DatasetEdge, Row}
import org.apache.spark.sql.catalyst.analysis.UnresolvedAttribute
import org.apache.spark.sql.catalyst.expressions.{
  Alias, Literal, SemiStructuredExtract, SemiStructuredExtractGetJsonObject,
  SemiStructuredExtractMultiGetJsonObject}
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, Project}
import org.apache.spark.sql.functions.col

/**
 * The semi-structured extraction: `column:path` resolves to `get_json_object` of the column, and
 * several paths extracted from one column are merged into one parse with the same results.
 */
class SemiStructuredExtractSuite {

  /**
   * The documents include duplicate keys, a number beyond the Long range, single-quoted strings
   * and a top-level array. They also include truncated and non-JSON text, an empty string and a
   * null row, so results must agree on malformed input too.
   */
  private val docs = Seq(
    """{"a":{"b":[10,{"c":"x"}]},"n":1.50,"e":1e3,"s":"q\"t","z":null,"x y":"sp"}""",
    """{"a":{"b":[]},"a":{"b":[7,{"c":{"d":[1, 2.0]}}]},"n":12345678901234567890,"s":'u'}""",
    """{"a":null,"a":{"b":[1]},"n":-0.0,"z":{"y":[true,false,null]},"s":["l",{"m":1}]}""",
    """[{"a":1},2]""",
    """{"a":{"b":[1,""",
    "not json",
    "",
    null)

  /**
   * Aliases the columns p0, p1, ... by position, so a path given twice still gets two distinct
   * output names.
   */
  private def extractions(paths: Seq[String]): Seq[Column] = paths.zipWithIndex.map {
    case (path, i) =>
      new Column(SemiStructuredExtractGetJsonObject(col("raw").expr, Literal(path))).as(s"p$i")
  }

  /**
   * Sorting makes the comparison independent of row order, which repartition can change.
   */
  private def rows(df: DataFrame): Seq[String] = df.collect().map(_.toString).sorted.toSeq

  @Test
  def extractionResolvesToGetJsonObject(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    import spark.implicits._
    val table = docs.toDF("raw")
    val plan = Project(Seq(
      Alias(SemiStructuredExtract(UnresolvedAttribute("raw"), "a.b[1].c"), "v")(),
      Alias(SemiStructuredExtract(UnresolvedAttribute("raw"), "['x y']"), "w")()),
      table.queryExecution.analyzed)

    // Left as it is while its column is not resolved.
    assertEquals(plan, ExtractSemiStructuredFields(plan))

    // The rule only acts after analysis has resolved `raw`.
    val resolved = ExtractSemiStructuredFields(spark.sessionState.analyzer.execute(plan))
    assertTrue(resolved.resolved)
    val paths = resolved.expressions.flatMap(_.collect {
      case SemiStructuredExtractGetJsonObject(_, Literal(path, _)) => path.toString
    })
    // a.b[1].c gains a `$.` prefix and ['x y'] a bare `$`.
    assertEquals(Seq("$.a.b[1].c", "$['x y']"), paths)
    assertEquals(
      rows(table.selectExpr("get_json_object(raw, '$.a.b[1].c')",
        "get_json_object(raw, '$[\\'x y\\']')")),
      rows(DatasetEdge.ofRows(spark, resolved)))
  }

  @Test
  def severalPathsOfOneColumnAreParsedOnce(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    import spark.implicits._
    // There are fifteen paths, with $.a.b[1] given twice, so the merged expression must hold the
    // fourteen distinct ones in first-seen order.
    val paths = Seq("$.a.b[1]", "$.a.b[1].c", "$.a.b", "$.a.b[0]", "$.n", "$.e", "$.s", "$.z",
      "$['x y']", "$[0].a", "$[1]", "$.s[1].m", "$.a.b[1].c.d[1]", "$", "$.a.b[1]")
    // Both columns hold the same documents, so the merge has to keep extractions of raw apart from
    // those of other by column, not by content.
    val table = docs.map(d => (d, d)).toDF("raw", "other").repartition(2)
    val df = table.select(extractions(paths) ++ Seq(
      new Column(SemiStructuredExtractGetJsonObject(col("raw").expr, Literal("$.a.b[*]"))),
      new Column(SemiStructuredExtractGetJsonObject(col("other").expr, Literal("$.n")))): _*)
    val optimized = df.queryExecution.optimizedPlan
    val rewritten = OptimizeMultiSemiStructuredExtract(optimized)

    val merged = rewritten.collect { case p: Project => p.projectList }.flatten
      .flatMap(_.collect { case m: SemiStructuredExtractMultiGetJsonObject => m })
    assertEquals(1, merged.size)
    assertEquals(paths.distinct, merged.head.paths)
    // The wildcard path and the only path of the other column are left as they are.
    val single = rewritten.collect { case p: Project => p.projectList }.flatten
      .flatMap(_.collect { case e: SemiStructuredExtractGetJsonObject => e.path.toString })
    assertEquals(Seq("$.a.b[*]", "$.n"), single)
    // A second pass changes nothing, so the rule can run repeatedly without stacking merges.
    assertEquals(rewritten, OptimizeMultiSemiStructuredExtract(rewritten))

    val expected = rows(df)
    assertEquals(expected, rows(DatasetEdge.ofRows(spark, rewritten)))
    // Single quotes in paths are escaped for the SQL string literal.
    assertEquals(
      rows(table.selectExpr(paths.map(p => s"get_json_object(raw, '${p.replace("'", "\\'")}')") ++
        Seq("get_json_object(raw, '$.a.b[*]')", "get_json_object(other, '$.n')"): _*)),
      expected)
  }

  @Test
  def oneExtractionPerColumnIsLeftAsItIs(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    import spark.implicits._
    val df = docs.toDF("raw").repartition(2)
      .select(extractions(Seq("$.n", "$.n", "$.a.b[*]", "$..a")): _*)
    val optimized: LogicalPlan = df.queryExecution.optimizedPlan
    assertEquals(optimized, OptimizeMultiSemiStructuredExtract(optimized))
  }
}
