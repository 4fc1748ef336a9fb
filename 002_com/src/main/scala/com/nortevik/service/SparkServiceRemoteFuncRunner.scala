/*
 * Sends requests to a remote Spark service and turns each response into a result. execute
 * optionally wraps execute0 in usage logging; execute0 builds the RPC inside withRetry, runs the
 * prehook, and sends it through executeRPC or executeRPCHandleCancels. It then runs the posthook
 * whatever happens and applies the result function. executeRPC uses withRpcRetries when the
 * request carries an RPC id, checks server version and git hash, and rethrows server-side errors
 * as deserialized exceptions. buildRpc assembles requests from session config, local properties,
 * the call site and the cached remote JVM id, which refreshServerState clears. Implementers supply
 * executeRPC0, the session and the default idle timeout.
 */
package com.nortevik.service

import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.{AtomicLong, AtomicReference}
import java.util.concurrent.{ExecutionException, TimeoutException}

import scala.collection.JavaConverters._
import scala.util.DynamicVariable

import com.nortevik.spark.util.FrameProfiler
import com.nortevik.spark.util.OpTypes._
import com.nortevik.spark.util.{SparkClientContext, UsageLogging}
import com.nortevik.sql.DatabricksSQLConf._
import org.apache.spark.SparkExceptionEdge.SparkIllegalArgumentException
import org.apache.spark.credentials.CredentialContext
import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.catalyst.plans.logical.requests._
import org.apache.spark.sql.util.ProtoSerializer
import org.apache.spark.util.{UtilsEdge => Utils}
import org.apache.spark.util.CallSiteEdge.CallSite
import org.apache.spark.sql.SparkSessionEdge._
import org.apache.spark.SparkContextEdge._

trait SparkServiceRemoteFuncRunner extends UsageLogging with Logging {
  /**
   * Supplies the user, host, operating system, auth type and IDE values that buildRpc copies into
   * every request.
   */
  protected val loggingInfo: ClientLoggingInfo

  // If true, then we are not currently under the scope of withRetry. This is needed to avoid
  // server state refresh triggered refreshes from nested calls when withRetry is applied to both
  // an outer and inner function.
  private val isTopLevel = new DynamicVariable[Boolean](true)

  // Remote JVM id sent with each RPC; cleared when the server state is refreshed.
  private val cachedRemoteJvmId: AtomicReference[String] =
    new AtomicReference[String](null)

  /**
   * Counts calls currently inside executeRPCHandleCancels. It is incremented on entry and
   * decremented in a finally block, so it returns to its prior value even when the call throws.
   */
  private[service] val numActiveJobs = new AtomicLong(0)

  protected def execute[T](
      buildRpcFn: () => SparkServiceRPC,
      resultProcessFn: SparkServiceResponse => T,
      opTarget: Option[String] = None,
      cancelJobsOnInterrupt: Boolean = false,
      prehook: Option[() => Unit] = None,
      posthook: Option[() => Unit] = None,
      idleTimeoutMillis: Option[Long] = Some(defaultIdleTimeoutMillis),
      canStartCluster: Boolean = true): T = {
    // With an op target, the whole execution, retries included, is recorded under recordOperation;
    // otherwise the same call runs unrecorded.
    if (opTarget.isDefined) {
      recordOperation(OP_TYPE_SPARK_CLIENT, opTarget = opTarget.get) {
        execute0(
          opTarget,
          buildRpcFn,
          resultProcessFn,
          cancelJobsOnInterrupt,
          prehook,
          posthook,
          idleTimeoutMillis,
          canStartCluster)
      }
    } else {
      execute0(
        opTarget,
        buildRpcFn,
        resultProcessFn,
        cancelJobsOnInterrupt,
        prehook,
        posthook,
        idleTimeoutMillis,
        canStartCluster)
    }
  }

