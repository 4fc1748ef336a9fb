package com.nortevik.photon

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.{Dataset, SparkSession}
import org.apache.spark.sql.catalyst.util.CaseInsensitiveMap
import org.apache.spark.sql.execution.{SampleExec, SparkPlan}
import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormat

/**
 * The Photon write stage taking in the plan it writes, as the session's columnar rules run it once
 * the transitions are in.
 */
class ExtendPhotonWriteStageSuite {

  private def withSession(f: SparkSession => Unit): Unit =
    PhotonTestSession.withSession("local[1]", "spark.sql.adaptive.enabled" -> "false")(f)

  /** The Photon write stage of the Parquet writer over `df`'s plan, through the session's rules. */
  private def extendedWriteStage(spark: SparkSession, df: Dataset[_]): SparkPlan = {
    val plan = df.queryExecution.executedPlan
    val writer = PhotonParquetWriterExec.tryCreate(plan, new ParquetFileFormat, Nil, plan.output,
      CaseInsensitiveMap(Map.empty[String, String]), plan)
    assertTrue(writer.isDefined, plan.toString)
    spark.sessionState.columnarRules.foldLeft[SparkPlan](PhotonWriteStageExec(writer.get)) {
      (p, rule) => rule.postColumnarTransitions(p)
    }
  }

  @Test
  def aWriteStageRunsThePhotonPlanItWritesInItsOwnStage(): Unit = withSession { spark =>
    extendedWriteStage(spark, spark.range(3).filter("id > 1")) match {
      case PhotonWriteStageExec(w) =>
        // The transitions and the result stage below the writer are gone.
        assertTrue(w.child.isInstanceOf[PhotonFilterExec], w.toString)
        assertTrue(w.child.children.head.isInstanceOf[PhotonRangeExec], w.toString)
      case other => fail(s"expected a Photon write stage: $other")
    }
  }

  @Test
  def theRowsOfASparkPlanComeInThroughAPhotonRowToColumnarNode(): Unit = withSession { spark =>
    extendedWriteStage(spark, spark.range(3).sample(0.5)) match {
      case PhotonWriteStageExec(w) =>
        assertTrue(w.child.isInstanceOf[PhotonRowToColumnarExec], w.toString)
        assertTrue(w.child.find(_.isInstanceOf[SampleExec]).isDefined, w.toString)
      case other => fail(s"expected a Photon write stage: $other")
    }
  }
}
