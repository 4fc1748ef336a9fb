/*
 * Checks the Photon rules that shape plans in sessions with adaptive execution on by default.
 * These cover moving an IF into an aggregate's filter, turning a shuffled hash join Photon did not
 * take back into a sort merge join, and the Photon explanation text. Other tests cover the runtime
 * helpers the native engine calls: the expression metrics buffer, the input file block holder and
 * usage event logging. Several planning tests flip a session setting between building the Spark
 * plan and reading the executed plan. That way rules that run at each stage see different
 * settings.
 */
package com.nortevik.photon

import java.nio.file.Files

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

import org.apache.logging.log4j.{Level, LogManager}
import org.apache.logging.log4j.core.{LogEvent, Logger}
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Property

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.{Column, SparkSession}
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.joins.{ShuffledHashJoinExec, SortMergeJoinExec}
import org.apache.spark.sql.execution.metric.SQLMetrics
import org.apache.spark.sql.functions.{concat, lit, reverse}
import org.apache.spark.unsafe.Platform

import com.nortevik.spark.util.UsageLogging
import com.nortevik.sql.DatabricksSQLConf.{PHOTON_CONVERT_IF_IN_AGGREGATION_TO_FILTER_ENABLED,
  PHOTON_ENABLED, PHOTON_EXPLAIN_SECTION_ENABLED, PHOTON_SORT_ENABLED}

/**
 * The Photon plan rules that the sessions of the start run (the adaptive preparation and the
 * columnar rule of DatabricksSparkSession), the Photon explanation of their plans, and the
 * runtime pieces the native engine calls.
 */
class PhotonPlanRulesSuite {

  /**
   * Adaptive execution comes first in the settings list and each test's own settings follow it.
   */
  private def withSession(settings: (String, String)*)(f: SparkSession => Unit): Unit =
    PhotonTestSession.withSession("local[1]",
      Seq("spark.sql.adaptive.enabled" -> "true") ++ settings: _*)(f)

  @Test
  def anIfInAnAggregateBecomesTheAggregatesFilter(): Unit =
    withSession("spark.sql.adaptive.enabled" -> "false",
        PHOTON_CONVERT_IF_IN_AGGREGATION_TO_FILTER_ENABLED.key -> "true") { spark =>
      spark.range(20).selectExpr("id AS a", "id AS b").createOrReplaceTempView("t")
      // Collects every aggregate expression with a filter from every node's expressions in the
      // whole plan.
      def filters(plan: SparkPlan) = plan.flatMap(_.expressions.flatMap(_.collect {
        case ae: AggregateExpression if ae.filter.isDefined => ae
      }))
      val query = "SELECT sum(if(a > 10, b, null)), max(b) FROM t"
      val partial = filters(spark.sql(query).queryExecution.executedPlan)
      // Only the sum has an IF, and just one aggregate across the whole plan ends up carrying a
      // filter; max(b) keeps none.
      assertEquals(1, partial.size, partial.toString)
      // The condition a > 10 becomes the filter, with 10 as a long literal since a comes from
      // range and is a bigint.
      assertTrue(partial.head.filter.get.sql.contains("> 10L"), partial.head.toString)
      // The IF itself is gone from the aggregate function, leaving the sum of b.
      assertTrue(!partial.head.aggregateFunction.sql(false).contains("IF"), partial.head.toString)

      // Off with either flag.
      spark.conf.set(PHOTON_ENABLED.key, "false")
      // With Photon off the rewrite does not happen, even though the conversion flag is still on.
      assertTrue(filters(spark.sql(query).queryExecution.executedPlan).isEmpty)
      spark.conf.set(PHOTON_ENABLED.key, "true")
      spark.conf.set(PHOTON_CONVERT_IF_IN_AGGREGATION_TO_FILTER_ENABLED.key, "false")
      assertTrue(filters(spark.sql(query).queryExecution.executedPlan).isEmpty)
    }

  @Test
  def aShuffledHashJoinPhotonDidNotTakeBecomesASortMergeJoin(): Unit =
    withSession("spark.sql.adaptive.enabled" -> "false",
      "spark.sql.autoBroadcastJoinThreshold" -> "100") { spark =>
      // Lists each join in the plan as "shj" or "smj", in the order collect visits them.
      def joins(plan: SparkPlan): Seq[String] = plan.collect {
        case _: ShuffledHashJoinExec => "shj"
        case _: SortMergeJoinExec => "smj"
      }
      // A hash join as a replan picks one (planned while sort merge join is not preferred), then
      // the session's columnar rules with sort merge join preferred again.
      def planned(photon: Boolean): SparkPlan = {
        spark.conf.set(PHOTON_ENABLED.key, photon.toString)
        spark.conf.set("spark.sql.join.preferSortMergeJoin", "false")
        val left = spark.range(0, 20, 1, 2).selectExpr("id AS k")
        val right = spark.range(0, 1000, 1, 2).selectExpr("id AS k2")
        // Photon cannot compile a key that reverses a string, so it does not take the join.
        val qe = left.join(right, reverse(left("k").cast("string")) === right("k2").cast("string"))
          .queryExecution
        assertEquals(Seq("shj"), joins(qe.sparkPlan), qe.sparkPlan.toString)
        spark.conf.set("spark.sql.join.preferSortMergeJoin", "true")
        qe.executedPlan
      }
      val photon = planned(photon = true)
      // With Photon on, the hash join Photon did not take is turned into a sort merge join by the
      // session's columnar rules.
      assertEquals(Seq("smj"), joins(photon), photon.toString)
      val sparks = planned(photon = false)
      // With Photon off the same query keeps its shuffled hash join.
      assertEquals(Seq("shj"), joins(sparks), sparks.toString)
    }

