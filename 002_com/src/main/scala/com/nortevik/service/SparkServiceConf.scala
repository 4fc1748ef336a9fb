package com.nortevik.service

import com.nortevik.sql.DatabricksSQLConf

import org.apache.spark.SparkConf

/**
 * The server settings that clients receive when they poll the server.
 */
object SparkServiceConf {

  /** The Spark Service settings of the server, without its token. */
  def getServerConfMap(conf: SparkConf): Map[String, String] = {
    conf.getAll.toMap.filter { case (key, _) =>
      key.startsWith("spark.databricks.service.") &&
        key != DatabricksSQLConf.SPARK_SERVICE_TOKEN.key
    }
  }
}
