/*
 * Runs AlterTableReplaceColumnsCommand and CreateViewCommandWithResult in a session from
 * startWithWarehouse. Each command is passed to Dataset.ofRows, which executes commands when the
 * Dataset is created, so the effect is visible on the next line. The session is shared by all
 * tests, and each test uses its own table or view name.
 */
package org.apache.spark.sql.execution.command

import com.nortevik.sql.DatabricksTestSession

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{AnalysisException, Dataset, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.LocalTempView
import org.apache.spark.sql.types.{IntegerType, StringType, StructField}

/**
 * ALTER TABLE REPLACE COLUMNS and the gateway's CREATE VIEW command in a session of the runtime.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ReplaceColumnsAndViewWithResultSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse(
      "local[1]", "ReplaceColumnsAndViewWithResultSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  @Test
  def replaceColumnsKeepsThePartitionColumns(): Unit = {
    spark.sql("CREATE TABLE replaced (a INT, b STRING, p INT) USING parquet PARTITIONED BY (p)")
    // a and b are replaced by c and d. The partition column p is kept and stays last, giving c, d,
    // p.
    Dataset.ofRows(spark, AlterTableReplaceColumnsCommand(TableIdentifier("replaced"),
      Seq(StructField("c", StringType), StructField("d", IntegerType))))
    assertEquals(Seq("c", "d", "p"), spark.table("replaced").columns.toSeq)
  }

  @Test
  def createViewWithResultCreatesALocalTempView(): Unit = {
    val plan = spark.range(3).queryExecution.logical
    // A local temporary view over range(3), not a catalog table.
    Dataset.ofRows(spark, CreateViewCommandWithResult(TableIdentifier("with_result"), Nil, None,
      Map.empty, None, plan, allowExisting = false, replace = false, viewType = LocalTempView))
    assertEquals(3L, spark.table("with_result").count())
    assertTrue(spark.sessionState.catalog.isTempView(TableIdentifier("with_result")))
  }

  @Test
  def anExistingViewIsReplacedOnlyWhenAsked(): Unit = {
    def create(rows: Int, replace: Boolean): Unit = Dataset.ofRows(spark,
      CreateViewCommandWithResult(TableIdentifier("with_result_twice"), Nil, None, Map.empty,
        None, spark.range(rows).queryExecution.logical, allowExisting = false, replace = replace,
        viewType = LocalTempView))
    create(1, replace = false)
    // With replace and allowExisting both false, creating over an existing view fails.
    assertThrows(classOf[AnalysisException], () => create(2, replace = false))
    create(2, replace = true)
    // Two rows show the second plan replaced the first.
    assertEquals(2L, spark.table("with_result_twice").count())
  }
}
