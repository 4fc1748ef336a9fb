package com.nortevik.photon

import scala.util.Random

import com.nortevik.sql.DatabricksSQLConf.AdaptiveExecution._
import com.nortevik.sql.DatabricksSQLConf.PHOTON_ENABLED
import com.nortevik.sql.expressions.TestSleep
import com.nortevik.sql.optimizer.DatabricksEdgeRule

import org.apache.spark.sql.execution.{ColumnarToRowExec, FilterExec, SparkPlan, UnionExec}
import org.apache.spark.sql.execution.exchange.Exchange
import org.apache.spark.util.{UtilsEdge => Utils}

/**
 * EdgeRule that adds random delays below exchanges when testing Photon.
 * It is enabled in tests with Photon on, or when forced through a config.
 */
case class PhotonStageTestDelay(isFinalStage: Boolean)
    extends DatabricksEdgeRule[SparkPlan] {
  private val maxDelayMs: Int = conf.getConf(AQE_TEST_STAGE_DELAY_MILLIS)

  override def isEnabled: Boolean = {
    // We want to explicitly enable this in tests only, therefore we return `false` if `isTesting` is `false`.
    (Utils.isTesting && conf.getConf(PHOTON_ENABLED) && PhotonStageTestDelay.isEnabled) ||
    // We also allow forcing the delay with a config
    conf.getConf(AQE_TEST_FORCE_STAGE_DELAY)
  }

  override def rewrite(plan: SparkPlan): SparkPlan = {
    // The final stage is returned unchanged and never delayed.
    if (isFinalStage) {
      return plan
    }
    // Guard against trying to rewrite the same plan node twice
    if (plan.exists(_.expressions.exists(_.isInstanceOf[TestSleep]))) {
      return plan
    }
    plan match {
      // For a union under the exchange, the delay is added right after the union,
      // which is *under* the exchange.
      case e: Exchange if e.child.isInstanceOf[UnionExec] =>
        val newUnion = addSleepToChildren(e.child)
        e.withNewChildren(Seq(newUnion))
      // A Photon shuffle map stage keeps its sink: the delay goes below the sink, over the rows of
      // the Photon plan there, as the stage compiler joins a Spark node into a Photon plan.
      case m: PhotonShuffleMapStageExec =>
        val sink = addSleepToChildren(m.child.withNewChildren(Seq(ColumnarToRowExec(
          PhotonResultStageExec(m.child.child.asInstanceOf[PhotonizedNode])))))
        m.withNewChildren(Seq(sink.withNewChildren(sink.children.map(PhotonRowToColumnarExec))))
      case e: Exchange =>
        addSleepToChildren(e)
      case _ =>
        plan
    }
  }

  private def addSleepToChildren(plan: SparkPlan): SparkPlan = {
    // One delay is drawn per call and shared by every child, so each union input waits the same
    // time.
    val delayMs = PhotonStageTestDelay.nextDelayMs(maxDelayMs)
    val newChildren = plan.children.map { c =>
      val newChild = FilterExec(TestSleep(delayMs), c)
      PhotonStageCompiler.attachIDsToPlan(newChild)
      newChild
    }
    plan.withNewChildren(newChildren)
  }
}

object PhotonStageTestDelay {
  private var rng = new Random
  private var enabled = false
  def isEnabled: Boolean = enabled

  /**
   * Random.nextInt throws IllegalArgumentException unless maxDelayMs is positive, so
   * AQE_TEST_STAGE_DELAY_MILLIS must be above zero whenever a rewrite runs. Delays fall in [0,
   * maxDelayMs).
   */
  protected def nextDelayMs(maxDelayMs: Int): Int = rng.nextInt(maxDelayMs)

  /**
   * Run the given code block with Photon test-stage delays enabled.
   * `seed` will be used for generating deterministic delays.
   */
  def withStageTestDelay(seed: Long)(code: => Unit): Unit = {
    // A fixed seed repeats the same delays only if rewrites draw from this generator in the same
    // order.
    rng = new Random(seed)
    enabled = true
    // Only the flag is reset afterwards; the seeded generator stays in place.
    try { code }
    finally  { enabled = false }
  }

  /**
   * Run the given code block with Photon test delays disabled. Forcing the delay through
   * AQE_TEST_FORCE_STAGE_DELAY still takes effect.
   */
  def withoutStageTestDelay(code: => Unit): Unit = {
    val wasEnabled = enabled
    enabled = false
    try { code }
    finally { enabled = wasEnabled }
  }
}
