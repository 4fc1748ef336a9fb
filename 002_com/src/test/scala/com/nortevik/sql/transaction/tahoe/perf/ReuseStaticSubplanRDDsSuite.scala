/*
 * Tests ReuseStaticSubplanRDDs, which keeps state across calls to apply. The instance is built
 * once per query from its analyzed plan and the session conf, and each apply receives a freshly
 * planned batch from nextBatch. The first apply stores; later ones may swap the shuffle over the
 * Delta scan for a ReusedStaticSubplan. withReuse toggles the feature flag around each block.
 * Reuse is expected to stop when the table gets a new version, when the plan is non-deterministic
 * or when the flag is off. A stream joined to the static table must reuse the table's shuffle from
 * its second batch on.
 */
package com.nortevik.sql.transaction.tahoe.perf

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.DatabricksSQLConf
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DataFrame, DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.streaming.{MemoryStream, StreamingQueryWrapper}
import org.apache.spark.sql.functions.{col, rand}

/**
 * The shuffles over one Delta scan that [[ReuseStaticSubplanRDDs]] reuses from an earlier batch
 * of the same plan while the table's version stays.
 */
class ReuseStaticSubplanRDDsSuite {

  private def session(): SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
    .setMaster("local[2]")
    .setAppName("ReuseStaticSubplanRDDsSuite")
    .set("spark.ui.enabled", "false"))

  private def newTable(spark: SparkSession): String = {
    val path = new File(Files.createTempDirectory("delta-reuse").toFile, "t").getPath
    // Twenty rows, ids 0 to 19, committed as version 0.
    spark.range(20).write.format("delta").save(path)
    path
  }

  /** The physical plan of another batch of the query of `df`. */
  private def nextBatch(df: DataFrame): SparkPlan =
    // Re-plans the analyzed plan through the session state, giving a new physical plan as another
    // batch would, without running it.
    df.sparkSession.sessionState.executePlan(df.queryExecution.analyzed).sparkPlan

  private def reused(plan: SparkPlan): Seq[ReusedStaticSubplan] =
    plan.collect { case r: ReusedStaticSubplan => r }

  private def withReuse[T](enabled: Boolean)(f: SparkSession => T): T = {
    val spark = session()
    // The flag is set as a string and unset afterwards even if f throws.
    spark.conf.set(DatabricksSQLConf.REUSE_STATIC_SUBPLAN_RDDS_ENABLED.key, enabled.toString)
    try f(spark) finally spark.conf.unset(DatabricksSQLConf.REUSE_STATIC_SUBPLAN_RDDS_ENABLED.key)
  }

  @Test
  def theSecondBatchReusesTheShuffleOfTheFirst(): Unit = withReuse(enabled = true) { spark =>
    val path = newTable(spark)
    // repartition(3, id) puts a shuffle directly over the Delta scan, the subplan that can be
    // reused.
    val df = spark.read.format("delta").load(path).repartition(3, col("id"))
    val rule = new ReuseStaticSubplanRDDs(df.queryExecution.analyzed, spark.sessionState.conf)

    val first = nextBatch(df)
    // On the first apply nothing is stored yet, so the plan comes back equal to its input.
    assertEquals(first, rule.apply(first))
    val second = rule.apply(nextBatch(df))
    val reuse = reused(second)
    // The second batch gets one reused node, with the same output attributes as the first batch's
    // plan.
    assertEquals(1, reuse.size)
    assertEquals(first.output, reuse.head.output)

    // A new version of the table is read anew.
    spark.range(5).write.format("delta").mode("append").save(path)
    // After the append the table is at version 1, so nothing is reused.
    assertTrue(reused(rule.apply(nextBatch(df))).isEmpty)
  }

  @Test
  def plansThatAreNotStaticAreLeftAlone(): Unit = {
    withReuse(enabled = true) { spark =>
      val df = spark.read.format("delta").load(newTable(spark))
        .withColumn("r", rand()).repartition(3, col("id"))
      val rule = new ReuseStaticSubplanRDDs(df.queryExecution.analyzed, spark.sessionState.conf)
      // The first apply would store the subplan; only the second could reuse it.
      rule.apply(nextBatch(df))
      assertTrue(reused(rule.apply(nextBatch(df))).isEmpty)
    }
    withReuse(enabled = false) { spark =>
      val df = spark.read.format("delta").load(newTable(spark)).repartition(3, col("id"))
      val rule = new ReuseStaticSubplanRDDs(df.queryExecution.analyzed, spark.sessionState.conf)
      rule.apply(nextBatch(df))
      assertTrue(reused(rule.apply(nextBatch(df))).isEmpty)
    }
  }

  @Test
  def theBatchesOfAStreamingQueryReuseTheShuffleOfItsStaticTable(): Unit = {
    withReuse(enabled = true) { spark =>
      // -1 turns off broadcast joins, so the join shuffles the static side and there is a shuffle
      // to reuse.
      spark.conf.set("spark.sql.autoBroadcastJoinThreshold", "-1")
      // MemoryStream needs an implicit SQLContext.
      implicit val context = spark.sqlContext
      import spark.implicits._
      val static = spark.read.format("delta").load(newTable(spark)).withColumnRenamed("id", "k")
      val stream = MemoryStream[Long]
      val query = stream.toDF().join(static, col("value") === col("k")).writeStream
        .format("memory").queryName("reuseStatic").start()
      try {
        // Adds values, waits for the batch to finish and returns that batch's executed plan.
        def batch(values: Long*): SparkPlan = {
          stream.addData(values)
          query.processAllAvailable()
          query.asInstanceOf[StreamingQueryWrapper].streamingQuery.lastExecution.executedPlan
        }
        assertTrue(reused(batch(1L, 2L)).isEmpty)
        // The first batch has nothing to reuse; the second reuses the static table's shuffle.
        assertEquals(1, reused(batch(3L, 30L)).size)
        // 30 matches no k in 0 to 19, so only 1, 2 and 3 join.
        assertEquals(Set(1L, 2L, 3L),
          spark.table("reuseStatic").select("k").as[Long].collect().toSet)
      } finally {
        query.stop()
        spark.conf.unset("spark.sql.autoBroadcastJoinThreshold")
      }
    }
  }
}
