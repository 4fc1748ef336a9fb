/*
 * Tests QueryLogClientTokenManager, a singleton whose state carries over from one test to the
 * next. Every test therefore calls initialize first to start fresh. A conf with
 * spark.databricks.sqlservice.endpointId keeps tokens per session id, and one without it keeps
 * none.
 */
package com.nortevik.sqlgateway.history

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf

/**
 * Session tokens of the query log are kept only on a SQL endpoint, and initializing again drops
 * the tokens stored before.
 */
class QueryLogClientTokenManagerSuite {

  private val endpointConf =
    // SparkConf(false) skips loading system properties, so the endpoint id set here is the only
    // setting.
    new SparkConf(false).set("spark.databricks.sqlservice.endpointId", "e1")

  @Test
  def tokensAreKeptPerSessionOnAnEndpoint(): Unit = {
    QueryLogClientTokenManager.initialize(endpointConf)
    QueryLogClientTokenManager.updateSessionToken("s", "t")
    assertEquals(Some("t"), QueryLogClientTokenManager.getTokenOpt("s"))
    assertEquals(None, QueryLogClientTokenManager.getTokenOpt("other"))
    QueryLogClientTokenManager.removeSessionToken("s")
    assertEquals(None, QueryLogClientTokenManager.getTokenOpt("s"))
  }

  @Test
  def initializingAgainDropsStoredTokens(): Unit = {
    QueryLogClientTokenManager.initialize(endpointConf)
    QueryLogClientTokenManager.updateSessionToken("s", "t")
    QueryLogClientTokenManager.initialize(endpointConf)
    assertEquals(None, QueryLogClientTokenManager.getTokenOpt("s"))
  }

  @Test
  def withoutAnEndpointNothingIsKept(): Unit = {
    QueryLogClientTokenManager.initialize(new SparkConf(false))
    QueryLogClientTokenManager.updateSessionToken("s", "t")
    assertEquals(None, QueryLogClientTokenManager.getTokenOpt("s"))
    // Without an endpoint, no token manager exists at all, not just an empty one.
    assertEquals(None, QueryLogClientTokenManager.getTokenManagerOpt)
  }
}
