/*
 * Stores a token per session ID, but only when the SQL service endpoint ID is configured. The
 * companion's initialize creates the single manager from conf. Its get, update and remove methods
 * forward to that manager, and do nothing or return None when none exists. Entries expire after 24
 * hours without access.
 */
package com.nortevik.sqlgateway.history

import java.util.concurrent.TimeUnit

import com.nortevik.sql.DatabricksStaticSQLConf._
import com.google.common.cache.{Cache, CacheBuilder}
import org.apache.spark.SparkConf
import org.apache.spark.SparkConfEdge.SparkConfEdgeOps

class QueryLogClientTokenManager {

  /**
   * Each get or put restarts the 24-hour clock for that session.
   */
  private val tokenPool: Cache[String, String] =
    CacheBuilder.newBuilder()
      .expireAfterAccess(24, TimeUnit.HOURS)
      .build[String, String]()

  private def getTokenOpt(sessionId: String): Option[String] = {
    // getIfPresent gives null for a missing or expired key, and Option maps that to None.
    Option(tokenPool.getIfPresent(sessionId))
  }

  private[history] def updateSessionToken(sessionId: String, token: String): Unit = {
    tokenPool.put(sessionId, token)
  }

  private def removeSessionToken(sessionId: String): Unit = {
    tokenPool.invalidate(sessionId)
  }
}

object QueryLogClientTokenManager {

  private var queryLogClientTokenManagerOpt: Option[QueryLogClientTokenManager] = None

  def initialize(conf: SparkConf): Unit = {
    val endpointIdOpt = conf.get(SQL_SERVICE_ENDPOINT_ID)

    // A repeat call replaces the manager and drops every stored token.
    queryLogClientTokenManagerOpt = conf.get(SQL_SERVICE_ENDPOINT_ID).map { _ =>
      new QueryLogClientTokenManager
    }
  }

  def getTokenOpt(sessionId: String): Option[String] = {
    QueryLogClientTokenManager.queryLogClientTokenManagerOpt.flatMap { manager =>
      manager.getTokenOpt(sessionId)
    }
  }

  def removeSessionToken(sessionId: String): Unit = {
    QueryLogClientTokenManager.queryLogClientTokenManagerOpt.foreach { manager =>
      manager.removeSessionToken(sessionId)
    }
  }

  def updateSessionToken(sessionId: String, token: String): Unit = {
    QueryLogClientTokenManager.queryLogClientTokenManagerOpt.foreach { manager =>
      manager.updateSessionToken(sessionId, token)
    }
  }

  def getTokenManagerOpt: Option[QueryLogClientTokenManager] = {
    queryLogClientTokenManagerOpt
  }
}
