package com.nortevik.credentials

import org.apache.spark.TaskContext
import org.apache.spark.sql.SparkSession

/**
 * Reads the control-plane API URL and token that the caller's local properties carry: the task's
 * properties on an executor, the active session's SparkContext properties on the driver.
 */
object CredentialHelper {
  val API_URL_PROPERTY = "spark.databricks.api.url"
  val API_TOKEN_PROPERTY = "spark.databricks.token"

  /** The API URL, or None when no local property holds a non-empty one. */
  def getApiUrl: Option[String] = getLocalProperty(API_URL_PROPERTY)

  /** The API token, or None when no local property holds a non-empty one. */
  def getApiToken: Option[String] = getLocalProperty(API_TOKEN_PROPERTY)

  private def getLocalProperty(key: String): Option[String] = {
    val value = Option(TaskContext.get) match {
      case Some(taskContext) => taskContext.getLocalProperty(key)
      case None => SparkSession.getActiveSession.map(_.sparkContext.getLocalProperty(key)).orNull
    }
    Option(value).filter(_.nonEmpty)
  }
}
