package org.apache.spark.sql.execution.ui

import scala.io.Source

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.DatabricksSparkSession

/**
 * With the UI on, the sessions of the start serve the runtime's SQL tab in place of the stock one:
 * the list of queries, the page of one query and the tab's static resources.
 */
class EdgeSQLTabSuite {

  @Test
  def theStartServesTheRuntimesSqlTab(): Unit = {
    SparkContext.getActive.foreach(_.stop())
    val spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[1]")
      .set("spark.ui.enabled", "true")
      .set("spark.ui.port", "0")
      .set("spark.driver.bindAddress", "127.0.0.1")
      .set("spark.driver.host", "127.0.0.1"))
    try {
      val ui = spark.sparkContext.ui.get
      val sqlTabs = ui.getTabs.filter(_.prefix == "SQL")
      assertEquals(1, sqlTabs.size)
      assertTrue(sqlTabs.head.isInstanceOf[EdgeSQLTab])

      spark.range(5).selectExpr("sum(id)").collect()
      spark.sparkContext.listenerBus.waitUntilEmpty()
      val executionId = spark.sharedState.statusStore.executionsList().last.executionId

      def get(path: String): String = {
        val source = Source.fromURL(s"http://127.0.0.1:${ui.boundPort}$path")
        try source.mkString finally source.close()
      }
      val all = get("/SQL/")
      assertTrue(all.contains("SQL / DataFrame"))
      assertTrue(all.contains(s"execution/?id=$executionId"))
      assertEquals(1, "/SQL/\">".r.findAllMatchIn(all).size)
      assertTrue(get(s"/SQL/execution/?id=$executionId").contains(s"Details for Query $executionId"))
      assertTrue(get("/static/sql/spark-sql-viz.css").nonEmpty)
    } finally {
      spark.stop()
    }
  }
}
