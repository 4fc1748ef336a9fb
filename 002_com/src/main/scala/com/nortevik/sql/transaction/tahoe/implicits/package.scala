package com.nortevik.sql.transaction.tahoe

import org.apache.spark.sql.{DataFrame, Dataset, Encoder, SparkSession, SQLContext, SQLImplicits}

/**
 * The encoders and conversions of `spark.implicits`, for code of the table format that has no
 * session at hand: they use the active session.
 */
package object implicits extends SQLImplicits {
  override protected def _sqlContext: SQLContext = SparkSession.active.sqlContext

  /** A local sequence as a Dataset or DataFrame of the given session. */
  implicit class LocalSeqWithSessionOps[T: Encoder](seq: Seq[T]) {
    def toDS(spark: SparkSession): Dataset[T] = spark.createDataset(seq)

    def toDF(spark: SparkSession): DataFrame = toDS(spark).toDF()
  }
}
