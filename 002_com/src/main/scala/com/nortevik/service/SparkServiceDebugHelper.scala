/*
 * Turns failed Spark service connections into readable help messages that tell the user which
 * setting to check. responseDebugString sorts a failed RPC response by HTTP status and body text
 * into one of several messages. The validate and get methods make a probe request through
 * DBAPIClient and rethrow chosen failures as SparkServiceConnectionException carrying those
 * messages. The help texts are built once, when the object is initialised, from configuration keys
 * and environment variable names. _debugString summarises the client settings and shows the token
 * only as a SHA-256 hash.
 */
package com.nortevik.service

import com.nortevik.spark.util.SparkClientContext
import com.nortevik.sql.DatabricksSQLConf
import com.fasterxml.jackson.core.JsonParseException
import com.google.common.base.Charsets
import com.google.common.hash.Hashing
import org.apache.http.client.HttpResponseException
import org.apache.http.client.utils.URIBuilder
import org.apache.spark.SparkExceptionEdge.SparkIllegalArgumentException
import org.apache.spark.internal.Logging
import org.apache.spark.sql.RuntimeConfig
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps

import scala.util.control.NonFatal

object SparkServiceDebugHelper extends Logging {

  /**
   * Given an error in the Spark RPC Client, construct a helpful error message to help customers
   * debug the issue. This function takes in the response of the failed request, and maps the
   * error to helpful tips to help the customer resolve the issue.
   */
  def responseDebugString(
      client: SparkServiceRPCClient, status: Int, respText: String): String = {
    // The branches are tried in order, so the first match wins. An empty address is reported
    // before the response is looked at. The combined port-or-token case must come before the
    // token-only case: a 403 whose body contains "unsupported_browser.htm" gives
    // portOrTokenDebugString, while a 403 without that marker gives tokenDebugString.
    if (client.addr.isEmpty) {
      addressDebugString(client.addr)
    } else if (isInvalidPortError(respText) && isInvalidTokenError(status)) {
      portOrTokenDebugString(client.port)
    } else if (isInvalidTokenError(status)) {
      tokenDebugString
    } else if (isInvalidClusterError(respText)) {
      clusterIdDebugString(client.clusterId)
    } else if (isServiceDisabledError(status)) {
      serviceOffDebugString(client.addr, client.clusterId)
    } else {
      // This is the fallback when no pattern matches. It shows the client settings, with the token
      // hashed, followed by the raw response body.
      s"""Request failed with HTTP $status
           |Client information:
           |${clientDebugString(client)}
           |Response:
           |$respText""".stripMargin
    }
  }

  /**
   * Either of these marker texts in the body is taken as a sign that the request reached the wrong
   * port.
   */
  private def isInvalidPortError(responseText: String): Boolean = {
    responseText.contains("unsupported_browser.htm") ||
      responseText.contains("PERMISSION_DENIED: Traffic on this port is not permitted")
  }

  private def isInvalidTokenError(statusCode: Int): Boolean = {
    // Both 401 and 403 are treated as an authentication problem with the token.
    statusCode == 401 || statusCode == 403
  }

  private def isInvalidClusterError(responseText: String): Boolean = {
    responseText.contains("RESOURCE_DOES_NOT_EXIST: No cluster found matching:")
  }

  private def isServiceDisabledError(statusCode: Int): Boolean = {
    // Only status 502 is read as the Spark service being turned off on the cluster.
    statusCode == 502
  }

  /**
   * Try to ping the `/login.html` endpoint to check that the Spark Service is reachable.
   */
  def validateSparkServiceAddress(addr: String, client: DBAPIClient): Unit = {
    try {
      // The response itself is ignored, and only whether the call throws matters. Any non-fatal
      // failure becomes the address message, whatever its real cause, and the original error is
      // kept as the cause.
      client.get(addr + "/login.html", "", 0L)
    } catch {
      case NonFatal(e) => throw new SparkServiceConnectionException(addressDebugString(addr), e)
    }
  }

