package org.apache.spark.sql

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.{SparkConf, SparkContext}

import com.nortevik.sql.advice.AdvisorListener

class DatabricksSparkSessionSuite {

  @Test
  def theStartsSessionsShareTheirStateAndRunWithTheRuntimesListeners(): Unit = {
    SparkContext.getActive.foreach(_.stop())
    val spark = DatabricksSparkSession.getOrCreate(
      new SparkConf().setMaster("local[1]").set("spark.ui.enabled", "false"))
    try {
      assertEquals(1, spark.sparkContext.listenerBus.findListenersByClass[AdvisorListener]().size)
      assertEquals("Hikari",
        spark.sparkContext.hadoopConfiguration.get("datanucleus.connectionPoolingType"))
      val other = spark.newSession()
      assertTrue(other.isInstanceOf[DatabricksSparkSession])
      assertSame(spark.sharedState, other.sharedState)
      assertEquals(Seq(5L, 6L, 7L, 8L, 9L),
        other.range(10).filter("id > 4").collect().map(_.longValue).toSeq)
    } finally {
      spark.stop()
    }
  }
}