  private def execute0[T](
      opTarget: Option[String],
      buildRpcFn: () => SparkServiceRPC,
      resultProcessFn: SparkServiceResponse => T,
      cancelJobsOnInterrupt: Boolean = false,
      prehook: Option[() => Unit] = None,
      posthook: Option[() => Unit] = None,
      idleTimeoutMillis: Option[Long] = Some(defaultIdleTimeoutMillis),
      canStartCluster: Boolean = true): T = {
    // buildRpcFn and the prehook run inside withRetry, so a retry after a JVM mismatch rebuilds
    // the request (picking up the cleared JVM id and a fresh RPC id) and runs the prehook again.
    val response = try {
      FrameProfiler.record("SparkServiceRemoteFuncRunner", "executeRPCs") {
        withRetry {
          val rpc = buildRpcFn()
          prehook.foreach(_())
          if (cancelJobsOnInterrupt) {
            executeRPCHandleCancels(rpc, idleTimeoutMillis, canStartCluster)
          } else {
            executeRPC(rpc, idleTimeoutMillis, canStartCluster)
          }
        }
      }
    } finally {
      // The posthook runs in finally, so it fires on failure too, but only once however many
      // retries happened. resultProcessFn runs only after a response was obtained.
      FrameProfiler.record("SparkServiceRemoteFuncRunner", "posthooks") {
        posthook.foreach(_())
      }
    }
    resultProcessFn(response)
  }

  /**
   * Runs function `f`. If a `ServerJvmMismatchException` is thrown, we refresh the server state and
   * then retry the request one time.
   */
  private def withRetry[T](f: => T): T = {
    try {
      // While the body runs, any nested withRetry sees isTopLevel as false and so rethrows a
      // mismatch instead of handling it.
      isTopLevel.withValue(false) {
        f
      }
    } catch {
      // Only the outermost level refreshes the server state, so a nested mismatch triggers one
      // refresh rather than one per level.
      case e: ServerJvmMismatchException if isTopLevel.value =>
        refreshServerState()
        // The second attempt runs outside the try, so a further mismatch or any other error
        // propagates to the caller.
        f
    }
  }

  protected def refreshServerState(): Unit = {
    // With the id cleared, the next buildRpc sends None for the JVM id, since Option(null) is
    // None.
    setCachedRemoteJvmId(null)
  }

  private def executeRPC(
      rpc: SparkServiceRPC,
      idleTimeoutMillis: Option[Long] = Some(defaultIdleTimeoutMillis),
      canStartCluster: Boolean = true): SparkServiceResponse = FrameProfiler.record(
    "SparkServiceRemoteFuncRunner",
    "executeRPC") {
    // Requests built with autoRetry false have no RPC id and go through executeRPC0 exactly once.
    val resp = if (rpc.rpcId.isDefined) {
      withRpcRetries(rpc, idleTimeoutMillis, canStartCluster)
    } else {
      executeRPC0(rpc, idleTimeoutMillis, canStartCluster)
    }
    // Any value of DEBUG_IGNORE_VERSION_MISMATCH skips this check, because only the variable's
    // presence is tested.
    if (!SparkClientContext.compatibleServerVersions.contains(resp.getServerVersion) &&
      !sys.env.contains("DEBUG_IGNORE_VERSION_MISMATCH")) {
      throw new SparkIllegalArgumentException(
        errorClass = "_LEGACY_ERROR_TEMP_DBR_0267",
        messageParameters = Map(
          "serverVersion" -> s"${resp.getServerVersion}",
          "compatibleServerVersions" -> s"${SparkClientContext.compatibleServerVersions}"))
    }

    // A git hash difference is only logged and never stops the call.
    if (SparkClientContext.clientGitHash != resp.getServerGitHash &&
      !sys.env.contains("DEBUG_IGNORE_GIT_HASH_MISMATCH")) {
      logInfo(s"The cluster is running a databricks runtime with git hash `" +
        resp.getServerGitHash +
        "` but this client was built using git hash " +
        SparkClientContext.clientGitHash +
        ". To ignore this error and continue, set DEBUG_IGNORE_GIT_HASH_MISMATCH=1.")
    }

    // Server error responses are checked after the version checks, so a version mismatch is
    // reported first.
    if (resp.response.isErrorResponse) {
      val staticProtoSerializer =
        new ProtoSerializer(sparkSession, serverConf = new org.apache.spark.SparkConf())
      throw staticProtoSerializer.deserializeException(resp.response.errorResponse.get.getException)
    }

    resp
  }

  protected def sparkSession: SparkSession

  protected val defaultIdleTimeoutMillis: Long

  protected def executeRPC0(
      rpc: SparkServiceRPC,
      idleTimeoutMillis: Option[Long],
      canStartCluster: Boolean = true): SparkServiceResponse