  /**
   * Try to hit the clusters/list endpoint to validate the token
   */
  def validateSparkServiceToken(
      addr: String,
      token: String,
      orgId: Long,
      client: DBAPIClient): Unit = {
    try {
      val url = new URIBuilder(addr).setPath("/api/2.0/clusters/list").build().toString
      client.jsonGet(url, token, orgId)
    } catch {
      // Only 401 and 403 responses are translated here, and other HTTP errors propagate unchanged.
      // A JSON parse failure also maps to the token message, but it is thrown without the parse
      // error attached.
      case ex: HttpResponseException if isInvalidTokenError(ex.getStatusCode) =>
        throw new SparkServiceConnectionException(tokenDebugString, ex)
      case ex: JsonParseException =>
        throw new SparkServiceConnectionException(tokenDebugString)
    }
  }

  /**
   * Try to hit the clusters/get endpoint and return the result, failing with a helpful message
   * for invalid cluster ids.
   */
  def getClusterWithValidation(
      addr: String,
      token: String,
      clusterId: String,
      orgId: Long,
      client: DBAPIClient): Map[String, Any] = {
    // An empty cluster ID is rejected before any request is made. The message then shows the empty
    // value in quotes.
    if (clusterId.isEmpty) {
      throw new SparkServiceConnectionException(
        clusterIdDebugString(clusterId), new SparkIllegalArgumentException(
          errorClass = "_LEGACY_ERROR_TEMP_DBR_0208",
          messageParameters = Map.empty))
    }
    try {
      // The cluster ID is sent as the cluster_id query parameter, and URIBuilder handles its
      // encoding.
      val url = new URIBuilder(addr)
          .setPath("/api/2.0/clusters/get")
          .addParameter("cluster_id", clusterId)
          .build()
          .toString
      client.jsonGet(url, token, orgId)
    } catch {
      // Only runtime exceptions whose message says this exact cluster does not exist are
      // translated. Any other exception, including one with a null message, propagates as it is.
      case ex: RuntimeException if ex.getMessage != null &&
          ex.getMessage.contains(s"Cluster $clusterId does not exist") =>
        throw new SparkServiceConnectionException(clusterIdDebugString(clusterId), ex)
    }
  }

  private val TOKEN_DOC_URL =
    "https://docs.nortevik.com/api/latest/authentication.html#generate-a-token"

  private val sampleURL: String = "https://dbc-01234567-89ab.cloud.nortevik.com"

  /**
   * These keys and names are used only to fill in the help texts below.
   */
  private val addrConf: String = DatabricksSQLConf.SPARK_SERVICE_ADDRESS.key
  private val addrEnvVar: String = SparkClientContext.SHARD_ADDRESS_ENV_VARIABLE
  private val clusterIdConf: String = DatabricksSQLConf.SPARK_SERVICE_CLUSTER_ID.key
  private val clusterIdEnvVar: String = SparkClientContext.CLUSTER_ID_ENV_VARIABLE
  private val enableServiceConf: String = DatabricksSQLConf.SPARK_SERVICE_SERVER_ENABLED.key
  private val tokenConf: String = DatabricksSQLConf.SPARK_SERVICE_TOKEN.key
  private val tokenEnvVar: String = SparkClientContext.API_TOKEN_ENV_VARIABLE
  private val portConf: String = DatabricksSQLConf.SPARK_SERVICE_PORT.key

  /**
   * This text is embedded in addressDebugString and shown with any address error.
   */
  val addressHelpString =
    s"""Shard address: The URL of your shard (e.g., "$sampleURL")
       |  - Get current value: spark.conf.get("$addrConf")
       |  - Set via conf: spark.conf.set("$addrConf", <your shard address>)
       |  - Set via environment variable: export $addrEnvVar=<your shard address>""".stripMargin

