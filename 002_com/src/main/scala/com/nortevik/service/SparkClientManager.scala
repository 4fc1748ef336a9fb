package com.nortevik.service

import java.util.concurrent.{Callable, ExecutionException}

import com.nortevik.sql.DatabricksSQLConf._
import com.google.common.cache.{Cache, CacheBuilder, RemovalNotification}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.util.ClockEdge.{Clock, SystemClock}
import org.apache.spark.sql.SparkSessionEdge._

/**
 * A manager for using SparkClient to talk to DBConnect Service.
 */
trait SparkClientManager extends Logging {
  protected val apiClient: DBAPIClient
  protected val clock: Clock

  // Thread-safe cache for SparkClient given a session and the DBConnect configs.
  private[service] var cachedClients: Cache[ClientArgs, SparkClient] = _

  /** ClientArgs is the key of the SparkClient cache, including the necessary attributes
   * we extract from a session. */
  private[service] case class ClientArgs(sessionId: String,
                                         addr: String,
                                         clusterId: String,
                                         port: Long,
                                         token: String,
                                         orgId: Long)

  /**
   * Called in tests to close all cached SparkClients
   */
  def resetForTesting(): Unit = {
    // Null until the first getForSession call.
    if (cachedClients != null) {
      cachedClients.invalidateAll()
    }
  }

  def getForCurrentSession(): SparkClient = getForSession(SparkSession.active)

  /**
   * Get an existing SparkClient for the existing session, or create a new
   * one if there's no existing one for the session
   */
  def getForSession(session: SparkSession): SparkClient = synchronized {
    // Built lazily on first use inside the lock, so the size limit comes from whichever session
    // calls first; later changes to that conf have no effect.
    if (cachedClients == null) {
      val maxCacheSize = session.conf.get(SPARK_SERVICE_CLIENT_SESSION_CACHE_SIZE)
      cachedClients = CacheBuilder.newBuilder()
        .maximumSize(maxCacheSize)
        .removalListener((message: RemovalNotification[ClientArgs, SparkClient]) => {
          // Clean up when SparkClient is evicted
          val client = message.getValue
          // This runs for every removal, including invalidateAll in resetForTesting, not only size
          // eviction.
          client.shutdown()
          logWarning(
            s"DBConnect client for session ${message.getKey.sessionId} has been closed as " +
              s"the client cache reached the maximum size: $maxCacheSize. You can change the " +
              s"cache size by changing the conf value for ${SPARK_SERVICE_CLIENT_SESSION_CACHE_SIZE.key}"
          )
        }).build().asInstanceOf[Cache[ClientArgs, SparkClient]]
    }
    val addr = session.conf.get(SPARK_SERVICE_ADDRESS)
    val clusterId = session.conf.get(SPARK_SERVICE_CLUSTER_ID)
    val orgId = session.conf.get(SPARK_SERVICE_ORG_ID)
    val port = session.conf.get(SPARK_SERVICE_PORT)
    val token = session.conf.get(SPARK_SERVICE_TOKEN)

    // The key holds the session id and every connection conf, so changing address, port, token,
    // cluster or org for the same session creates a new client, and the old one stays cached until
    // evicted.
    val args = ClientArgs(
      sessionId = session.sessionUUID,
      addr = addr,
      clusterId = clusterId,
      port = port,
      orgId = orgId,
      token = token
    )

    try {
      cachedClients.get(
        args,
        () => {
          {
            // The local RPC flag is checked first, so it wins even when the address is
            // "localhost"; only remote addresses are validated.
            if (session.conf.get(SPARK_SERVICE_CLIENT_LOCAL_RPC_ENABLED)) {
              new LocalSparkServiceRPCClient(session, addr, port, token)
            } else if (addr == "localhost") {
              new LocalSparkClient(session)
            } else {
              // Validate Spark Service address and token
              SparkServiceDebugHelper.validateSparkServiceAddress(addr, apiClient)
              // A failed check throws before any client is built, and Guava caches no value for a
              // failed load, so the next call tries again.
              SparkServiceDebugHelper.validateSparkServiceToken(addr, token, orgId, apiClient)
              new SparkServiceRPCClient(
                session,
                addr,
                clusterId,
                port,
                token,
                orgId,
                clock,
                apiClient)
            }
          }.asInstanceOf[SparkClient]
        })
    } catch {
      // Rethrow the cause of a failed client creation.
      case e: ExecutionException =>
        logError("Fail to get the SparkClient", e)
        throw e.getCause
    }
  }
}

/**
 * Singleton object which does the actual work.
 */
object SparkClientManager extends SparkClientManager {
  override val apiClient: DBAPIClient = new DBAPIClient()
  override val clock: Clock = new SystemClock()
}
