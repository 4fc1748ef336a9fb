package com.nortevik.sql.advice

import scala.collection.mutable

import com.nortevik.spark.advice.{Advice, RangeJoinGeneratorExplosionAdvice}
import com.nortevik.sql.DatabricksSQLConf.SparkAdvisor._
import com.nortevik.sql.expressions.RangeJoinBinGenerator

import org.apache.spark.SparkContext
import org.apache.spark.SparkContextEdge._
import org.apache.spark.scheduler._
import org.apache.spark.sql.execution.{GenerateExec, SparkPlan, SQLExecution}
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanHelper
import org.apache.spark.sql.execution.ui.{SparkListenerSQLExecutionEnd, SparkListenerSQLExecutionStart}
import org.apache.spark.sql.execution.ui.SQLListenerEdge._

/** Tracks metric updates and maintains the list of currently active advisors. */
class AdvisorListener(sc: SparkContext) extends SparkListener {

  /** Maps execution ids to advisors. Only contains advisors for running Spark SQL executions. */
  private val liveExecutionAdvisors = new mutable.HashMap[Long, SQLExecutionAdvisor]()

  /** Maps metric ids to metrics in live execution advisors. */
  private val liveMetrics = new mutable.HashMap[Long, Seq[MetricTracker]]()

  private def updateMetrics(updates: Seq[(Long, AccumulableInfo)], isTaskEnd: Boolean): Unit = {
    val executionIds = for {
      (taskId, info) <- updates
      // Updates for metrics that no live advisor tracks are dropped.
      metricTracker <- liveMetrics.getOrElse(info.id, Nil)
    } yield {
      metricTracker.processUpdate(taskId, info, isTaskEnd)
      metricTracker.executionId
    }
    // Advice is generated once per affected execution, however many updates it received in this
    // batch.
    executionIds.toSet.foreach { executionId: Long =>
      liveExecutionAdvisors.get(executionId).foreach(_.generateAdvice(sc))
    }
  }

  override def onExecutorMetricsUpdate(event: SparkListenerExecutorMetricsUpdate): Unit = {
    updateMetrics(event.accumUpdates.flatMap {
      case (taskId, _, _, updates) => updates.map(taskId -> _)
    }, isTaskEnd = false)
  }

  override def onTaskEnd(event: SparkListenerTaskEnd): Unit = {
    val taskId = event.taskInfo.taskId
    event.taskInfo.accumulables
    updateMetrics(event.taskInfo.accumulables.map(taskId -> _), isTaskEnd = true)
  }

  override def onJobStart(event: SparkListenerJobStart): Unit = {
    val executionIdOption = try {
      Option(event.properties)
        .flatMap(p => Option(p.getProperty(SQLExecution.EXECUTION_ID_KEY)).map(_.toLong))
    } catch {
      // A non-numeric execution id is treated as absent.
      case _: NumberFormatException => None
    }
    // Keep track of the job group id to use when publishing advice.
    executionIdOption.foreach { executionId =>
      // Only executions already registered by onSQLExecutionStart record a job group.
      liveExecutionAdvisors.get(executionId).foreach { advisor =>
        advisor.jobGroupId = Option(event.properties)
          .flatMap(p => Option(p.getProperty(SparkContext.SPARK_JOB_GROUP_ID)))
      }
    }
  }

  def onSQLExecutionStart(event: SparkListenerSQLExecutionStart): Unit = {
    val advisors = RangeJoinGeneratorAdvisor.create(event)
    // Executions without advisors are never registered, so their later events find nothing and do
    // nothing.
    if (advisors.nonEmpty) {
      val advisor = SQLExecutionAdvisor(event.executionId, advisors)
      liveExecutionAdvisors.update(event.executionId, advisor)
      advisor.metrics.foreach { metricTracker =>
        // Several trackers can watch the same metric id, so this appends rather than replacing.
        val currentMetricTrackers = liveMetrics.getOrElse(metricTracker.metricId, Nil)
        liveMetrics.update(metricTracker.metricId, currentMetricTrackers :+ metricTracker)
      }
    }
  }

