package com.nortevik.spark.util

import java.util.Locale

import org.apache.spark.SparkConf

/**
 * Tells which cloud the cluster runs on, from the setting
 * `spark.databricks.clusterUsageTags.cloudProvider` ("AWS", "Azure" or "GCP"). Without it, as in
 * a plain local run, the cluster is on none of them.
 */
object CloudUtils {

  val CLOUD_PROVIDER_KEY = "spark.databricks.clusterUsageTags.cloudProvider"

  private val DOCS_ADDRESS = "https://docs.nortevik.com"

  private def cloudProvider(conf: SparkConf): String = {
    conf.get(CLOUD_PROVIDER_KEY, "").toLowerCase(Locale.ROOT)
  }

  def isAWS(conf: SparkConf): Boolean = cloudProvider(conf) == "aws"

  def isAzure(conf: SparkConf): Boolean = cloudProvider(conf) == "azure"

  def isGCP(conf: SparkConf): Boolean = cloudProvider(conf) == "gcp"

  /** The address of the documentation that error messages link to. */
  def getDatabricksDocsAddress(conf: SparkConf): String = DOCS_ADDRESS
}
