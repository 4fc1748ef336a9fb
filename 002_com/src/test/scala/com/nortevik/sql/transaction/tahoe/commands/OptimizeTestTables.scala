package com.nortevik.sql.transaction.tahoe.commands

import java.nio.file.Files

import org.apache.spark.sql.{SaveMode, SparkSession}

/** The tables that the OPTIMIZE suites compact. */
object OptimizeTestTables {

  /** A table of `numFiles` appends of 10 ids each, one file per append. */
  def newTable(spark: SparkSession, prefix: String, numFiles: Int): String = {
    val dir = Files.createTempDirectory(prefix).toFile.getPath
    import spark.implicits._
    (0 until numFiles).foreach { i =>
      (i * 10L until i * 10L + 10).toDF("id").coalesce(1)
        .write.format("delta").mode(SaveMode.Append).save(dir)
    }
    dir
  }

  /** The ids of the table at `dir`, in order. */
  def ids(spark: SparkSession, dir: String): Seq[Long] =
    spark.read.format("delta").load(dir).collect().map(_.getLong(0)).toSeq.sorted
}