  def onSQLExecutionEnd(event: SparkListenerSQLExecutionEnd): Unit = {
    liveExecutionAdvisors.remove(event.executionId).foreach { advisor =>
      // Make sure we don't leak any references to old metrics.
      advisor.metrics.map(_.metricId).toSet.foreach { metricId: Long =>
        val removed = liveMetrics.remove(metricId)
        assert(removed.isDefined)
        assert(removed.get.forall(_.executionId == event.executionId))
      }
    }
    // The check always returns true or throws. Because it sits inside assert, it is skipped
    // entirely when assertions are elided.
    assert(checkConsistency())
  }

  override def onOtherEvent(event: SparkListenerEvent): Unit = {
    event match {
      case e: SparkListenerSQLExecutionStart => onSQLExecutionStart(e)
      case e: SparkListenerSQLExecutionEnd => onSQLExecutionEnd(e)
      case _ => // ignore
    }
  }

  /** Exhaustively check that the data structures are consistent with each other. */
  private def checkConsistency(): Boolean = {
    for {
      metrics <- liveMetrics.values
      metricTracker <- metrics
    } {
      // Reference equality is used because two case-class trackers with equal fields would compare
      // equal with ==.
      assert(liveExecutionAdvisors.contains(metricTracker.executionId) &&
        liveExecutionAdvisors(metricTracker.executionId).metrics.exists(_.eq(metricTracker)))
    }
    for {
      advisor <- liveExecutionAdvisors.values
      metricTracker <- advisor.metrics
    } {
      assert(liveMetrics.contains(metricTracker.metricId) &&
        liveMetrics(metricTracker.metricId).exists(_.eq(metricTracker)))
    }
    true
  }
}

/** Tracks and maintains advisors for a single Spark SQL execution. */
case class SQLExecutionAdvisor(
    executionId: Long,
    advisors: Seq[Advisor]) {

  var jobGroupId: Option[String] = None

  /** All metrics tracked by the execution, with duplicates. */
  def metrics: Seq[MetricTracker] = advisors.flatMap(_.metrics)

  def generateAdvice(sc: SparkContext): Unit = {
    advisors.flatMap(_.generateAdvice()).foreach { advice =>
      // Null is passed when no job group was seen.
      sc.adviceStore.addAdvice(executionId.toString, jobGroupId.getOrElse(null), advice)
    }
  }
}

/**
 * Stores the value of a single metric in a Spark SQL query. The value is updated as the
 * tasks running the query make progress.
 */
case class MetricTracker(
    metricId: Long,
    executionId: Long,
    deleteFinishedTasksValues: Boolean) {

  var value: Long = 0

  /**
   * Last value reported by each task, so a repeated report replaces that task's earlier
   * contribution instead of adding to it.
   */
  private val taskValues = new mutable.HashMap[Long, Long]()

  def processUpdate(taskId: Long, info: AccumulableInfo, taskFinished: Boolean): Unit = {
    assert(info.id == metricId)
    info.update.foreach {
      case updateNumber: Number =>
        val update = updateNumber.longValue()
        val oldValue = taskValues.getOrElse(taskId, 0L)
        // Task updates are cumulative per task, so only the difference is added. For example, if a
        // task reports 10 and then 25, value grows by 10 and then by 15, ending at 25.
        value += update - oldValue
        // Forgetting a finished task keeps the map from growing with every task. Any later update
        // for that id counts in full again.
        if (taskFinished && deleteFinishedTasksValues) {
          taskValues.remove(taskId)
        } else {
          taskValues(taskId) = update
        }
      // Non-numeric updates are ignored.
      case _ =>
    }
  }
}

/** A strategy for generating performance advice for a Spark SQL query. */
trait Advisor {

