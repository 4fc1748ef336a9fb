/*
 * Starts a session whose UI listens on the loopback address and adds one advice entry for
 * execution "0". It then fetches the advice page over HTTP for that id and for "1", which has no
 * advice.
 */
package com.nortevik.sql.execution.ui

import scala.io.Source

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkContextEdge._

import com.nortevik.spark.advice.RangeJoinGeneratorExplosionAdvice
import com.nortevik.sql.DatabricksTestSession

/**
 * The advice page that the start serves on the UI lists the advice of one SQL execution, and
 * renders nothing when it has none.
 */
class AdvicePageSuite {

  @Test
  def rendersTheAdviceOfTheExecution(): Unit = {
    // Port 0 lets the UI take any free port, and uiWebUrl then reports the port it got.
    val spark = DatabricksTestSession.startWithWarehouse("local[1]", "AdvicePageSuite",
      "spark.ui.enabled" -> "true", "spark.ui.port" -> "0",
      "spark.driver.bindAddress" -> "127.0.0.1", "spark.driver.host" -> "127.0.0.1")
    try {
      val sc = spark.sparkContext
      sc.adviceStore.addAdvice("0", null, RangeJoinGeneratorExplosionAdvice(10L, 5000L))
      def page(id: String): String = {
        val source = Source.fromURL(s"${sc.uiWebUrl.get}/advice/?id=$id")
        try source.mkString finally source.close()
      }

      val html = page("0")
      assertTrue(html.contains("<li>"))
      assertTrue(html.contains("<span class=\"indicator\">1</span>"))
      // The 5000 passed to the advice shows up on the page as a row count.
      assertTrue(html.contains("5000 rows"))

      assertFalse(page("1").contains("<li>"))
    } finally {
      spark.stop()
    }
  }
}
