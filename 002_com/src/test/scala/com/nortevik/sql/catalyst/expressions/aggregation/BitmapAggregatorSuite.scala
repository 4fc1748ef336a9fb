/*
 * Checks that BitmapAggregator, used as a plain (not distinct) aggregate over a nullable Long
 * column grouped by file, returns a struct whose cardinality and bitmap fields hold each group's
 * distinct non-null indexes. The test reads the serialized bitmap back through RoaringBitmapArray
 * to compare its contents.
 */
package com.nortevik.sql.catalyst.expressions.aggregation

import scala.collection.mutable.ArrayBuffer

import com.nortevik.sql.transaction.tahoe.deletionvectors.{RoaringBitmapArray,
  RoaringBitmapArrayFormat}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{Column, DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.functions.col

/**
 * The aggregate that collects the row indexes of each file into the bitmap of a deletion vector.
 */
class BitmapAggregatorSuite {

  /**
   * Local session with two worker threads and the UI switched off.
   */
  private def session(): SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
    .setMaster("local[2]")
    .setAppName("BitmapAggregatorSuite")
    .set("spark.ui.enabled", "false"))

  @Test
  def collectsTheDistinctRowIndexesOfEachGroupIntoABitmap(): Unit = {
    val spark = session()
    import spark.implicits._
    // Boxed Longs let the column hold a null. Group b's index (1L << 32) + 5 = 4294967301 needs
    // more than 32 bits. The three partitions spread each file's rows over several tasks.
    val rows = Seq[(String, java.lang.Long)](
      ("a", 3L), ("a", 1L), ("a", 3L), ("a", null), ("b", (1L << 32) + 5), ("b", 0L))
      .toDF("file", "index")
      .repartition(3)
    val aggregate = new BitmapAggregator(col("index").expr, RoaringBitmapArrayFormat.Portable)
    val result = rows.groupBy("file")
      .agg(new Column(aggregate.toAggregateExpression(isDistinct = false)).as("set"))
      .select("file", "set.cardinality", "set.bitmap")
      .collect()
      .map(r => r.getString(0) -> (r.getLong(1), r.getAs[Array[Byte]](2)))
      .toMap

    // Returns the indexes in the order forEach gives them, which the assertions expect to be
    // ascending.
    def indexes(bytes: Array[Byte]): Seq[Long] = {
      val values = ArrayBuffer[Long]()
      RoaringBitmapArray.readFrom(bytes).forEach(values += _)
      values.toSeq
    }
    // Repeated indexes count once; nulls are skipped.
    assertEquals(2L, result("a")._1)
    assertEquals(Seq(1L, 3L), indexes(result("a")._2))
    assertEquals(2L, result("b")._1)
    assertEquals(Seq(0L, (1L << 32) + 5), indexes(result("b")._2))
  }
}