  /**
   * Performs the RPC, retrying on long-poll timeouts and transient failures.
   */
  private def withRpcRetries(
      rpc: SparkServiceRPC,
      idleTimeoutMillis: Option[Long],
      canStartCluster: Boolean): SparkServiceResponse = {
    val rpcId = rpc.getRpcId
    logInfo(s"Executing RPC with retries: $rpcId")
    val conf = sparkSession.conf
    val maxRetries = conf.get(SPARK_SERVICE_CLIENT_MAX_RETRIES)
    val minDelay = conf.get(SPARK_SERVICE_CLIENT_RETRY_MIN_DELAY)
    val maxDelay = conf.get(SPARK_SERVICE_CLIENT_RETRY_MAX_DELAY)
    var isRetry = false
    var i = 0
    var response: SparkServiceResponse = null
    var done = false
    while (!done) {
      // The delay is computed before i increments. With minDelay 100 and maxDelay 1000, successive
      // counted failures sleep 100, 200, 400, 800, then 1000 capped.
      val retryDelay = Math.min(maxDelay, minDelay * Math.pow(2, i)).toLong
      i += 1
      try {
        // Every attempt after the first sends the same RPC id, marked as a retry and with the
        // request cleared.
        if (isRetry) {
          val resp =
            executeRPC0(rpc.withIsRetry(isRetry).clearRequest, idleTimeoutMillis, canStartCluster)
          // A try-again response becomes a TimeoutException so that it is handled by the long-poll
          // case below.
          if (resp.response.isTryAgainResponse) {
            throw new TimeoutException("server requested client retry long-poll for result")
          }
          response = resp
        } else {
          response = executeRPC0(rpc, idleTimeoutMillis, canStartCluster)
        }
        done = true
      } catch {
        case e: Throwable =>
          var retry = false
          // Long-running requests are continued without counting against the retry limit.
          e match {
            case ex: ExecutionException
                if ex.getCause.isInstanceOf[TimeoutException] => // Client timed out
              logInfo(s"Continuing long-running request: $rpcId (client timeout)")
              retry = true
              i -= 1
            case ex: TimeoutException => // Server requested long poll retry
              logInfo(s"Continuing long-running request: $rpcId (poll timeout)")
              retry = true
              i -= 1
            case ex: SparkServiceConnectionException if ex.shouldRetryIndefinitely =>
              logInfo(s"Continuing long-running request: $rpcId, HTTP ${ex.httpStatus.orNull}")
              retry = true
              i -= 1
            case _ =>
          }
          // i counts counted attempts. With maxRetries 3, the fourth counted failure has i = 4 > 3
          // and is rethrown, giving one initial try plus three retries.
          if (!retry && i > maxRetries) { // exhausted all our attempts, don't retry
            logWarning(s"Exceeded max number of RPC retries for $rpcId")
            throw e
          }
          // Only failures not already marked for continuation reach these cases. Connection errors
          // retry when shouldRetry holds and are fatal otherwise; plain or
          // ExecutionException-wrapped IOExceptions sleep and retry; anything else is rethrown.
          e match {
            case ex: SparkServiceConnectionException if !retry =>
              if (ex.shouldRetry) {
                logWarning(s"Retrying on temporary error for $rpcId (${i + 1} of $maxRetries max retries): HTTP ${ex.httpStatus.orNull}")
                Thread.sleep(retryDelay)
                retry = true
              } else {
                logWarning(s"Fatal connection error for RPC $rpcId")
                throw ex
              }
            case ex: IOException if !retry => // retry on general IOException
              logWarning(s"Retrying failed request $rpcId (${i + 1} of $maxRetries max retries): $ex")
              logInfo("The error message is", ex)
              Thread.sleep(retryDelay)
              retry = true
            case ex: ExecutionException if ex.getCause.isInstanceOf[IOException] && !retry =>
              // retry on IOException wrapped by ExecutionException
              logWarning(s"Retrying failed request $rpcId (${i + 1} of $maxRetries max retries): $ex")
              logInfo("The error message is", ex)
              Thread.sleep(retryDelay)
              retry = true
            case _ if !retry =>
              logWarning(s"Unretryable exception for $rpcId: $e")
              throw e
            // Long-poll continuations fall through here and loop again at once.
            case _ =>
          }
      } finally {
        // Set in finally so that a failed first attempt is followed by retry-form requests.
        isRetry = true
      }
    }
    response
  }