  @Test
  def aSortMergeJoinFromAHashJoinIsExplainedAfterAnotherJoinsSortFellBack(): Unit =
    withSession("spark.sql.adaptive.enabled" -> "false",
      "spark.sql.autoBroadcastJoinThreshold" -> "100", PHOTON_SORT_ENABLED.key -> "true",
      PHOTON_EXPLAIN_SECTION_ENABLED.key -> "true") { spark =>
      // A hash join planned while sort merge join is not preferred, then the columnar rules.
      def explained(partitions: Int, condition: (Column, Column) => Column): String = {
        spark.conf.set("spark.sql.join.preferSortMergeJoin", "false")
        val left = spark.range(0, 20, 1, partitions).selectExpr("id AS k")
        val right = spark.range(0, 1000, 1, partitions).selectExpr("id AS k2")
        val qe = left.join(right, condition(left("k"), right("k2"))).queryExecution
        // Reading sparkPlan here only forces and keeps the planning while sort merge join is not
        // preferred; the value is unused.
        qe.sparkPlan
        spark.conf.set("spark.sql.join.preferSortMergeJoin", "true")
        PhotonExplain.getPhotonizationExplanation(qe.executedPlan).get
      }
      // Single partitions need no shuffle, and Photon cannot sort the left side on this key.
      explained(1, (k, k2) => reverse(k.cast("string")) === k2.cast("string"))
      // Photon sorts both sides on the keys, but cannot compile the join's condition.
      val text = explained(2, (k, k2) =>
        k === k2 && reverse(concat(k.cast("string"), k2.cast("string"))) =!= lit("x"))
      // The second query's hash join ends as a SortMergeJoin, and the explanation names it as the
      // node Photon did not take.
      assertTrue(text.contains("Reference node:\n\tSortMergeJoin"), text)
    }

  @Test
  def theExplanationNamesTheNodesPhotonDidNotTake(): Unit =
    withSession("spark.sql.adaptive.enabled" -> "false") { spark =>
      // Photon does not take the sample, so the explanation names Sample among its reasons.
      val sampled = spark.range(10).filter("id > 4").sample(0.5).queryExecution.executedPlan
      val text = PhotonExplain.getPhotonizationExplanation(sampled).get
      assertTrue(text.contains("Photon does not fully support the query because:"), text)
      assertTrue(text.contains("Sample"), text)

      val photon = spark.range(10).filter("id > 4").queryExecution.executedPlan
      // A plan Photon takes entirely gets exactly this one sentence.
      assertEquals(Some("The query is fully supported by Photon."),
        PhotonExplain.getPhotonizationExplanation(photon), photon.toString)
    }

  @Test
  def expressionMetricsWrittenByNativeReachTheirMetrics(): Unit = withSession() { spark =>
    val metrics = List(SQLMetrics.createMetric(spark.sparkContext, "a"),
      SQLMetrics.createMetric(spark.sparkContext, "b"))
    val manager = new ExprMetricsManager(metrics)
    // With no metrics there is no buffer, and its pointer is 0.
    assertEquals(0L, new ExprMetricsManager(Nil).getMetricsBufferPtr())
    manager.bind()
    val ptr = manager.getMetricsBufferPtr()
    assertEquals(2, manager.getNumMetrics())
    // The bound buffer holds a pair of 8-byte longs per metric: the id at 16 * i and the value at
    // 16 * i + 8. Metric 1 ("b") has its id at 16 and its value at 24.
    assertEquals(metrics(1).id, Platform.getLong(null, ptr + 16))
    Platform.putLong(null, ptr + 24, 9L)
    // Unbinding copies each slot's value back into its metric: a stays 0 and b becomes 9.
    manager.unbind()
    assertEquals(Seq(0L, 9L), metrics.map(_.value))
  }

  @Test
  def theNativeFileBlockIsTheOneTheTaskReads(): Unit = withSession() { spark =>
    val file = Files.createTempFile("block", ".txt")
    Files.write(file, "x\ny\n".getBytes)
    // With Photon off, Spark's text scan does the reading and sets the file block seen inside the
    // map.
    spark.conf.set(PHOTON_ENABLED.key, "false")
    val lengths = spark.read.text(file.toString).rdd
      .map(_ => NativeInputFileBlockHolderWrapper.getLength).collect()
    // The file is 4 bytes ("x\ny\n") read as one block, so each of the two lines reports length 4.
    assertEquals(Seq(4L, 4L), lengths.toSeq)
  }

  @Test
  def aUsageEventOfTheNativeEngineIsRecorded(): Unit = {
    val messages = ArrayBuffer.empty[String]
    // Appends may come from other threads, so the list is guarded and read under its lock.
    val appender = new AbstractAppender("photonUsage", null, null, true, Property.EMPTY_ARRAY) {
      override def append(event: LogEvent): Unit = messages.synchronized {
        messages += event.getMessage.getFormattedMessage
      }
    }
    appender.start()
    val logger = LogManager.getLogger(UsageLogging.LOGGER_NAME).asInstanceOf[Logger]
    logger.addAppender(appender)
    // INFO so usage events, logged on the usage logger, reach the appender.
    logger.setLevel(Level.INFO)
    try {
      NativePhotonUsageLogging.recordPhotonEvent(
        "photonSpill", Map("operator" -> "sort").asJava, "{}", false)
      val recorded = messages.synchronized(messages.toList)
      assertTrue(recorded.exists(m => m.contains("photonSpill") && m.contains("operator=sort")),
        recorded.toString)
    } finally {
      // The appender is removed even on failure so later logging does not feed this list.
      logger.removeAppender(appender)
    }
  }
}
