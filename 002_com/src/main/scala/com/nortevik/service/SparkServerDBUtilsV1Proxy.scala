package com.nortevik.service

/**
 * The dbutils that the server runs for client requests: those of the notebook runtime, loaded by
 * `DBUtils` when it is present.
 */
class SparkServerDBUtilsV1Proxy {
  def library: LibraryUtils = DBUtils.replDBUtils.library
}
