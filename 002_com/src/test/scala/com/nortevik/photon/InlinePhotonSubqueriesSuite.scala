package com.nortevik.photon

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.{GreaterThan, Literal}
import org.apache.spark.sql.execution.{FilterExec, ScalarSubquery}

/**
 * A Photon stage runs its subtree with the scalar subqueries replaced by their values, folded and
 * compiled again (InlinePhotonSubqueries, reached through PhotonizedNode.withSubqueriesInlined,
 * which PhotonExec.executePhoton runs).
 */
class InlinePhotonSubqueriesSuite {

  private def withSession(f: SparkSession => Unit): Unit =
    PhotonTestSession.withSession("local[1]", "spark.sql.adaptive.enabled" -> "false")(f)

  @Test
  def aPhotonSubtreeRunsWithItsScalarSubqueryInlinedAndFolded(): Unit = withSession { spark =>
    // The subquery reads rows Photon does not take, so it runs on Spark.
    val df = spark.range(10).filter("id > (SELECT max(a) FROM VALUES (1), (4) AS t(a))")
    val filter = df.queryExecution.executedPlan.collectFirst { case f: PhotonFilterExec => f }.get
    assertTrue(filter.condition.find(_.isInstanceOf[ScalarSubquery]).isDefined)
    // Running the query runs the subquery.
    df.collect()

    val inlined = filter.withSubqueriesInlined.asInstanceOf[PhotonFilterExec]
    // The cast of max(a) = 4, folded once the subquery ran, and compiled for the native plan.
    inlined.condition match {
      case GreaterThan(_, Literal(4L, _)) =>
      case other => fail(s"not inlined and folded: $other")
    }
    assertEquals(1, inlined.exprs.size)
    // The new node reports into the metrics of the node the UI shows.
    assertSame(filter.metrics, inlined.metrics)
  }

  @Test
  def aPlanWithoutSubqueriesIsKeptAndOnlyPhotonNodesMayChange(): Unit = withSession { spark =>
    val stage = spark.range(10).filter("id > 4").queryExecution.executedPlan
      .collectFirst { case s: PhotonResultStageExec => s }.get
    assertSame(stage.child, InlinePhotonSubqueries(stage.child))

    val sparkFilter = spark.range(10).filter("id > 4").queryExecution.sparkPlan
      .collectFirst { case f: FilterExec => f }.get
    val e = assertThrows(classOf[IllegalArgumentException], () => {
      InlinePhotonSubqueries.transformPhotonizedNodes(sparkFilter) {
        case f: FilterExec => f.copy(condition = Literal(true))
      }
      ()
    })
    assertTrue(e.getMessage.contains("photon node is expected"))
  }
}
