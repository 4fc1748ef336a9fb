package com.nortevik.sql.execution.arrowcollect

import org.apache.spark.SparkThrowable

/**
 * A failure to read, write or parse a query result in the cloud store.
 *
 * @param errorClass what failed, e.g. QUERY_RESULT_WRITE_TO_CLOUD_STORE_FAILED
 * @param cause the underlying failure
 */
class CloudStoreCollectorException(errorClass: String, cause: Throwable)
  extends RuntimeException(s"[$errorClass] ${cause.getMessage}", cause) with SparkThrowable {

  override def getErrorClass: String = errorClass
}