  private def executeRPCHandleCancels(
      rpc: SparkServiceRPC,
      idleTimeoutMillis: Option[Long] = Some(defaultIdleTimeoutMillis),
      canStartCluster: Boolean = true): SparkServiceResponse = {
    try {
      // The count is raised inside the try, so the finally decrement always pairs with it.
      val numJobs = numActiveJobs.incrementAndGet()
      logInfo(s"Start executing. The current # of active jobs: $numJobs")
      executeRPC(rpc, idleTimeoutMillis, canStartCluster)
    } catch {
      case e: InterruptedException =>
        // On interrupt, a cancel-active-jobs request is sent before the interruption is rethrown.
        cancelActiveJobs()
        throw e
    } finally {
      val numJobs = numActiveJobs.decrementAndGet()
      logInfo(s"Done executing. The current # of active jobs: $numJobs")
    }
  }

  private def cancelActiveJobs(): Unit = {
    logWarning("Call interrupted, cancelling active Spark jobs")
    // The cancel request uses buildRpc defaults, so it gets its own RPC id and goes through the
    // same retry loop.
    executeRPC(buildRpc().withSessionOperation(
      new SessionOperation().withCancelActiveJobs(new SessionOperation.CancelActiveJobs())))
  }

  /**
   * Build a request ready to be sent to the Spark Service.
   *
   * @param includeDb
   *   - Some requests don't support setting the current database
   * @param autoRetry
   *   - Whether the internal RPC retry mechanism should be used
   * @param callSite
   *   - Call site to attach; computed from the current stack if absent
   */
  protected[service] def buildRpc(
      includeDb: Boolean = true,
      autoRetry: Boolean = true,
      callSite: Option[CallSite] = None): SparkServiceRPC = {
    // Only session settings that SparkClient.isSupportedSetting accepts are forwarded.
    var options = sparkSession.conf.getAll.filter(x => SparkClient.isSupportedSetting(x._1))

    // store delta-related properties in the props field.
    val address = sparkSession.conf.get(SPARK_SERVICE_ADDRESS)
    // For a "localhost" address no extra properties are added. Otherwise the API URL
    // (clientApiUrlOpt, else the address) and the session UUID as replId are sent.
    val deltaProps = if (address == "localhost") {
      Map.empty[String, String]
    } else {
      Map(
        "spark.databricks.api.url" ->
          SparkClientContext.clientApiUrlOpt.getOrElse(address),
        "spark.databricks.replId" -> sparkSession.sessionUUID)
    }

    // These local properties are merged with deltaProps below, and deltaProps win on duplicate
    // keys.
    val props = getPropagatedLocalProperties

    // No RPC ID means no retry.
    val rpcId = if (autoRetry) Some(UUID.randomUUID.toString) else None

    SparkServiceRPC(
      Some(sparkSession.sessionUUID),
      if (includeDb) {
        Some(sparkSession.sessionState.catalog.getCurrentDatabase)
      } else {
        None
      },
      ProtoSerializer.serializeStringMap(options),
      ProtoSerializer.serializeStringMap(props ++ deltaProps),
      rpcId,
      Some(false),
      Some(ProtoSerializer.serializeCallSite(
        callSite.getOrElse(Utils.getCallSite(cls => Utils.sparkInternalExclusionFunction(cls)
          || cls.startsWith("com.nortevik"))))),
      Some(loggingInfo.rpcUser),
      Some(loggingInfo.rpcHost),
      Some(loggingInfo.operatingSystem),
      Option(getCachedRemoteJvmId),
      Some(SparkClientContext.versionNum),
      Some(loggingInfo.authType),
      Some(loggingInfo.ideUsed))
  }

  protected def getCachedRemoteJvmId: String = {
    // The AtomicReference makes ids set by one thread visible to requests built on another.
    cachedRemoteJvmId.get()
  }

  protected def setCachedRemoteJvmId(jvmId: String): Unit = {
    cachedRemoteJvmId.set(jvmId)
  }

  private def getPropagatedLocalProperties: Map[String, String] = {
    val props = sparkSession.sparkContext.getLocalProperties.asScala.toMap
    // Credential properties are not propagated with the RPC.
    (props -- CredentialContext.getCredentialKeys(sparkSession.sparkContext.getLocalProperties) -
      "spark.jobGroup.id" // Cancellation works via explicit CancelOp
      )
  }

  /**
   * Reports how many executeRPCHandleCancels calls are in progress at this moment.
   */
  protected def getNumActiveJobs: Long = numActiveJobs.get()
}
