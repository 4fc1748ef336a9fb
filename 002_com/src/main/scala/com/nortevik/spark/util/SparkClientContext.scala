package com.nortevik.spark.util

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import org.apache.spark.SPARK_VERSION

/**
 * State of the Spark Service client, the JVM that sends a program's Spark calls to a remote
 * cluster. In a plain local run the client is not enabled and Spark runs in this JVM.
 */
object SparkClientContext {

  /** Whether this JVM runs as a Spark Service client. */
  @volatile var clientEnabled: Boolean = false

  /** The local property that holds the id of the client session that runs a job. */
  val SESSION_UUID_PROP = "spark.databricks.service.sessionUUID"

  /** The environment variables that give the shard address, cluster id and API token. */
  val SHARD_ADDRESS_ENV_VARIABLE = "NORTEVIK_ADDRESS"
  val CLUSTER_ID_ENV_VARIABLE = "NORTEVIK_CLUSTER_ID"
  val API_TOKEN_ENV_VARIABLE = "NORTEVIK_API_TOKEN"

  /** The version of this client. */
  val versionNum: String = SPARK_VERSION

  /** The server versions that this client can talk to. */
  val compatibleServerVersions: Seq[String] = Seq(SPARK_VERSION)

  /** The git hash this client was built from. */
  val clientGitHash: String = DatabricksRuntimeContext.serverGitHash

  /** The API URL to send with requests, when it differs from the shard address. */
  @volatile var clientApiUrlOpt: Option[String] = None

  /**
   * Set while a plan is serialized for the server when it holds an operation that the client
   * does not support, e.g. "streaming". Per thread.
   */
  val encounteredUnsupportedOperation = new ThreadLocal[String]

  private val jarsToSync = new ConcurrentHashMap[String, Seq[File]]()

  /** The jars that the client session `sessionUUID` syncs to the server. */
  def jarsToSyncForClient(sessionUUID: String): Seq[File] = {
    Option(jarsToSync.get(sessionUUID)).getOrElse(Nil)
  }
}