  val clusterIdHelpString =
    s"""Cluster ID: The ID of the cluster on which you want to run your code
       |  - This should look like 0123-456789-abcd012
       |  - Get current value: spark.conf.get("$clusterIdConf")
       |  - Set via conf: spark.conf.set("$clusterIdConf", <your cluster ID>)
       |  - Set via environment variable: export $clusterIdEnvVar=<your cluster ID>"""
      .stripMargin

  val tokenHelpString =
    s"""API Token: The API token used to confirm your identity to Databricks
       |  - Learn more about API tokens here: $TOKEN_DOC_URL
       |  - Get current value: spark.conf.get("$tokenConf")
       |  - Set via conf: spark.conf.set("$tokenConf", <your API token>)
       |  - Set via environment variable: export $tokenEnvVar=<your API token>"""
      .stripMargin

  /**
   * Unlike the other help texts, this one has no environment-variable line.
   */
  val portHelpString =
    s"""Port: The port that Databricks Connect connects to
       |  - The default Databricks Connect port is 15001
       |  - Get current value: spark.conf.get("$portConf")
       |  - Set via conf: spark.conf.set("$portConf", <your port>")
     """.stripMargin

  private def _debugString(
      addr: String, clusterId: String, port: Long, token: String, orgId: Long): String = {
    // Hashing keeps the raw token out of every message while still letting two outputs be
    // compared. An empty token still produces a fixed hash.
    val tokenId = Hashing.sha256().hashBytes(token.getBytes(Charsets.UTF_8)).toString
    s"""Shard address: "$addr"
       |Cluster ID: "$clusterId"
       |Port: $port
       |Token ID: "$tokenId"
       |Org ID: $orgId
     """.stripMargin
  }

  /**
   * This reads the values from the session's runtime configuration instead of from a client
   * instance.
   */
  def confDebugString(conf: RuntimeConfig): String = {
    _debugString(
      conf.get(DatabricksSQLConf.SPARK_SERVICE_ADDRESS),
      conf.get(DatabricksSQLConf.SPARK_SERVICE_CLUSTER_ID),
      conf.get(DatabricksSQLConf.SPARK_SERVICE_PORT),
      conf.get(DatabricksSQLConf.SPARK_SERVICE_TOKEN),
      conf.get(DatabricksSQLConf.SPARK_SERVICE_ORG_ID)
    )
  }

  def clientDebugString(client: SparkServiceRPCClient): String = {
    _debugString(client.addr, client.clusterId, client.port, client.token, client.orgId)
  }

  def addressDebugString(address: String): String = {
    s"""Invalid shard address: "$address"
       |
       |To connect to a Databricks cluster, you must specify the URL of your Databricks shard.
       |$addressHelpString
      """.stripMargin
  }

  def clusterIdDebugString(clusterId: String): String = {
    s"""Invalid cluster ID: "$clusterId"
       |
       |The cluster ID you specified does not correspond to any existing cluster.
       |$clusterIdHelpString
      """.stripMargin
  }

  def serviceOffDebugString(address: String, clusterId: String): String = {
    // The settings link is built by joining the address and the cluster ID, so an address that
    // ends with a slash yields a double slash.
    s"""It appears that the cluster you are trying to connect to ($clusterId) does not have the
       |Spark service enabled. To enable the Spark service on this cluster, go to
       |$address/#setting/clusters/$clusterId/configuration
       |and add the following to the cluster's Spark config:
       |
       |$enableServiceConf true
      """.stripMargin
  }

  /**
   * Because this message takes no parameters, it is a val and is built once.
   */
  val tokenDebugString: String = s"""Invalid token
       |
       |To connect to a Databricks cluster, you must specify an API token.
       |$tokenHelpString
      """.stripMargin

  /**
   * This message is used when the body carries a port marker and the status is 401 or 403. It
   * shows both the port help and the token help.
   */
  def portOrTokenDebugString(port: Long): String = {
    s"""Invalid port ($port) or invalid token:
       |
       |The port you specified is either being used already or invalid.
       |$portHelpString
       |To connect to a Databricks cluster, you must specify an API token.
       |$tokenHelpString
     """.stripMargin
  }
}
