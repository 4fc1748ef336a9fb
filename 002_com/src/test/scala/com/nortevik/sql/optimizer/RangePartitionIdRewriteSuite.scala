package com.nortevik.sql.optimizer

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.expressions.{PartitionerExpr, RangePartitionId}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.Column
import org.apache.spark.sql.{DatasetEdge => Dataset}
import org.apache.spark.sql.functions.col

/**
 * The "RangePartitionId" batch of DatabricksEdge: a range partition id becomes the partition of a
 * range partitioner sampled from the values, so ids grow with the values and split them evenly.
 */
class RangePartitionIdRewriteSuite {

  @Test
  def rangePartitionIdBecomesThePartitionOfSampledRanges(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val df = spark.range(0, 1000, 1, 3).toDF("v")
      .select(col("v"), new Column(RangePartitionId(col("v").expr, 4)).as("part"))
    val plan = new RangePartitionIdRewrite(spark)(df.queryExecution.optimizedPlan)
    assertFalse(plan.exists(_.expressions.exists(_.exists(_.isInstanceOf[RangePartitionId]))))
    assertTrue(plan.exists(_.expressions.exists(_.exists(_.isInstanceOf[PartitionerExpr]))))

    val rows = Dataset.ofRows(spark, plan).collect().map(r => (r.getLong(0), r.getInt(1)))
      .sortBy(_._1)
    val parts = rows.map(_._2)
    assertEquals(parts.toSeq, parts.toSeq.sorted)
    assertEquals(Seq(0, 1, 2, 3), parts.distinct.toSeq)
    // Sampled bounds split the values about evenly.
    parts.groupBy(identity).values.foreach(p => assertTrue(p.length > 150, p.length.toString))
  }
}