  /** Metrics used by the strategy. */
  val metrics: Seq[MetricTracker]

  /** Generates new pieces of advice based on the metrics. */
  def generateAdvice(): Seq[Advice]
}

/**
 * Advises when RangeJoinBinGenerator produces significantly more output rows than it
 * takes in. The advice is sent only once, as soon as we see the threshold broken.
 */
case class RangeJoinGeneratorAdvisor(
    inputMetric: MetricTracker,
    outputMetric: MetricTracker,
    rowsThreshold: Long,
    explosionThreshold: Double) extends Advisor {
  // Only check once the output exceeds `rowsThreshold` rows, and then every time it increases
  // 2x more.
  private var nextCheckAt = rowsThreshold
  // The explosion threshold above which we send the advice.
  private val threshold = explosionThreshold

  override val metrics = Seq(inputMetric, outputMetric)

  override def generateAdvice(): Seq[Advice] = {
    // The check runs only past the threshold, and needs a positive input so the division below is
    // defined.
    if (outputMetric.value > nextCheckAt && inputMetric.value > 0) {
      if (outputMetric.value / inputMetric.value.toDouble > threshold) {
        // Never check again, the advice was already given.
        nextCheckAt = Long.MaxValue
        val advice = new RangeJoinGeneratorExplosionAdvice(
          inputRows = inputMetric.value,
          outputRows = outputMetric.value)
        return Seq(advice)
      } else {
        // Checks are spaced out as output grows. With rowsThreshold 1000, checks happen once
        // output passes 1000, then 2000, then 4000.
        nextCheckAt *= 2
      }
    }
    Nil
  }
}

/**
 * Creates [[RangeJoinGeneratorAdvisor]]s for Spark SQL queries that include a
 * [[RangeJoinBinGenerator]].
 */
object RangeJoinGeneratorAdvisor extends AdaptiveSparkPlanHelper {

  def create(event: SparkListenerSQLExecutionStart): Seq[Advisor] = {
    if (event.qe == null) return Nil // the execution ended before this listener saw its start
    val conf = event.qe.sparkSession.sessionState.conf
    // When disabled, no advisors exist and the execution is not tracked.
    if (!conf.getConf(RANGE_JOIN_GENERATOR_EXPLOSION_ADVICE_ENABLED)) return Nil

    flatMap(event.qe.executedPlan) {
      case e: GenerateExec if e.generator.isInstanceOf[RangeJoinBinGenerator] =>
        val generateOutputMetricId = numOutputRowsMetricId(e)
        // The generator's input is its child's output row count.
        val generateInputMetricId = numOutputRowsMetricId(e.child)
        if (generateInputMetricId.isDefined && generateOutputMetricId.isDefined) {
          val conf = event.qe.sparkSession.sessionState.conf
          Some(RangeJoinGeneratorAdvisor(
            inputMetric = MetricTracker(
              generateInputMetricId.get,
              event.executionId,
              deleteFinishedTasksValues = true),
            outputMetric = MetricTracker(
              generateOutputMetricId.get,
              event.executionId,
              deleteFinishedTasksValues = true),
            rowsThreshold = conf.getConf(RANGE_JOIN_GENERATOR_EXPLOSION_ADVICE_NUM_OUTPUT_ROWS),
            explosionThreshold = conf.getConf(RANGE_JOIN_GENERATOR_EXPLOSION_ADVICE_THRESHOLD)))
        } else {
          None
        }
      case _ => None
    }
  }

  private def numOutputRowsMetricId(node: SparkPlan): Option[Long] = {
    node.metrics.get("numOutputRows") match {
      case Some(found) => Some(found.id)
      case None =>
        node.children match {
          // The search descends only through single-child nodes and gives up at leaves or
          // branching nodes.
          case Seq(child) => numOutputRowsMetricId(child)
          case _ => None
        }
    }
  }
}
