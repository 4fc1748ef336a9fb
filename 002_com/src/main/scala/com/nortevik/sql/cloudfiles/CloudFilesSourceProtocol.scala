package com.nortevik.sql.cloudfiles

import com.nortevik.sql.DatabricksSQLConf

import org.apache.spark.sql.SparkSession

/**
 * The protocol version of the cloud files source, which picks the option defaults a new stream
 * starts with.
 */
object CloudFilesSourceProtocol {

  /** The version set in the session by CLOUD_FILES_SOURCE_PROTOCOL_VERSION. */
  def getProtocolVersion(spark: SparkSession): Int =
    spark.sessionState.conf.getConf(DatabricksSQLConf.CLOUD_FILES_SOURCE_PROTOCOL_VERSION)
}
