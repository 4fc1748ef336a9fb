package com.nortevik.sql

import java.io.File

/**
 * Settings whose values depend on the instance the driver runs on.
 */
object InstanceSpecificConf {

  /**
   * The most disk, in bytes, that the results of a SQL gateway query may take on the driver: the
   * usable space of the driver's local temporary directory. None when that size is unknown.
   */
  def getSQLGatewayMaxResultDiskSize: Option[Long] = {
    val usableSpace = new File(System.getProperty("java.io.tmpdir")).getUsableSpace
    if (usableSpace > 0) Some(usableSpace) else None
  }
}
