package com.nortevik.sql.analyzer

import com.nortevik.sql.DatabricksTestSession

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, ResolvedHint, UnresolvedHint}
import org.apache.spark.sql.catalyst.plans.logical.HintInfoEdge._
import org.apache.spark.sql.catalyst.rules.Rule

/**
 * The RANGE_JOIN and SKEW hints, as the analyzer's resolution rules of DatabricksEdge resolve
 * them: the relations named get hints that carry the bin size or the skewed columns and values;
 * hints whose parameters do not read are left to be dropped.
 */
class ResolveJoinHintsSuite {

  private def parse(sql: String): LogicalPlan =
    DatabricksTestSession.getOrCreate().sessionState.sqlParser.parsePlan(sql)

  /** The hinted relations and their hints after the rule. */
  private def hints(rule: Rule[LogicalPlan], sql: String): Seq[(String, ResolvedHint)] =
    rule(parse(sql)).collect { case h: ResolvedHint => (h.child.simpleString(10), h) }

  @Test
  def rangeJoinHintCarriesTheBinSizeToTheNamedRelation(): Unit = {
    val resolved = hints(ResolveRangeJoinHints,
      "SELECT /*+ RANGE_JOIN(r, 2.5) */ * FROM points p JOIN ranges r ON r.s <= p.p AND p.p < r.e")
    assertEquals(1, resolved.size)
    assertTrue(resolved.head._1.endsWith("SubqueryAlias r"), resolved.head._1)
    assertEquals(Some(new java.math.BigDecimal("2.5")), resolved.head._2.hints.rangeJoinBinSize)
    // A qualified table name matches its relation; with the bin size alone the hint's plan gets it.
    assertEquals(1, hints(ResolveRangeJoinHints,
      "SELECT /*+ RANGE_JOIN(db.ranges, 10) */ * FROM points JOIN db.ranges").size)
    val own = ResolveRangeJoinHints(UnresolvedHint("range_join", Seq(Literal(10)),
      parse("SELECT * FROM points")))
    assertTrue(own.isInstanceOf[ResolvedHint], own.toString)
  }

  @Test
  def rangeJoinHintWithoutPositiveBinSizeIsLeft(): Unit = {
    for (hint <- Seq("RANGE_JOIN(r, 0)", "RANGE_JOIN(r, 'ten')", "RANGE_JOIN(r, x)")) {
      val plan = ResolveRangeJoinHints(parse(s"SELECT /*+ $hint */ * FROM p JOIN r"))
      assertTrue(plan.isInstanceOf[UnresolvedHint], hint)
    }
  }

  @Test
  def skewHintCarriesColumnsAndValues(): Unit = {
    def skew(hint: String) =
      hints(ResolveSkewHints, s"SELECT /*+ $hint */ * FROM f JOIN d ON f.k = d.k")
        .map(_._2.hints.skew.get)
    // The relation alone: all join keys, every value.
    assertEquals(Seq(SkewHint(Nil, Nil)), skew("SKEW('f')"))
    // One column and a list of values, or one value.
    val values = skew("SKEW('f', 'k', (0, 1))").head
    assertEquals(Seq("k"), values.columns)
    assertEquals(Seq(Seq(0), Seq(1)), values.values.map(_.map(_.eval())))
    assertEquals(Seq(Seq(7)), skew("SKEW(f, k, 7)").head.values.map(_.map(_.eval())))
    // Several columns with one row of values, or several rows.
    val pairs = skew("SKEW('f', ('k', 'j'), ((0, 'a'), (1, 'b')))").head
    assertEquals(Seq("k", "j"), pairs.columns)
    assertEquals(Seq(Seq("0", "a"), Seq("1", "b")), pairs.values.map(_.map(_.eval().toString)))
    assertEquals(1, skew("SKEW('f', (k, j), (0, 'a'))").head.values.size)
  }

  @Test
  def skewHintWhoseParametersDoNotReadIsLeft(): Unit = {
    for (hint <- Seq("SKEW('f', ('k', 'j'), (0, 1, 2))", "SKEW('f', 'k', (0, 1), 2)",
        "SKEW(1)", "SKEW('f', 1)")) {
      val plan = ResolveSkewHints(parse(s"SELECT /*+ $hint */ * FROM f JOIN d ON f.k = d.k"))
      assertTrue(plan.isInstanceOf[UnresolvedHint], hint)
    }
  }
}
