/*
 * Checks the helpers that explain connection failures. The address and token checks run against a
 * local workspace API that knows token good and cluster c1, and the cluster lookup returns that
 * cluster's fields. The response descriptions are chosen by HTTP status and never include the
 * token.
 */
package com.nortevik.service

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession
import org.apache.spark.util.ClockEdge.SystemClock

/**
 * Connection failures are explained by what they say about the settings.
 */
class SparkServiceDebugHelperSuite {

  @Test
  def checksTheTokenAgainstTheWorkspaceApi(): Unit = {
    val api = new WorkspaceApiStandIn("good", Seq("c1")).start()
    try {
      val client = new DBAPIClient()
      SparkServiceDebugHelper.validateSparkServiceAddress(api.address, client)
      SparkServiceDebugHelper.validateSparkServiceToken(api.address, "good", 0L, client)
      // A token the API does not know is reported with a message that begins with Invalid token.
      val e = assertThrows(classOf[SparkServiceConnectionException],
        () => SparkServiceDebugHelper.validateSparkServiceToken(api.address, "bad", 0L, client))
      assertTrue(e.getMessage.startsWith("Invalid token"), e.getMessage)
      // The lookup returns a map of the cluster's fields, in which c1 has state RUNNING.
      assertEquals("RUNNING", SparkServiceDebugHelper.getClusterWithValidation(
        api.address, "good", "c1", 0L, client)("state"))
    } finally {
      api.stop()
    }
  }

  @Test
  def explainsFailedResponsesWithoutShowingTheToken(): Unit = {
    val spark = SparkSession.builder().master("local[1]").config("spark.ui.enabled", "false")
      .getOrCreate()
    try {
      // The client is only handed to responseDebugString. Its token, secret, must not appear in
      // any message built from it.
      val client = new SparkServiceRPCClient(spark, "http://127.0.0.1", "c1", 15001, "secret", 0L,
        new SystemClock(), new DBAPIClient())
      // Status 502 is explained as a cluster without the service enabled, and 401 as an invalid
      // token. Any other status gets a generic failure message that includes the status and the
      // response body.
      assertTrue(SparkServiceDebugHelper.responseDebugString(client, 502, "")
        .contains("does not have the\nSpark service enabled"))
      assertTrue(SparkServiceDebugHelper.responseDebugString(client, 401, "").startsWith("Invalid token"))
      val other = SparkServiceDebugHelper.responseDebugString(client, 500, "boom")
      assertTrue(other.contains("Request failed with HTTP 500") && other.contains("boom"))
      assertFalse(other.contains("secret"))
    } finally {
      spark.stop()
    }
  }
}
