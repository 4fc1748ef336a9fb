package com.nortevik.sql.managedcatalog

import org.apache.spark.sql.AnalysisException

/**
 * An exception from the Unity Catalog service.
 */
case class UnityCatalogServiceException(
  val requestId: Option[String],
  val errorCode: String,
  val ucErrorCode: Option[String],
  val serverMessage: String)
  extends AnalysisException(
    UCServiceExceptionsHelper.getMessageWithId(requestId, errorCode, ucErrorCode, serverMessage)
  )
