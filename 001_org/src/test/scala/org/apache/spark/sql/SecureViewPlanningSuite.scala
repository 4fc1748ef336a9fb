/*
 * Plans secure views in a session from the start and checks how they behave. A view wrapped around
 * an analyzed plan returns that plan's rows and stays the root of the optimized plan. It runs
 * through a leaf exec node, and only its name appears in the executed tree. An outer filter is not
 * pushed into it, a logical leaf node cannot be planned, and converting the leaf exec node back
 * gives a unary node that refuses to execute. One session is shared by all tests.
 */
package org.apache.spark.sql

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.catalyst.plans.logical.{SecureViewLeafNode, SecureViewUnaryNode}
import org.apache.spark.sql.execution.{SecureViewLeafExecNode, SecureViewStrategy, SecureViewUnaryExecNode}

/**
 * Secure views in the start's sessions: planned by their strategy, executed through their leaf
 * node, and shown in EXPLAIN by name only.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SecureViewPlanningSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    SparkContext.getActive.foreach(_.stop())
    spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[2]")
      .setAppName("SecureViewPlanningSuite")
      .set("spark.ui.enabled", "false"))
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /**
   * Wraps the analyzed plan of the even ids among 0 to 5 in a unary secure-view node; the name
   * goes in the second parameter list.
   */
  private def secureView(name: String): DataFrame = {
    val child = spark.range(6).filter("id % 2 = 0").queryExecution.analyzed
    Dataset.ofRows(spark, SecureViewUnaryNode(child)(name))
  }

  @Test
  def aSecureViewRunsItsPlanAndHidesItInExplain(): Unit = {
    val view = secureView("v")
    // range(6) filtered by id % 2 = 0 keeps 0, 2 and 4.
    assertEquals(Seq(0L, 2L, 4L), view.collect().map(_.getLong(0)).toSeq)
    val qe = view.queryExecution
    // The view node is still the root after optimizing.
    assertTrue(qe.optimizedPlan.isInstanceOf[SecureViewUnaryNode])
    val leaf = qe.executedPlan.collectFirst { case l: SecureViewLeafExecNode => l }
    assertTrue(leaf.isDefined)
    // No unary exec node is left: planning produced the leaf form.
    assertTrue(qe.executedPlan.collectFirst { case u: SecureViewUnaryExecNode => u }.isEmpty)
    val explained = qe.executedPlan.treeString
    assertTrue(explained.contains("SecureView(v)"))
    // The child's Filter is absent from the tree string, which is also the failure message here.
    assertFalse(explained.contains("Filter"), explained)
  }

  @Test
  def aSecureViewOverAViewPlansItsPlanOptimized(): Unit = {
    // A temporary view over ids 0 to 5, replaced on each run.
    spark.range(6).createOrReplaceTempView("secure_view_base")
    // As the view's resolution hands it: its plan holds the alias and the view of the table.
    val child = spark.table("secure_view_base").filter("id > 3").queryExecution.analyzed
    val view = Dataset.ofRows(spark, SecureViewUnaryNode(child)("t"))
    // Of ids 0 to 5, only 4 and 5 are above 3.
    assertEquals(Seq(4L, 5L), view.collect().map(_.getLong(0)).toSeq)
  }

  @Test
  def theOptimizerDoesNotPushIntoASecureView(): Unit = {
    val filtered = secureView("w").filter("id > 0")
    // The view gives 0, 2 and 4; the outer id > 0 drops 0.
    assertEquals(Seq(2L, 4L), filtered.collect().map(_.getLong(0)).toSeq)
    // The outer filter stays above the view: the view's plan is held as a leaf while optimizing.
    val optimized = filtered.queryExecution.optimizedPlan
    assertTrue(optimized.collectFirst { case v: SecureViewUnaryNode => v }.isDefined)
    // The root is not the view, so the outer filter sits above it.
    assertFalse(optimized.isInstanceOf[SecureViewUnaryNode])
  }

  @Test
  def aLeafSecureViewCannotBePlanned(): Unit = {
    // A logical leaf node built by hand; the strategy refuses it if it reaches planning.
    val leaf = SecureViewLeafNode(spark.range(1).queryExecution.analyzed)("l")
    val e = assertThrows(classOf[IllegalStateException], () => SecureViewStrategy(leaf))
    assertTrue(e.getMessage.contains("Secure view leaf node should not exist"))
  }

  @Test
  def convertingBackGivesTheUnaryExecNode(): Unit = {
    val leaf = secureView("u").queryExecution.executedPlan
    // Applied straight to the executed plan, the rule replaces the leaf exec node with a unary one
    // that keeps the name.
    val unary = org.apache.spark.sql.execution.ConvertSecureViewLeafExecNodeToUnaryExecNode(leaf)
    val node = unary.collectFirst { case u: SecureViewUnaryExecNode => u }
    assertEquals(Some("u"), node.map(_.name))
    // The unary exec node cannot run: execute throws, with a message saying it should not.
    val e = assertThrows(classOf[Exception], () => node.get.execute())
    assertTrue(e.getMessage.contains("should not execute"))
  }
}
