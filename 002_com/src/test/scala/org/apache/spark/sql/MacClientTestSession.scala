package org.apache.spark.sql

import com.nortevik.sql.DatabricksStaticSQLConf

/**
 * A session of the running context with a shared state of its own, whose static settings turn the
 * maintenance service client (MAC) on, of the given class. It lives in Spark's package for
 * SparkSession's constructor.
 */
object MacClientTestSession {

  def newSession(spark: SparkSession, macClientClassName: String): SparkSession = {
    val options = new java.util.HashMap[String, String]()
    options.put(DatabricksStaticSQLConf.MAC_ENABLED.key, "true")
    options.put(DatabricksStaticSQLConf.UNITY_CATALOG_ENABLED.key, "true")
    options.put(DatabricksStaticSQLConf.MAC_CLIENT_CLASS_NAME.key, macClientClassName)
    new SparkSession(spark.sparkContext, options)
  }
}
