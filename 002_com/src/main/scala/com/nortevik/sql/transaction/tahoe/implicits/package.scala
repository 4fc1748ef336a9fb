package com.nortevik.sql.transaction.tahoe

import org.apache.spark.sql.{SparkSession, SQLContext, SQLImplicits}

/**
 * The encoders and conversions of `spark.implicits`, for code of the table format that has no
 * session at hand: they use the active session.
 */
package object implicits extends SQLImplicits {
  override protected def _sqlContext: SQLContext = SparkSession.active.sqlContext
}
