package com.nortevik.sql.transaction.tahoe

import org.apache.spark.SparkConf

/**
 * Builds links into the documentation for the errors whose messages point the user at a page.
 */
trait DocsPathEdge {

  /** The errors whose messages carry a docs link. */
  def errorsWithDocsLinks: Seq[String]

  /** The root that the page paths given to generateDocsLink are appended to. */
  protected def baseDocsPath(conf: SparkConf): String

  /** The link to a page under baseDocsPath, e.g. "auto-loader.html#troubleshooting". */
  def generateDocsLink(conf: SparkConf, relativePath: String): String =
    baseDocsPath(conf) + relativePath
}
