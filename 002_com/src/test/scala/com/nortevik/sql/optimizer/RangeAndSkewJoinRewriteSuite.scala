package com.nortevik.sql.optimizer

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.analyzer.{ResolveRangeJoinHints, ResolveSkewHints}
import com.nortevik.sql.expressions.{PointInRange, RangeJoinBinGenerator, RangeOverlap}

import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.{DatasetEdge => Dataset}
import org.apache.spark.sql.catalyst.plans.logical.{Generate, Join, LogicalPlan}
import org.apache.spark.sql.catalyst.rules.Rule

/**
 * The "RangeJoin" and "SkewJoin" batches of DatabricksEdge: joins whose sides carry a RANGE_JOIN
 * or SKEW hint are rewritten into binned or salted equi-joins, with the same rows as the query
 * without the hint; joins the rewrites cannot keep equal are left alone.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RangeAndSkewJoinRewriteSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def createViews(): Unit = {
    spark = DatabricksTestSession.getOrCreate()
    spark.range(0, 120).selectExpr("id AS p").createOrReplaceTempView("points")
    // Intervals of 0 to 12 long, some of them inverted (start past end), one with a null start.
    spark.range(0, 40).selectExpr("id AS rid",
      "CASE WHEN id = 3 THEN NULL ELSE CAST(id * 7 % 100 AS DOUBLE) END AS s",
      "CAST(id * 7 % 100 + id % 16 - 3 AS DOUBLE) AS e").createOrReplaceTempView("ranges")
    // Key 0 is skewed; some keys are null.
    spark.range(0, 3000).selectExpr("id AS fid",
      "CASE WHEN id % 3 = 0 THEN id % 7 WHEN id % 11 = 1 THEN NULL ELSE 0 END AS k",
      "CAST(id % 2 AS INT) AS j").createOrReplaceTempView("facts")
    spark.range(0, 8).selectExpr("id % 6 AS k", "CAST(id % 2 AS INT) AS j", "concat('d', id) AS n")
      .createOrReplaceTempView("dims")
  }

  /** The optimized plan of a query with its hints resolved, as the analyzer's rules do. */
  private def optimized(sql: String): LogicalPlan = {
    val parsed = spark.sessionState.sqlParser.parsePlan(sql)
    Dataset.ofRows(spark, ResolveSkewHints(ResolveRangeJoinHints(parsed)))
      .queryExecution.optimizedPlan
  }

  private def rows(df: DataFrame): Seq[String] = df.collect().map(_.toString).toSeq.sorted

  /** The rewritten plan of a hinted query, checked to give the rows of the query without hint. */
  private def rewrite(rule: Rule[LogicalPlan], sql: String): LogicalPlan = {
    val rewritten = rule(optimized(sql))
    val expected = rows(spark.sql(sql.replaceAll("""/\*\+.*\*/""", "")))
    assertTrue(expected.nonEmpty)
    assertEquals(expected, rows(Dataset.ofRows(spark, rewritten)))
    rewritten
  }

  private def binned(plan: LogicalPlan): Boolean =
    plan.exists(_.isInstanceOf[Generate]) && plan.collect {
      case g: Generate => g.generator
    }.forall(_.isInstanceOf[RangeJoinBinGenerator])

  private def salted(plan: LogicalPlan): Boolean = plan.exists {
    case Join(_, _, _, Some(c), _) =>
      c.references.exists(_.name.startsWith(SkewJoinRewrite.GENERATED_KEY_PREFIX))
    case _ => false
  }

  @Test
  def pointInIntervalJoinBecomesBinnedEquiJoin(): Unit = {
    val plan = rewrite(RangeJoinRewrite,
      "SELECT /*+ RANGE_JOIN(r, 10) */ p.p, r.rid FROM points p JOIN ranges r " +
        "ON r.s <= p.p AND p.p < r.e")
    assertTrue(binned(plan), plan.toString)
    assertTrue(plan.exists(_.expressions.exists(_.exists(_.isInstanceOf[PointInRange]))),
      plan.toString)
    // The point on the right, the comparisons the other way round, another condition kept.
    val other = rewrite(RangeJoinRewrite,
      "SELECT /*+ RANGE_JOIN(p, 3) */ r.rid, p.p FROM ranges r JOIN points p " +
        "ON p.p >= r.s AND r.e > p.p AND r.rid % 2 = p.p % 2")
    assertTrue(binned(other), other.toString)
  }

  @Test
  def intervalOverlapJoinBecomesBinnedEquiJoin(): Unit = {
    val plan = rewrite(RangeJoinRewrite,
      "SELECT /*+ RANGE_JOIN(a, 4) */ a.rid, b.rid FROM ranges a JOIN ranges b " +
        "ON a.s < b.e AND b.s < a.e")
    assertTrue(binned(plan), plan.toString)
    assertTrue(plan.exists(_.expressions.exists(_.exists(_.isInstanceOf[RangeOverlap]))),
      plan.toString)
  }

  @Test
  def joinsTheBinsCannotKeepEqualAreLeft(): Unit = {
    for (sql <- Seq(
      // A closed interval, an outer join, no hint.
      "SELECT /*+ RANGE_JOIN(r, 10) */ * FROM points p JOIN ranges r ON r.s <= p.p AND p.p <= r.e",
      "SELECT /*+ RANGE_JOIN(r, 10) */ * FROM points p LEFT JOIN ranges r " +
        "ON r.s <= p.p AND p.p < r.e",
      "SELECT * FROM points p JOIN ranges r ON r.s <= p.p AND p.p < r.e")) {
      val plan = rewrite(RangeJoinRewrite, sql)
      assertFalse(binned(plan), sql)
    }
  }

  @Test
  def skewedKeysAreSaltedAndTheOtherSideRepeated(): Unit = {
    val skewJoin = new SkewJoinRewrite(spark)
    for (sql <- Seq(
      "SELECT /*+ SKEW('f', 'k', (0, 1)) */ f.fid, d.n FROM facts f JOIN dims d ON f.k = d.k",
      // All keys and values skewed; the skewed side kept whole.
      "SELECT /*+ SKEW(f) */ f.fid, d.n FROM facts f LEFT JOIN dims d ON f.k = d.k AND f.j = d.j",
      "SELECT /*+ SKEW(f, k, 0) */ f.fid FROM facts f LEFT ANTI JOIN dims d ON f.k = d.k",
      "SELECT /*+ SKEW(f, (k, j), ((0, 0), (1, 1))) */ f.fid, d.n FROM facts f " +
        "JOIN dims d ON f.k = d.k AND f.j = d.j",
      // The skewed side on the right.
      "SELECT /*+ SKEW(f, k, 0) */ f.fid, d.n FROM dims d RIGHT JOIN facts f ON f.k = d.k")) {
      val plan = rewrite(skewJoin, sql)
      assertTrue(salted(plan), sql)
    }
  }

  @Test
  def joinsTheSaltCannotKeepEqualAreLeft(): Unit = {
    val skewJoin = new SkewJoinRewrite(spark)
    for (sql <- Seq(
      // The repeated side would be the one whose unmatched rows are kept.
      "SELECT /*+ SKEW(f, k, 0) */ f.fid, d.n FROM facts f RIGHT JOIN dims d ON f.k = d.k",
      "SELECT /*+ SKEW(f, k, 0) */ f.fid, d.n FROM facts f FULL JOIN dims d ON f.k = d.k",
      // A skewed column that is no join key.
      "SELECT /*+ SKEW(f, fid, 0) */ f.fid, d.n FROM facts f JOIN dims d ON f.k = d.k")) {
      val plan = rewrite(skewJoin, sql)
      assertFalse(salted(plan), sql)
    }
  }
}
