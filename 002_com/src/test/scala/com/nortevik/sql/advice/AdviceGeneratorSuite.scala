package com.nortevik.sql.advice

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.DatabricksSQLConf.SparkAdvisor.{OPTIMIZE_TABLE_ADVICE_ENABLED,
  OPTIMIZE_TABLE_ADVICE_FILE_SIZE_THRESHOLD, OPTIMIZE_TABLE_ADVICE_NUMBER_SMALL_FILES_THRESHOLD,
  USE_ZORDER_ADVICE_ENABLED}
import com.nortevik.spark.advice.{Advice, OptimizeTableAdvice}
import com.nortevik.sql.DatabricksTestSession

import org.junit.jupiter.api.{AfterEach, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.SparkContextEdge._
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.execution.SQLExecution

/**
 * The advice of a query, which the runtime's sessions give once the query has run: a read of a
 * table of many small files is advised to optimize the table.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AdviceGeneratorSuite {

  private var spark: SparkSession = _
  private var table: String = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.getOrCreate()
    table = new File(Files.createTempDirectory("advice").toFile, "t").getPath
    spark.range(200).repartition(20).write.parquet(table)
  }

  @AfterEach
  def resetConf(): Unit = Seq(OPTIMIZE_TABLE_ADVICE_ENABLED, OPTIMIZE_TABLE_ADVICE_FILE_SIZE_THRESHOLD,
    OPTIMIZE_TABLE_ADVICE_NUMBER_SMALL_FILES_THRESHOLD, USE_ZORDER_ADVICE_ENABLED
  ).foreach(entry => spark.conf.unset(entry.key))

  /** The advice given to the execution that runs `df`. */
  private def adviceOf(df: DataFrame): Seq[Advice] = {
    var executionId = -1L
    val listener = new org.apache.spark.scheduler.SparkListener {
      override def onOtherEvent(event: org.apache.spark.scheduler.SparkListenerEvent): Unit =
        event match {
          case start: org.apache.spark.sql.execution.ui.SparkListenerSQLExecutionStart =>
            executionId = start.executionId
          case _ =>
        }
    }
    spark.sparkContext.addSparkListener(listener)
    try {
      df.collect()
      spark.sparkContext.listenerBus.waitUntilEmpty(10000)
    } finally {
      spark.sparkContext.removeSparkListener(listener)
    }
    spark.sparkContext.adviceStore.getAdviceForExecutionId(executionId)
  }

  private def smallFiles(): Unit = {
    spark.conf.set(OPTIMIZE_TABLE_ADVICE_ENABLED.key, "true")
    spark.conf.set(OPTIMIZE_TABLE_ADVICE_FILE_SIZE_THRESHOLD.key, "1m")
    spark.conf.set(OPTIMIZE_TABLE_ADVICE_NUMBER_SMALL_FILES_THRESHOLD.key, "10")
  }

  @Test
  def aReadOfManySmallFilesIsAdvisedToOptimizeTheTable(): Unit = {
    smallFiles()
    val advice = adviceOf(spark.read.parquet(table))
    assertEquals(1, advice.size, advice.toString)
    val Seq(OptimizeTableAdvice(tables)) = advice
    assertEquals(1, tables.size)
    assertTrue(tables.head.endsWith(table), tables.toString)
  }

  @Test
  def noAdviceWhenTheFilesAreFewerThanTheThresholdOrTheAdviceIsOff(): Unit = {
    smallFiles()
    spark.conf.set(OPTIMIZE_TABLE_ADVICE_NUMBER_SMALL_FILES_THRESHOLD.key, "20")
    assertEquals(Nil, adviceOf(spark.read.parquet(table)))
    spark.conf.set(OPTIMIZE_TABLE_ADVICE_NUMBER_SMALL_FILES_THRESHOLD.key, "10")
    spark.conf.set(OPTIMIZE_TABLE_ADVICE_ENABLED.key, "false")
    assertEquals(Nil, adviceOf(spark.read.parquet(table)))
  }

  @Test
  def aReadOfTheTableLogIsNotAdvised(): Unit = {
    smallFiles()
    val log = new File(new File(table).getParentFile, "_delta_log").getPath
    spark.range(200).repartition(20).write.parquet(log)
    assertEquals(Nil, adviceOf(spark.read.parquet(log)))
  }
}
