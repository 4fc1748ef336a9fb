/*
 * Checks the Photon preparation rule for adaptive plans, inside a Photon test session with
 * adaptive execution on. One test runs a grouped query through the adaptive executor and checks
 * that every node of its initial plan has ID_TAG. The other applies the rule directly. It expects
 * the same plan instance back, tagged while Photon is on, and a second plan left untagged once
 * PHOTON_ENABLED is false.
 */
package com.nortevik.photon

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.adaptive.{AdaptiveExecutionContext, AdaptiveSparkPlanExec}
import org.apache.spark.sql.execution.adaptive.AdaptiveExecutionContextEdge.ID_TAG

import com.nortevik.sql.DatabricksSQLConf.PHOTON_ENABLED

/** The Photon preparation of adaptive plans, as the sessions of the start join it. */
class AQEPhotonPreparationRulesSuite {

  private def withSession(f: SparkSession => Unit): Unit =
    PhotonTestSession.withSession("local[1]", "spark.sql.adaptive.enabled" -> "true")(f)

  @Test
  def anAdaptiveQueryIsPreparedForPhotonAndRuns(): Unit = withSession { spark =>
    val df = spark.range(10).filter("id > 4").groupBy("id").count()
    val adaptive = df.queryExecution.executedPlan.asInstanceOf[AdaptiveSparkPlanExec]
    // collect runs the query, so adaptive planning has happened before initialPlan is read.
    df.collect()
    // The preparation gave every node of the adaptive query's first plan an id.
    val plan = adaptive.initialPlan
    assertTrue(plan.collect { case p => p.getTagValue(ID_TAG) }.forall(_.isDefined),
      plan.treeString)
  }

  @Test
  def thePlanComesBackAsItWasAndIsLeftUntaggedWithoutPhoton(): Unit = withSession { spark =>
    val rule = AQEPhotonPreparationRules(AdaptiveExecutionContext(spark, null))
    val plan = spark.range(10).filter("id > 4").queryExecution.sparkPlan
    assertSame(plan, rule(plan))
    assertTrue(plan.getTagValue(ID_TAG).isDefined)

    // This is set on the session the rule was built from, and the second plan's missing tag shows
    // that the rule reads the setting when it is called.
    spark.conf.set(PHOTON_ENABLED.key, "false")
    val other = spark.range(10).filter("id > 5").queryExecution.sparkPlan
    assertSame(other, rule(other))
    assertTrue(other.getTagValue(ID_TAG).isEmpty)
  }
}
