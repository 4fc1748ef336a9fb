package com.nortevik.service

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.logical.requests.{SparkServiceRPC, SparkServiceResponse}
import org.apache.spark.util.ClockEdge.SystemClock

/**
 * A client whose RPCs run in this JVM, through the handler of the running server, with no HTTP
 * in between. The requests and responses are still serialized to proto bytes and back, as they
 * are over HTTP.
 */
class LocalSparkServiceRPCClient(session: SparkSession, addr: String, port: Int, token: String)
  extends SparkServiceRPCClient(
    session, addr, "", port, token, 0L, new SystemClock(), new DBAPIClient()) {

  private def userContext: SparkServiceUserContext = SparkServiceUserContext(
    SparkServiceRPCClient.userId(loggingInfo.rpcUser),
    loggingInfo.rpcUser,
    Some(token).filter(_.nonEmpty),
    None,
    Map.empty)

  override protected def executeRPC0(
      rpc: SparkServiceRPC,
      idleTimeoutMillis: Option[Long],
      canStartCluster: Boolean = true): SparkServiceResponse = {
    val response = SparkServiceRPCServer.handler.executeRPC(
      SparkServiceRPC.parseFrom(rpc.toByteArray), userContext)
    SparkServiceResponse.parseFrom(response.toByteArray)
  }
}
