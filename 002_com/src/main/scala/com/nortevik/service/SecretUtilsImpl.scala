package com.nortevik.service

import com.google.common.base.Charsets
import org.apache.http.client.HttpResponseException
import org.apache.http.client.utils.URIBuilder
import org.apache.spark.SparkExceptionEdge.SparkSecurityException
import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps

import com.nortevik.sql.DatabricksSQLConf._
import com.nortevik.sql.util.{JsonUtils => JsonUtil}
/**
 * This is the implementation of [[SecretUtils]], which is the public interface for
 * Databricks Secrets API.
 */
object SecretUtilsImpl extends SecretUtils with Logging {

  /**
   * Read from the active session on every call, so conf changes apply to the next request.
   */
  private def addr: String = SparkSession.active.conf.get(SPARK_SERVICE_ADDRESS)
  private def token: String = SparkSession.active.conf.get(SPARK_SERVICE_TOKEN)
  private def orgId: Long = SparkSession.active.conf.get(SPARK_SERVICE_ORG_ID)

  /**
   * Gets the string representation of a secret value with scope and key.
   */
  def get(scope: String, key: String): String = {
    new String(getBytes(scope, key), Charsets.UTF_8)
  }

  /**
   * Returns the raw bytes base64-decoded from the response's value field, with no string
   * conversion.
   */
  def getBytes(scope: String, key: String): Array[Byte] = {

    val body = JsonUtil.toJson(Map(
      "scope" -> scope,
      "key" -> key))

    val url = new URIBuilder(addr).setPath("/api/2.0/secrets/get").build().toString
    val response = try {
      // Only get prefers the privileged token; list and listScopes always send the session token.
      SparkClientManager.apiClient.jsonGetContent(
        url, LegacySecretUtilsImpl.privilegedToken.getOrElse(token), orgId, body)
    } catch {
      // Only this message becomes a SparkSecurityException; other HTTP errors propagate unchanged.
      case e: HttpResponseException if e.getMessage.contains("not allowed outside databricks notebooks") =>
        throw new SparkSecurityException("_LEGACY_ERROR_TEMP_DBR_0153", Map.empty)
          .initCause(e)
    }

    // we received a secret from API server, we return it's bytes without doing a string conversion.
    org.apache.commons.codec.binary.Base64.decodeBase64(response("value").toString)

  }

  /**
   * A missing secrets field yields an empty Seq; an entry without key throws
   * NoSuchElementException.
   */
  def list(scope: String): Seq[SecretMetadata] = {
    val body = JsonUtil.toJson(Map(
      "scope" -> scope))

    val url = new URIBuilder(addr).setPath("/api/2.0/secrets/list").build().toString
    val response = SparkClientManager.apiClient.jsonGetContent(url, token, orgId, body)

    // the response contains a json list in the format of:
    // {"secrets":[{"key":"<key-name>",...},...
    response.getOrElse("secrets", Nil).asInstanceOf[Seq[Map[String, Any]]]
      .map { seq => SecretMetadata(seq("key").toString) }
  }

  /**
   * Sends a GET without a body; a missing scopes field yields an empty Seq.
   */
  def listScopes(): Seq[SecretScope] = {

    val url = new URIBuilder(addr).setPath("/api/2.0/secrets/scopes/list").build().toString
    val response = SparkClientManager.apiClient.jsonGet(url, token, orgId)

    response.getOrElse("scopes", Nil).asInstanceOf[Seq[Map[String, Any]]]
      .map { m => SecretScope(m("name").toString) }
  }

  def setToken(token: String): Unit = {
    LegacySecretUtilsImpl.setToken(token)
  }

  def unsetToken(): Unit = {
    LegacySecretUtilsImpl.unsetToken()
  }
}
