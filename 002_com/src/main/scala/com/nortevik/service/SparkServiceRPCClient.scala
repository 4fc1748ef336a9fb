package com.nortevik.service

import java.io.IOException
import java.net.{HttpURLConnection, SocketTimeoutException}
import java.util.concurrent.{ExecutionException, TimeoutException}

import com.google.common.io.ByteStreams
import com.ning.compress.lzf.{LZFDecoder, LZFEncoder}
import org.apache.http.client.utils.URIBuilder

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.plans.logical.dbutils.DbUtilsOperation
import org.apache.spark.sql.catalyst.plans.logical.requests._
import org.apache.spark.sql.util.ProtoSerializer
import org.apache.spark.util.ClockEdge.Clock

/**
 * Client of a Spark Service server: each operation is an RPC, sent as an LZF-compressed proto in
 * an HTTP POST to port `port` of the host of `addr`, and answered the same way. Requests carry
 * the API token and the identity of the client, which the server maps to its user context (see
 * `spark.hadoop.spark.driverproxy.customHeadersToProperties`).
 */
class SparkServiceRPCClient(
    session: SparkSession,
    val addr: String,
    val clusterId: String,
    val port: Int,
    val token: String,
    val orgId: Long,
    clock: Clock,
    apiClient: DBAPIClient) extends SparkServiceRemoteFuncRunner with SparkClient {
  import SparkServiceRPCClient._

  override protected val loggingInfo: ClientLoggingInfo = ClientLoggingInfo()

  override protected val defaultIdleTimeoutMillis: Long = 10 * 60 * 1000L

  override protected def sparkSession: SparkSession = session

  private lazy val url = new URIBuilder(addr).setPort(port).setPath("/").build().toURL

  override def catalogOperation(op: CatalogOperation): CatalogOperation.Response = {
    execute(() => buildRpc().withCatalogOperation(op), _.getCatalogResponse,
      opTarget = Some("catalogOperation"))
  }

  override def catalogOperationV2(op: CatalogOperationV2): CatalogOperationV2.Response = {
    execute(() => buildRpc().withCatalogOperationV2(op), _.getCatalogResponseV2,
      opTarget = Some("catalogOperationV2"))
  }

  override def dbutilsOperation(op: DbUtilsOperation): DbUtilsOperation.Response = {
    execute(() => buildRpc().withDbUtilsOperation(op), _.getDbUtilsOperationResponse,
      opTarget = Some("dbutilsOperation"))
  }

  override def executePlan(plan: LogicalPlan): Array[InternalRow] = {
    val serializer = ProtoSerializer.newInstance()
    val request = ExecutePlanRequest(Some(serializer.serializePlan(plan)))
    execute(() => buildRpc().withExecutePlan(request),
      resp => serializer.deserializeInternalRows(resp.getExecutePlanResponse.getInternalRows),
      opTarget = Some("executePlan"))
  }

  override def shutdown(): Unit = {}

  /** Forgets the server JVM and asks the server for its current one. */
  override protected def refreshServerState(): Unit = {
    super.refreshServerState()
    val resp = executeRPC0(
      buildRpc(autoRetry = false).withPollStatuses(PollStatusesRequest()),
      Some(defaultIdleTimeoutMillis))
    setCachedRemoteJvmId(resp.getPollStatusesResponse.getRemoteJvmId)
  }

  override protected def executeRPC0(
      rpc: SparkServiceRPC,
      idleTimeoutMillis: Option[Long],
      canStartCluster: Boolean = true): SparkServiceResponse = {
    val conn = url.openConnection().asInstanceOf[HttpURLConnection]
    try {
      conn.setRequestMethod("POST")
      conn.setDoOutput(true)
      idleTimeoutMillis.foreach(t => conn.setReadTimeout(t.toInt))
      if (token.nonEmpty) {
        conn.setRequestProperty("Authorization", s"Bearer $token")
      }
      conn.setRequestProperty(DBAPIClient.ORG_ID_HEADER, orgId.toString)
      conn.setRequestProperty(CLUSTER_ID_HEADER, clusterId)
      conn.setRequestProperty(USER_HEADER, loggingInfo.rpcUser)
      conn.setRequestProperty(USER_ID_HEADER, userId(loggingInfo.rpcUser).toString)
      val out = conn.getOutputStream
      try {
        out.write(LZFEncoder.encode(rpc.toByteArray))
      } finally {
        out.close()
      }
      val status = conn.getResponseCode
      if (status != HttpURLConnection.HTTP_OK) {
        val text = Option(conn.getErrorStream)
          .map(s => new String(ByteStreams.toByteArray(s), "UTF-8")).getOrElse("")
        throw new SparkServiceConnectionException(
          SparkServiceDebugHelper.responseDebugString(this, status, text),
          new IOException(s"HTTP $status"),
          httpStatus = Some(status))
      }
      val bytes = ByteStreams.toByteArray(conn.getInputStream)
      SparkServiceResponse.parseFrom(LZFDecoder.decode(bytes))
    } catch {
      // The server is still computing: the runner polls again for the same RPC.
      case e: SocketTimeoutException =>
        throw new ExecutionException(new TimeoutException(e.getMessage))
    } finally {
      conn.disconnect()
    }
  }
}

object SparkServiceRPCClient {

  /** The headers naming the cluster and the client's user name and numeric id. */
  val CLUSTER_ID_HEADER = "X-Cluster-Id"
  val USER_HEADER = "X-User"
  val USER_ID_HEADER = "X-Uid"

  /** The numeric id sent for user `name`: the same for every request of that user. */
  def userId(name: String): Long = name.hashCode & Int.MaxValue
}
