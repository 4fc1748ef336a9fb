package com.nortevik.spark.util

/**
 * Local settings of a Spark Service client.
 */
object DatabricksConnectConf {

  /** The directory holding the client's configuration files: the user's home directory. */
  val CONFIG_DIR: String = System.getProperty("user.home")
}
