/*
 * Runs requests from remote clients against server-side SparkSessions, one per user id and client
 * session id, each wrapped in a SessionHolder. executeRPC records each request that has an RPC id
 * as a FutureTask in the session's activeRPCs cache, so a repeated id long-polls the stored result
 * instead of running again. executeRPC0 installs the session's classloader, job group, local
 * properties, token and credentials, then calls execute0, which dispatches on the request kind;
 * all thread state is restored afterwards. Sessions are held in two Guava caches:
 * userSessionMapping for client-keyed lookups and sessionLookupCache for lookups by the server
 * session id that code reads back from the SESSION_UUID_PROP local property. Removal from the
 * first cache invalidates the second and cancels the session's jobs.
 */
package com.nortevik.service

import java.io.File
import java.util.{Properties, UUID}
import java.util.concurrent._

import scala.collection.JavaConverters._
import scala.concurrent.duration._

import com.nortevik.spark.util.TagDefinitions
import com.nortevik.spark.DatabricksSparkConf
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.spark.util.{SparkClientContext, SparkServerContext}
import com.nortevik.sql.acl.PassthroughUtils
import com.nortevik.sql.acl.TokenConf
import com.google.common.cache.{Cache, CacheBuilder, RemovalNotification}
import com.google.common.base.Ticker
import com.google.common.util.concurrent.{ExecutionError, UncheckedExecutionException}
import org.apache.commons.io.FileUtils

import org.apache.spark.SparkConfEdge.SparkConfEdgeOps
import org.apache.spark.api.python.PythonSecurityUtils
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.credentials.CredentialContext
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.catalyst.analysis.DBConnectFunctionRegistry
import org.apache.spark.sql.catalyst.catalog.TemporaryViewRelation
import org.apache.spark.sql.catalyst.plans.logical.proto.{DataFrameReadSpec, RDDPartition}
import org.apache.spark.sql.catalyst.plans.logical.requests._
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.util.{CaseInsensitiveStringMap, ProtoSerializer, RememberedExecution}
import org.apache.spark.sql.Dataset
import org.apache.spark.sql.{DatasetEdge => Dataset}
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import org.apache.spark.util.{AccumulatorContextEdge => AccumulatorContext, AccumulatorV2, ChildFirstURLClassLoader, DatabricksUtils, DoubleAccumulator, LongAccumulator, MutableURLClassLoader, UtilsEdge => Utils}
import org.apache.spark.{JobExecutionStatus, SparkConf, SparkContext, SparkEnv, TaskContext}
import org.apache.spark.sql.SparkSessionEdge._
import org.apache.spark.SparkContextEdge._
import org.apache.spark.SparkEnvEdge._
import org.apache.spark.broadcast.BroadcastManagerEdge._

// Per-user state, shared by all sessions of the same user.
case class UserState(userId: Long, userName: String) {

  /** Map of client temp id -> server broadcast id */
  val broadcastIdMap = new ConcurrentHashMap[Long, Long]()

  /** Map of client temp id -> server accumulator id */
  val accumulatorIds = new ConcurrentHashMap[Long, Long]()
}

/**
 * Holds the lookup used while server-side code resolves a DataFrame read that an earlier
 * ResolveRelation request registered. It also holds the error text that executeRPC raises when
 * process isolation blocks the request.
 */
object SparkServiceRPCHandler {

  /**
   * Get or load a DataFrame previously registered with ResolveRelation request.
   */
  def getOrLoadAnonymousRelation(relationUuid: String, spec: DataFrameReadSpec): Dataset[Row] = {
    // Valid only inside the inRemoteExecute scope that executeRPC and executeRPC0 open, where
    // executeRPC0 has also set SESSION_UUID_PROP on the SparkContext.
    assert(SparkServerContext.inRemoteExecute.value, "Must be called on server side")
    // The session is found through a thread-local SparkContext property rather than a parameter,
    // so calling this outside an executeRPC0 request fails here.
    val serverSessionUuid =
      Option(SparkContext.getActive.get.getLocalProperty(SparkClientContext.SESSION_UUID_PROP))
          .getOrElse {
             throw new IllegalStateException("No server session uuid property set")
           }
    // Uses the server-id cache of the handler held by SparkServiceRPCServer; a session already
    // removed from userSessionMapping is gone from this cache too, so the lookup throws.
    val sessionHolder =
      Option(SparkServiceRPCServer.handler.sessionLookupCache.getIfPresent(serverSessionUuid))
          .getOrElse {
            throw new IllegalStateException("No session found with uuid: " + serverSessionUuid)
          }

    try {
      // Guava runs the loader at most once per relationUuid in this session, and concurrent
      // callers for the same key wait for that load. A later call with the same uuid returns the
      // cached Dataset and ignores the spec passed with it.
      sessionHolder.anonymousRelationCache.get(relationUuid, new Callable[Dataset[Row]] {
        override def call(): Dataset[Row] = {
          val serializer = ProtoSerializer.newInstance()
          val reader = sessionHolder.session.read
          if (spec.userSpecifiedSource.isDefined) {
            // DataFrameReader setters change the reader in place, so their return values can be
            // ignored.
            reader.format(spec.getUserSpecifiedSource)
          }
          if (spec.userSpecifiedSchema.isDefined) {
            reader.schema(serializer.deserializeStructType(spec.getUserSpecifiedSchema))
          }
          if (spec.extraOptions.nonEmpty) {
            reader.options(ProtoSerializer.deserializeStringMap(spec.extraOptions))
          }
          // Source "delta" or "tahoe" with exactly one path uses the single-argument load, e.g.
          // paths ["/t"] with source delta gives load("/t"). Two paths, or a parquet source, take
          // the varargs load.
          if (spec.paths.length == 1 && Set("delta", "tahoe").contains(spec.getUserSpecifiedSource)) {
            // Delta sources with a single path are loaded through the single-path overload
            reader.load(spec.paths.head)
          } else {
            reader.load(spec.paths: _*)
          }
        }
      })
    } catch {
      // Guava wraps loader failures: checked exceptions in ExecutionException, runtime ones in
      // UncheckedExecutionException, Errors in ExecutionError. Rethrowing the cause passes the
      // reader's own error to the caller.
      case e: ExecutionException => throw e.getCause
      case e: UncheckedExecutionException => throw e.getCause
      case e: ExecutionError => throw e.getCause
    }
  }

  /**
   * Raised by the require in executeRPC when process isolation is on without the DB Connect
   * process-isolation setting.
   */
  val NOT_SUPPORTED_WITH_PROCESS_ISOLATION_MSG = "Databricks Connect is not yet supported " +
    "on the cluster with process isolation enabled"
}

/**
 * Core logic for handling SparkService requests.
 *
 * Requests are grouped by client session key. Separate sessions have separate SparkSession
 * instances, which enables per-session conf, temp views, and added jars.
 */
class SparkServiceRPCHandler(
    conf: SparkConf = SparkEnv.get.conf,
    clock: Ticker = Ticker.systemTicker,
    overrideSessionConfs: Map[String, String] = Map()) extends org.apache.spark.internal.Logging {

  /** Cache for (user id, client session id) -> service session object. */
  val userSessionMapping: Cache[(Long, String), SessionHolder] =
    // Bounded by the configured size and expiring after the configured idle time, measured with
    // the injected clock. The removal listener runs for every removal cause, including size
    // eviction, expiry and invalidateAll from reset. Guava calls it during cache maintenance on a
    // reading or writing thread, not at the moment of expiry.
    cacheBuilder(conf.get(DatabricksSQLConf.SPARK_SERVICE_SERVER_SESSION_CACHE_SIZE),
      conf.get(DatabricksSQLConf.SPARK_SERVICE_SERVER_SESSION_TIMEOUT_SECONDS))
      .removalListener((message: RemovalNotification[(Long, String), SessionHolder]) => {
        val holder = message.getValue
        val sessionId = holder.sessionId
        // Keeps the server-id cache in step, so getSessionWithServerIdIfPresent and
        // getOrLoadAnonymousRelation stop finding a session the client mapping has dropped.
        sessionLookupCache.invalidate(sessionId)
        // In low-privilege mode each SessionHolder created an OS user when it was built. A nonzero
        // return code from deleting that user is only logged, so the rest of the cleanup still
        // runs.
        if (conf.get(DatabricksSparkConf.PythonSecurity.SHOULD_RUN_AS_LOW_PRIVILEGE_USER)) {
          val retCode = DatabricksUtils.userUtils.deleteUser(holder.pythonUsername)
          if (retCode != 0) {
            logError(s"failed to delete the python user, ret code: $retCode")
          }
        }
        logInfo(s"Invalidating user session $sessionId," +
          s"the Guava Cache RemovalCause is: ${message.getCause}")
        // executeRPC0 uses the session id as the job group, so this cancels exactly that session's
        // jobs. It is skipped once the context is stopped.
        if (!holder.session.sparkContext.isStopped) {
          holder.session.sparkContext.cancelJobGroup(sessionId)
        }
      })
      .build[(Long, String), SessionHolder]()

  /** Cache for service session id -> service session object. */
  private[service] val sessionLookupCache: Cache[String, SessionHolder] =
    // Sizes of -1 turn off both the limit and expiry, so entries leave only when the removal
    // listener of userSessionMapping invalidates them.
    cacheBuilder(-1, -1).build[String, SessionHolder]()

  /** Cache for user states that is keyed by user id. */
  val userStates: Cache[java.lang.Long, UserState] =
    // No size limit; an entry expires after 43200 s (12 h) without access, and every
    // getOrCreateIsolatedSession call refreshes it.
    cacheBuilder(-1, 3600 * 12).build[java.lang.Long, UserState]()

  /** Timeout for "remembered executions" e.g. RDD evaluations. */
  private val rddCacheTimeoutSeconds =
    // Used both as the expiry of each session's rememberedExecutions and to compute the expiration
    // times that pollStatuses reports to the client.
    conf.get(DatabricksSQLConf.SPARK_SERVICE_SERVER_RDD_CACHE_TIMEOUT_SECONDS)

  /**
   * invalidateAll fires the removal listener for every session, which also empties the matching
   * sessionLookupCache entries. A new JVM id makes requests carrying the old remoteJvmId fail the
   * check in executeRPC0 when that check is enabled.
   */
  def reset(): Unit = {
    userSessionMapping.invalidateAll()
    SparkServiceImpl._thisJvmId = UUID.randomUUID().toString
  }

  /**
   * Execute an incoming SparkService RPC.
   */
  def executeRPC(rpc: SparkServiceRPC, userCtx: SparkServiceUserContext): SparkServiceResponse = {
    val rpcId = rpc.rpcId
    // Any Throwable from the checks or from executeRPC0 becomes an ErrorResponse. The FutureTask
    // therefore completes normally, and the server version and git hash are attached to both
    // success and error responses.
    val computeResult = new Callable[SparkServiceResponse] {
      override def call(): SparkServiceResponse = {
        val resp = try {
          // Reached only when no task is stored under this id, or the RPC has no id, so the
          // earlier result is lost and the client is told to resend.
          require(
            !rpc.getIsRetry, s"Result for RPC ${rpcId} lost, please retry your request.")
          val passthroughPreview =
            conf.get(DatabricksSparkConf.PythonSecurity.ENABLE_DBCONNECT_PROCESS_ISOLATION)
          // With process isolation enabled, the request is rejected unless
          // ENABLE_DBCONNECT_PROCESS_ISOLATION is also set.
          require(!conf.get(DatabricksSparkConf.PythonSecurity.ENABLE_PROCESS_ISOLATION) ||
            passthroughPreview, SparkServiceRPCHandler.NOT_SUPPORTED_WITH_PROCESS_ISOLATION_MSG)
          executeRPC0(rpc, userCtx)
        } catch {
          case e: Throwable =>
            new SparkServiceResponse().withErrorResponse(new ErrorResponse()
              .withException(ProtoSerializer.newInstance().serializeException(e)))
        }
        resp
          .withServerVersion(SparkServerContext.serverVersion)
          .withServerGitHash(SparkServerContext.serverGitHash)
      }
    }

    // The flag covers the whole call, including the long-poll wait, so server-side code such as
    // getOrLoadAnonymousRelation can assert that it runs inside a remote request.
    SparkServerContext.inRemoteExecute.withValue(true) {
      // Requests with an id are deduplicated per session through activeRPCs; requests without an
      // id run directly and are not cached.
      val response: SparkServiceResponse = if (rpcId.isDefined) {
        // The session is resolved here, before any state is installed; executeRPC0 looks it up
        // again and hits the same cache entry.
        val sessionHolder = getOrCreateIsolatedSession(rpc, userCtx)
        Option(sessionHolder.activeRPCs.getIfPresent(rpcId.get)) match {
          case Some(task) =>
            logInfo("Client long-poll for running RPC: " + rpcId)
            try {
              // A task found here was started by an earlier call with the same id. The caller
              // waits up to the long-poll timeout; on timeout it gets TryAgain and must poll
              // again, while the task keeps running.
              task.get(
                conf.get(DatabricksSQLConf.SPARK_SERVICE_SERVER_LONG_POLL_TIMEOUT_SECONDS),
                TimeUnit.SECONDS)
            } catch {
              case _: TimeoutException =>
                logInfo("Telling client to retry poll for RPC: " + rpcId)
                new SparkServiceResponse()
                  .withTryAgainResponse(new TryAgainResponse())
                  .withServerVersion(SparkServerContext.serverVersion)
                  .withServerGitHash(SparkServerContext.serverGitHash)
            }

          case None =>
            logInfo("Starting task for RPC: " + rpcId)
            // The task is stored before it runs, so a concurrent request with the same id finds it
            // and blocks in get instead of starting a second execution. activeRPCs holds soft
            // values, so memory pressure can drop the entry, and a later retry then hits the
            // require in computeResult.
            val task = new FutureTask[SparkServiceResponse](computeResult)
            sessionHolder.activeRPCs.put(rpcId.get, task)
            // Run the task in the current thread.
            task.run()
            // mostRecentRPC has a maximum size of 1 and holds a strong reference to the latest
            // finished task, so that result outlives collection of the soft value in activeRPCs.
            sessionHolder.mostRecentRPC.put(rpcId.get, task)
            // computeResult turns failures into responses, so get returns the response produced by
            // run above.
            task.get()
        }
      } else {
        computeResult.call()
      }
      response
    }
  }

  /**
   * Execute an incoming SparkService RPC.
   *
   * This method assumes the Spark session is ready to be initialized from the given request.
   */
  def executeRPC0(rpc: SparkServiceRPC, userCtx: SparkServiceUserContext): SparkServiceResponse = {
    // Sets the flag again, because this method is also called directly without going through
    // executeRPC.
    SparkServerContext.inRemoteExecute.withValue(true) {
      // Service tab polling runs in a separate codepath.
      if (rpc.request.isPollStatuses) {
        // Status polls skip the JVM-id check, option application and thread-state setup. They only
        // report on the client's session if one exists.
        return pollStatuses(rpc.getSessionUuid, rpc.request.pollStatuses.get,
          userCtx, rpc.remoteJvmId)
      }

      // This is a client request; check we're talking to the right server.
      if (conf.get(DatabricksSQLConf.SPARK_SERVICE_SERVER_CHECK_JVM_ID)) {
        // Throws when the client sent no JVM id or a different one, e.g. after reset assigned a
        // new id. The client receives the current id in poll responses.
        if (!rpc.remoteJvmId.contains(SparkServiceImpl.thisJvmId)) {
          throw new ServerJvmMismatchException()
        }
      }

      // Retrieve the right Spark session to use.
      val prevSession = SparkSession.getActiveSession
      // Saved for the outer finally, since the RPC thread may serve other sessions next.
      val prevClassLoader = Thread.currentThread().getContextClassLoader()
      try {
        val sessionHolder = getOrCreateIsolatedSession(rpc, userCtx)
        // Sets the client's session options and unsets any option applied by the previous request
        // but missing from this one.
        sessionHolder.applyOptions(
          ProtoSerializer.deserializeStringMap(rpc.sessionOptions))
        logInfo(s"ClassLoader: ${sessionHolder.classLoader}")
        logInfo(s"Setting classloader with urls: ${sessionHolder.classLoader.getURLs.toSeq}")

        // Makes classes and jars synced for this session visible to deserialization and execution
        // on this thread.
        Thread.currentThread().setContextClassLoader(sessionHolder.classLoader)
        val session = sessionHolder.session

        // The group id is the session id, so cancelJobGroup in the removal listener reaches these
        // jobs and can interrupt their tasks. activeStages matches running jobs on this prefix.
        session.sparkContext.setJobGroup(
          sessionHolder.sessionId,
          s"DB Connect execution from ${rpc.getUser}@${rpc.getHost}",
          interruptOnCancel = true)

        if (rpc.callSite.isDefined) {
          session.sparkContext.setCallSite(
            ProtoSerializer.newInstance().deserializeCallSite(rpc.getCallSite))
        }
        // Switches the database only when the client sent one and it differs from the current one.
        if (rpc.currentDatabase.nonEmpty &&
            session.sessionState.catalog.getCurrentDatabase != rpc.currentDatabase.get) {
          session.sessionState.catalog.setCurrentDatabase(rpc.currentDatabase.get)
        }
        SparkSession.setActiveSession(session)

        // Save the local properties so they can be restored after the request.
        val prevProps = session.sparkContext.getLocalProperties.clone().asInstanceOf[Properties]
        // Starts empty so the inner finally can call removeCredentials even if a failure happens
        // before passthrough credentials are added.
        var credentialUuids: List[String] = List()
        try {
          val localPropertiesFromCli = ProtoSerializer.deserializeStringMap(rpc.localProperties)
          // Token keys are not taken over from the client's local properties.
          localPropertiesFromCli.foreach {
            // Token keys are skipped here. The token is chosen below from the user context or
            // these same values and set only under TOKEN_KEY.
            case (k, _) if k == TokenConf.TOKEN_KEY || k == TokenConf.NON_UC_TOKEN_KEY =>
            case (k, v) => session.sparkContext.setLocalProperty(k, v)
          }

          // Overwrite the inheritable API URL with the one from the user context.
          userCtx.webappApiUrlOpt.foreach { url =>
            session.sparkContext.setLocalProperty(SparkContext.API_URL_PROPERTY, url)
            // Also stored as an inherited CredentialContext property, besides the local property.
            CredentialContext.putInheritedProperty(SparkContext.API_URL_PROPERTY, url)
          }

          // The pool name comes from the session id's hashCode, e.g. a hash of -42 gives
          // "pool--42". Sessions whose ids share a hash share a pool.
          session.sparkContext.setLocalProperty(
            "spark.scheduler.pool", "pool-" + sessionHolder.sessionId.hashCode)
          // getOrLoadAnonymousRelation, mapAccumulatorId and registerAccumulator read this
          // property to find the session again.
          session.sparkContext.setLocalProperty(
            SparkClientContext.SESSION_UUID_PROP, sessionHolder.sessionId)
          session.sparkContext.setLocalProperty(
            DatabricksUtils.ISOLATION_ID_PROPERTY, sessionHolder.sessionId)
          session.sparkContext.setLocalProperty(
            SparkContext.DATABRICKS_WORKLOAD_NAME_PROPERTY, "sparkServiceRpcCalls")
          // The workload id is empty when the RPC carries no id.
          session.sparkContext.setLocalProperty(
            SparkContext.DATABRICKS_WORKLOAD_ID_PROPERTY, rpc.rpcId.getOrElse(""))

          // The conf string is parsed with toBoolean, so any value other than true or false
          // (ignoring case) throws.
          val shouldCheckToken = session.conf
            .get(DatabricksSQLConf.SPARK_SERVICE_CHECK_TOKEN_AVAILABLE.key)
            .toBoolean
          val isUcEnabled = session.conf.get(
            DatabricksSparkConf.UnityCatalog.UNITY_CATALOG_ENABLED)
          val nonUcTokenPresent = localPropertiesFromCli.get(TokenConf.NON_UC_TOKEN_KEY).nonEmpty
          val maybeUcTokenPresent = localPropertiesFromCli.get(TokenConf.TOKEN_KEY).nonEmpty
          // On a UC cluster, a client that sent TOKEN_KEY without NON_UC_TOKEN_KEY is rejected.
          // Sending both, or neither, passes this check.
          if (isUcEnabled && !nonUcTokenPresent && maybeUcTokenPresent) {
            throw new IllegalStateException(s"Spark session processed with an API token but " +
              s"no parallel unprivileged token on a UC cluster.")
          }

          // Use the token from the user context, falling back to the client's local properties.
          val fallbackTokenOpt = localPropertiesFromCli.get(TokenConf.NON_UC_TOKEN_KEY).orElse {
            localPropertiesFromCli.get(TokenConf.TOKEN_KEY)
          }
          // Precedence: user-context token, then the client's NON_UC_TOKEN_KEY, then the client's
          // TOKEN_KEY. E.g. with no user-context token and both client keys present, the non-UC
          // value is set under TOKEN_KEY.
          val tokenOpt = userCtx.tokenOpt.orElse(fallbackTokenOpt)
          // With checking enabled, a missing token fails the whole request before any execution.
          if (shouldCheckToken && tokenOpt.isEmpty) {
            throw new IllegalStateException(
              s"Token not available for Databricks-Connect server. This can be " +
                s"resolved by enabling " +
                s"`databricks.webapp.portForwardingProxy.tokenEnabled` " +
                s"on the webapp or setting the local property spark.databricks.token " +
                s"or spark.databricks.non.uc.token " +
                s"on the client side.")
          }
          tokenOpt.foreach { x =>
            session.sparkContext.setLocalProperty(TokenConf.TOKEN_KEY, x)
          }

          val credentialConf = DatabricksSparkConf.PythonSecurity.ENABLE_CREDENTIAL_PASSTHROUGH
          // Passthrough puts credentials from the user context into CredentialContext. The
          // returned ids are removed in the finally below, so they last only for this request; an
          // assumed role is copied if the session conf has one.
          if (conf.get(credentialConf)) {
            credentialUuids =
              PassthroughUtils.putCredsInCredentialContext(conf, userCtx.extraProperties)
            session.conf
              .getOption(DatabricksSQLConf.CREDENTIAL_ASSUMED_ROLE.key)
              .foreach(x => CredentialContext.putInheritedProperty(
                CredentialContext.INHERITED_PROPERTY_IAM_ROLE_KEY, x))
          }
          // Passes the OS user name and uid created when the SessionHolder was built, so Python
          // work runs as that user.
          if (conf.get(DatabricksSparkConf.PythonSecurity.SHOULD_RUN_AS_LOW_PRIVILEGE_USER)) {
            session.sparkContext.setLocalProperty(
              PythonSecurityUtils.PYTHON_USERNAME_PROPERTY, sessionHolder.pythonUsername)
            session.sparkContext.setLocalProperty(
              PythonSecurityUtils.PYTHON_UID_PROPERTY, sessionHolder.pythonUserId)
          }
          logInfo("Classloader stack: " +
            Utils.getClassLoaderList(Thread.currentThread().getContextClassLoader).toString)
          execute0(rpc, sessionHolder)
        } finally {
          // Removes this request's credentials, then restores the property snapshot taken before
          // the request. Token, session id, pool and client properties therefore don't carry over
          // to the next request on this thread.
          CredentialContext.removeCredentials(credentialUuids)
          session.sparkContext.setLocalProperties(prevProps)
        }
      } finally {
        // Runs even if session lookup or option application failed. It restores the classloader,
        // clears the call site and restores or clears the active session.
        Thread.currentThread().setContextClassLoader(prevClassLoader)
        SparkSession.active.sparkContext.clearCallSite()
        if (prevSession.isDefined) {
          SparkSession.setActiveSession(prevSession.get)
        } else {
          SparkSession.clearActiveSession()
        }
      }
    }
  }

  /** Return job progress info for the web UI. */
  private def pollStatuses(
      clientUUID: String,
      req: PollStatusesRequest,
      userCtx: SparkServiceUserContext,
      expectedJvmId: Option[String]): SparkServiceResponse = {
    // A missing session is allowed; the response then has empty remembered executions,
    // accumulators and stages.
    val holderOpt = getSessionWithClientIdIfPresent(clientUUID, userCtx)

    val (hadoopConfs, serverConfs) =
      // A client that already names this JVM gets no configs back. Any other client, including one
      // with no id, receives fs-prefixed Hadoop confs and the server conf map.
      if (expectedJvmId.contains(SparkServiceImpl.thisJvmId)) {
        // The client already talks to this JVM, so the confs are not sent again.
        (Map.empty[String, String], Map.empty[String, String])
      } else {
        val baseHadoopConfs =
          // "^fs.*" keeps keys that begin with "fs"; the dot is a regex wildcard.
          SparkSession.active.sessionState.newHadoopConf().getValByRegex("^fs.*").asScala
        val hadoopConfs =
          if (conf.get(DatabricksSparkConf.PythonSecurity.ENABLE_CREDENTIAL_PASSTHROUGH)) {
            // Under credential passthrough each value goes through the credential redactor before
            // leaving the server.
            val redactor = SparkEnv.get.credentialRedactor
            baseHadoopConfs.mapValues(redactor.redact(_)).toMap
          } else {
            baseHadoopConfs.toMap
          }
        val serverSparkConfs = SparkServiceConf.getServerConfMap(conf)
        (hadoopConfs, serverSparkConfs)
      }

    val rememberedRdds = holderOpt.map { holder =>
      holder.rememberedExecutions.asMap().asScala.map { case (key, execution) =>
        // Report an expiration time ten seconds before the server-side timeout.
        val lastAccessTime = execution.lastAccessTime
        // The time is added as milliseconds, e.g. last access 1,000,000 and timeout 600 s gives
        // 1,000,000 + 590,000 = 1,590,000. The client thus drops an execution 10 s before the
        // server cache may expire it.
        val clientSideExpirationTime =
          lastAccessTime + (rddCacheTimeoutSeconds - 10).seconds.toMillis
        key -> clientSideExpirationTime
      }.toMap
    }.getOrElse(Map.empty)

    // Always returns thisJvmId, which the client sends back as remoteJvmId to pass the check in
    // executeRPC0 and to skip resending configs.
    new SparkServiceResponse().withPollStatusesResponse(
      new PollStatusesRequest.Response(
        hadoopConfs = ProtoSerializer.serializeStringMap(hadoopConfs),
        serverConfs = ProtoSerializer.serializeStringMap(serverConfs))
        .withRemoteJvmId(SparkServiceImpl.thisJvmId)
        .withRememberedExecutionIds(ProtoSerializer.serializeStringLongMap(rememberedRdds))
        .withAccumulatorValues(holderOpt.map(_.getAccumulatorValues(req.accumulatorIds))
          .getOrElse(Seq()))
        .withStageData(holderOpt.map(activeStages).getOrElse(Seq()))
    )
  }

  /** Return a filtered list of active stages for a given session. */
  private def activeStages(holder: SessionHolder): Seq[StageData] = {
    // The active session's SparkContext is the one all sessions share, so its status store lists
    // jobs of every session.
    val sc = SparkSession.active.sparkContext

    val stages = sc.statusStore.activeStages()
    // Only running jobs count. Their stage ids are kept when the job group starts with this
    // session's id, as set by setJobGroup in executeRPC0.
    val jobs = sc.statusStore.jobsList(List(JobExecutionStatus.RUNNING).asJava)
    val filteredStageIds = jobs.flatMap { job =>
      if (job.jobGroup.isDefined && job.jobGroup.get.startsWith(holder.sessionId)) {
        job.stageIds
      } else {
        Seq()
      }
    }

    // Each kept stage is serialized with a new ProtoSerializer.
    stages.filter(s => filteredStageIds.contains(s.stageId))
      .map(s => ProtoSerializer.newInstance().serializeStageData(s))
  }

  /**
   * Look up the internal accumulator ID, or allocate a new one if one doesn't exist.
   */
  def mapAccumulatorId(originalId: Long): Long = {
    // Remaps ids only while a ProtoSerializer is deserializing; otherwise the id is returned
    // unchanged.
    if (ProtoSerializer.isDeserializing.value) {
      val serverSessionUUID = Option(SparkSession.active.sparkContext.getLocalProperty(
        SparkClientContext.SESSION_UUID_PROP)).getOrElse {
        throw new IllegalStateException("No server session uuid property set")
      }
      val holder = getSessionWithServerIdIfPresent(serverSessionUUID).getOrElse {
        throw new IllegalStateException("No active session found for " + serverSessionUUID)
      }
      // The map belongs to the user, so a client id maps to one server id across all of that
      // user's sessions. computeIfAbsent on ConcurrentHashMap allocates at most one id per client
      // id, e.g. client id 7 gets a fresh id once and the same id afterwards.
      holder.userState.accumulatorIds.computeIfAbsent(
        originalId,
        _ => AccumulatorContext.newId())
    } else {
      originalId
    }
  }

  /**
   * Register an accumulator so it won't be GCed until the client session is closed.
   */
  def registerAccumulator(acc: AccumulatorV2[_, _]): Unit = {
    // Like mapAccumulatorId, this finds the session through the SESSION_UUID_PROP local property,
    // so it only works inside a request set up by executeRPC0.
    val serverSessionUUID = Option(SparkSession.active.sparkContext.getLocalProperty(
      SparkClientContext.SESSION_UUID_PROP)).getOrElse {
      throw new IllegalStateException("No server session uuid property set")
    }
    val holder = getSessionWithServerIdIfPresent(serverSessionUUID).getOrElse {
      throw new IllegalStateException("No active session found for " + acc)
    }
    // The strong-reference cache has a configured size and idle expiry. getAccumulatorValues
    // re-puts each accumulator it reads, which refreshes its entry.
    holder.accumulatorStrongRefs.put(acc, true)
  }

  /**
   * Returns None for unknown or evicted server ids and rejects null.
   */
  def getIsolatedClassLoader(serverUUID: String): Option[ClassLoader] = {
    require(serverUUID != null)
    Option(sessionLookupCache.getIfPresent(serverUUID)) match {
      case Some(sessionHolder) =>
        Some(sessionHolder.classLoader)
      case None => None
    }
  }

  def getSessionWithClientIdIfPresent(
      clientUUID: String, userCtx: SparkServiceUserContext): Option[SessionHolder] = {
    // The key pairs user id with client session id, so the same client uuid sent by another user
    // maps to a different session, or to none.
    Option(userSessionMapping.getIfPresent((userCtx.userId, clientUUID)))
  }

  def getSessionWithServerIdIfPresent(serverUUID: String): Option[SessionHolder] = {
    Option(sessionLookupCache.getIfPresent(serverUUID))
  }

  /**
   * Fails with IllegalStateException when the session was never created or has been removed.
   */
  def getSessionWithServerIdOrThrow(serverUUID: String): SessionHolder = {
    Option(sessionLookupCache.getIfPresent(serverUUID)).getOrElse {
      throw new IllegalStateException("No session present for " + serverUUID)
    }
  }

  /**
   * Creates or refreshes the user state first, so every SessionHolder of one user shares it. Guava
   * runs the session loader at most once per key. The loader fills sessionLookupCache too, so both
   * caches hold a new session before any caller sees it.
   */
  private[service] def getOrCreateIsolatedSession(
      rpc: SparkServiceRPC, userCtx: SparkServiceUserContext): SessionHolder = {
    val userState =
      // Each call also refreshes the 12-hour idle timer of the user state.
      userStates.get(userCtx.userId, new Callable[UserState] {
        override def call(): UserState = UserState(userCtx.userId, userCtx.userName)
      })
    userSessionMapping.get((userCtx.userId, rpc.getSessionUuid), new Callable[SessionHolder] {
      override def call(): SessionHolder = {
        // If building the session or SessionHolder throws (e.g. creating the low-privilege user
        // fails), nothing is cached and the next request tries again.
        val newServerSession = newIsolatedSession(rpc)
        // Track active spark sessions
        val newSessionHolder = SessionHolder(userState, newServerSession)
        // Keyed by the new session's sessionUUID, the same value as SessionHolder.sessionId.
        sessionLookupCache.put(newServerSession.sessionUUID, newSessionHolder)
        newSessionHolder
      }
    })
  }

  /**
   * Builds a new session from the active one, so it shares the SparkContext but has its own conf
   * and temp views. Constructor-level overrides are applied before DB Connect functions are
   * registered.
   */
  private def newIsolatedSession(rpc: SparkServiceRPC): SparkSession = {
    logInfo("Creating SparkService session classloader." +
      s"Classloader stack: ${
        Utils.getClassLoaderList(Thread.currentThread().getContextClassLoader).toString
      }")
    val session = SparkSession.active.newSession()
    overrideSessionConfs.foreach { case (k, v) =>
      session.conf.set(k, v)
    }

    DBConnectFunctionRegistry.registerFunctions(session)

    session
  }

  /**
   * Execute an incoming SparkService RPC.
   *
   * This method assumes the Spark session is ready to be initialized from the given request.
   */
  private[nortevik] def execute0(
      rpc: SparkServiceRPC,
      sessionHolder: SessionHolder): SparkServiceResponse = {
    // One serializer serves every branch of this call.
    val serializer = ProtoSerializer.newInstance()
    // Every handler below receives these tags. The passthrough tag holds the raw process-isolation
    // conf string, "false" when unset.
    val tags = Map(
      TagDefinitions.TAG_USER_NAME -> rpc.getUser,
      TagDefinitions.TAG_HOST_NAME -> rpc.getHost,
      TagDefinitions.TAG_CLIENT_OS -> rpc.getOperatingSystem,
      TagDefinitions.TAG_DBCONNECT_SESSION_ID -> sessionHolder.sessionId,
      TagDefinitions.TAG_DBCONNECT_RPC_ID -> rpc.rpcId.getOrElse("unDefined"),
      TagDefinitions.TAG_USER_ID -> sessionHolder.userState.userId.toString,
      TagDefinitions.TAG_DBCONNECT_CLIENT_VERSION -> rpc.getVersionString,
      TagDefinitions.TAG_USER_ID -> sessionHolder.userState.userId.toString,
      TagDefinitions.TAG_DBCONNECT_AUTH_TYPE -> rpc.getAuthType,
      TagDefinitions.TAG_DBCONNECT_IDE_USED -> rpc.getIdeUsed,
      TagDefinitions.TAG_DBCONNECT_PASSTHROUGH_ENABLED ->
      conf.get("spark.databricks.pyspark.dbconnect.enableProcessIsolation",
        false.toString)
    )

    // Tests the request kind in this order and runs one branch. An unrecognized kind throws
    // UnsupportedOperationException, which executeRPC turns into an error response.
    if (rpc.request.isSyncState) {
      val req = rpc.request.syncState.get
      syncState(req, sessionHolder)
      new SparkServiceResponse().withSyncStateResponse(new SyncStateRequest.Response())

    } else if (rpc.request.isGetPlanInfo) {
      val req = rpc.request.getPlanInfo.get
      val planInfo = SparkServiceImpl.getPlanInfo(
        sessionHolder.session, serializer.deserializePlan(req.getPlan), tags)
      new SparkServiceResponse()
        .withGetPlanInfoResponse(new GetPlanInfoRequest.Response(Some(planInfo)))

    } else if (rpc.request.isExecutePlan) {
      val req = rpc.request.executePlan.get
      val internalRows = SparkServiceImpl.executePlan(
        sessionHolder.session, serializer.deserializePlan(req.getPlan), tags)
      new SparkServiceResponse().withExecutePlanResponse(
        new ExecutePlanRequest.Response(Some(internalRows)))

    } else if (rpc.request.isCatalogOperation) {
      val req = rpc.request.catalogOperation.get
      new SparkServiceResponse().withCatalogResponse(SparkServiceImpl.catalogOperation(req, tags))

    } else if (rpc.request.isCatalogOperationV2) {
      val req = rpc.request.catalogOperationV2.get
      new SparkServiceResponse()
        .withCatalogResponseV2(SparkServiceImpl.catalogOperationV2(req, tags))

    } else if (rpc.request.isSessionOperation) {
      val req = rpc.request.sessionOperation.get
      new SparkServiceResponse().withSessionResponse(
        SparkServiceImpl.sessionOperation(req, sessionHolder.sessionId, tags))

    } else if (rpc.request.isFileSystemOperation) {
      val req = rpc.request.fileSystemOperation.get
      new SparkServiceResponse()
        .withFileSystemResponse(SparkServiceImpl.fileSystemOperation(req, tags))

    } else if (rpc.request.isDbUtilsOperation) {
      val req = rpc.request.dbUtilsOperation.get
      new SparkServiceResponse().withDbUtilsOperationResponse(
        SparkServiceImpl.dbutilsOperation(sessionHolder.dbutils, req, tags))

    } else if (rpc.request.isResolveRelation) {
      val req = rpc.request.resolveRelation.get
      // A table spec resolves only the schema. A DataFrame read spec gets a fresh uuid, so the
      // loader in getOrLoadAnonymousRelation always runs here; later plans refer to the relation
      // by the returned uuid.
      if (req.getRelationSpec.spec.isTable) {
        val relationSpec = req.getRelationSpec
        val tt = relationSpec.timeTravelInfo.map(serializer.deserializePlaceholderTimeTravelInfo)
        val options = ProtoSerializer.deserializeStringMap(relationSpec.options)

        val schema = SparkServiceImpl.resolveRelationSchema(
          serializer.deserializeTableIdent(relationSpec.getTable),
          tt,
          new CaseInsensitiveStringMap(options.asJava),
          tags
        )
        new SparkServiceResponse().withResolveRelationResponse(
          new ResolveRelationRequest.Response().withSchema(serializer.serializeStructType(schema))
        )
      } else if (req.getRelationSpec.spec.isDataFrameReadSpec) {
        val spec = req.getRelationSpec.getDataFrameReadSpec
        val uuid = UUID.randomUUID().toString
        // Relies on SESSION_UUID_PROP and inRemoteExecute, both set by executeRPC0 before execute0
        // runs.
        val df = SparkServiceRPCHandler.getOrLoadAnonymousRelation(uuid, spec)
        new SparkServiceResponse().withResolveRelationResponse(
          new ResolveRelationRequest.Response().withUuid(uuid)
            .withSchema(serializer.serializeStructType(df.schema)))
      } else {
        throw new UnsupportedOperationException
      }

    } else if (rpc.request.isExecuteRdd) {
      val req = rpc.request.executeRdd.get
      // The client's output function is deserialized and cast to a function of TaskContext and
      // partition iterator. Each returned (index, data) pair is serialized into one RDDPartition.
      val partitions = SparkServiceImpl.executeRDD(
        sessionHolder.session,
        serializer.deserializeRDD(req.getRdd),
        serializer.deserializeObject(req.getOutputFunc).asInstanceOf[
          (TaskContext, Iterator[_]) => Any],
        req.partitions,
        serializer.deserializeCallSite(req.getCallSite),
        tags)
      new SparkServiceResponse().withExecuteRddResponse(
        new ExecuteRDDRequest.Response(partitions.map {
          case (i, data) => new RDDPartition(
            Some(i), Some(serializer.serializeObject(data)))
        }))

    } else {
      throw new UnsupportedOperationException
    }
  }

  /** Synchronize session artifacts from the client. */
  protected[service] def syncState(
      req: SyncStateRequest,
      sessionHolder: SparkServiceRPCHandler#SessionHolder): Unit = {
    // Write class files to the shared class dir
    if (!conf.get(DatabricksSparkConf.PythonSecurity.ENABLE_PROCESS_ISOLATION)) {
      // Class files go into the REPL output dir that the session classloader already reads.
      // sharedClassDir.get throws when spark.repl.class.outputDir is unset and class files are
      // sent.
      req.classFileContents.foreach { file =>
        writeFile(
          sessionHolder.sharedClassDir.get, file.relativePath.get, file.contents.get.toByteArray)
      }

      // Write jar files to disk and add to the session class loader, overwriting any existing.
      req.jarFileContents.foreach { jar =>
        // Encode the library name with the session id to avoid collision between different sessions
        val destPath =
          // Encoding the session id into the name gives two sessions uploading the same jar name
          // different files.
          DatabricksUtils.encodeIsolatedLibraryName(jar.relativePath.get, sessionHolder.sessionId)
        val file = writeFile(
          sessionHolder.isolatedClassDir, destPath, jar.contents.get.toByteArray)
        // addJar makes the jar available to executors, and addURL makes it visible to this
        // session's classloader on the driver.
        sessionHolder.session.sparkContext.addJar(file.getAbsolutePath)
        sessionHolder.classLoader.addURL(file.toURI.toURL)
        logInfo(s"Called addJar on ${file}")
      }
      // Write spark files to disk and add them to the Spark context, overwriting any existing.
      req.sparkFileContents.foreach { sparkFile =>
        // Encode the library name with the session id to avoid collision between different sessions
        val destPath =
          DatabricksUtils.encodeIsolatedLibraryName(sparkFile.relativePath.get, sessionHolder.
            sessionId)
        val file = writeFile(
          sessionHolder.isolatedFilesDir, destPath, sparkFile.contents.get.toByteArray)
        sessionHolder.session.sparkContext.addFile(file.getAbsolutePath)
        logInfo(s"Called addFile on $file")
      }
    } else {
      // Categories are checked in order, so the first non-empty one fails the sync with a
      // RuntimeException after a warning; broadcasts and temp views in the same request are then
      // not processed.
      if (req.classFileContents.nonEmpty) {
        logWarning(
          s"Session(${sessionHolder.sessionId}) tried to upload class files " +
            s"but process isolation is enabled.")
        sys.error("Can't upload class files when process isolation is enabled on the cluster")
      }
      if (req.jarFileContents.nonEmpty) {
        logWarning(
          s"Session(${sessionHolder.sessionId}) tried to upload jar files " +
            s"but process isolation is enabled.")
        sys.error("Can't upload jars when process isolation is enabled on the cluster")
      }
      if (req.sparkFileContents.nonEmpty) {
        logWarning(
          s"Session(${sessionHolder.sessionId}) tried to upload spark files " +
            s"but process isolation is enabled.")
        sys.error("Can't upload files when process isolation is enabled on the cluster")
      }
    }
    // Register any new broadcast variables from the client.
    req.newBroadcasts.foreach { broadcast =>
      // Rebuilds the broadcast from the client's blocks and records client id to server id in the
      // per-user map. The broadcast is also kept in the session queue and registered with the
      // context cleaner, if one exists.
      val bc = SparkEnv.get.broadcastManager.newBroadcastFromBlocks(
        broadcast.blocks.map(_.asReadOnlyByteBuffer()).toArray,
        ProtoSerializer.newInstance().deserializeClassTag(broadcast.getClassTag))
      sessionHolder.broadcasts.add(bc)
      sessionHolder.userState.broadcastIdMap.put(broadcast.id.get, bc.id)
      sessionHolder.session.sparkContext.cleaner.foreach(_.registerBroadcastForCleanup(bc))
    }

    // Adding replaces an existing view of the same name. A TemporaryViewRelation goes straight to
    // the catalog; other plans are wrapped in a Dataset first. An op that is neither add nor drop
    // ends in a MatchError.
    req.tempViewRequests.foreach { tempViewReq =>
      tempViewReq.op match {
        case op if op.isAddTempView =>
          val addReq = op.addTempView.get
          ProtoSerializer.newInstance().deserializePlan(addReq.plan.get) match {
            case relation: TemporaryViewRelation =>
              sessionHolder.session.sessionState.catalog.createTempView(
                addReq.tableName.get, relation, overrideIfExists = true)
            case plan =>
              Dataset.ofRows(sessionHolder.session, plan)
                .createOrReplaceTempView(TableIdentifier(addReq.tableName.get).quotedString)
          }
        case op if op.isDropTempView =>
          val dropReq = op.dropTempView.get
          sessionHolder.session.sessionState.catalog.dropTempView(dropReq.getTableName)
      }
    }
  }

  /**
   * Resolves relativePath under dir. The canonical path must start with dir's absolute path plus
   * "/", so "../x.jar" fails the require. FileUtils creates missing parent dirs and overwrites
   * existing content.
   */
  private def writeFile(dir: File, relativePath: String, contents: Array[Byte]): File = {
    val path = new File(dir, relativePath)
    require(path.getCanonicalPath.startsWith(dir.getAbsolutePath + "/"), path)
    if (!path.exists()) {
      logInfo("Writing synced file to " + path)
    } else {
      logDebug("Overwriting existing synced file at " + path)
    }
    FileUtils.writeByteArrayToFile(path, contents)
    path
  }

  /** Util function for applying default cache settings. */
  private def cacheBuilder(cacheSize: Int, timeoutSeconds: Int): CacheBuilder[Object, Object] = {
    // Negative size or timeout turns that limit off. The clock parameter drives expiry timing.
    var cacheBuilder = CacheBuilder.newBuilder().ticker(clock)
    if (cacheSize >= 0) {
      cacheBuilder = cacheBuilder.maximumSize(cacheSize)
    }
    if (timeoutSeconds >= 0) {
      // Guava builder methods modify and return the same builder, so the result needs no
      // reassignment.
      cacheBuilder.expireAfterAccess(timeoutSeconds, TimeUnit.SECONDS)
    }
    cacheBuilder
  }

  /**
   * Built inside the getOrCreateIsolatedSession loader, with fields initialized in order.
   * Construction builds the classloader from the calling thread's context loader and, in
   * low-privilege mode, creates an OS user; a failure there leaves the session uncached.
   */
  case class SessionHolder(
      userState: UserState,
      session: SparkSession) {

    /** The last set of options applied to the session. */
    private var appliedOptions: Map[String, String] = Map()

    /** Running and recently completed RPCs, looked up when a client polls for a result. */
    val activeRPCs: Cache[String, Future[SparkServiceResponse]] = cacheBuilder(
      -1, conf.get(DatabricksSQLConf.SPARK_SERVICE_SERVER_RPC_CACHE_TIMEOUT_SECONDS))
      .softValues().build[String, Future[SparkServiceResponse]]()

    /** Tracks the most recent RPC of the session. */
    val mostRecentRPC: Cache[String, Future[SparkServiceResponse]] = cacheBuilder(
      1, conf.get(DatabricksSQLConf.SPARK_SERVICE_SERVER_RPC_CACHE_TIMEOUT_SECONDS))
      .build[String, Future[SparkServiceResponse]]()

    /** Cache of anonymous relations (DataFrame reads) that we can refer to by ID. */
    val anonymousRelationCache: Cache[String, Dataset[Row]] =
      // Size and idle timeout come from conf; getOrLoadAnonymousRelation fills it, keyed by
      // relation uuid.
      cacheBuilder(conf.get(DatabricksSQLConf.SPARK_SERVICE_SERVER_SESSION_RELATION_CACHE_SIZE),
        conf.get(DatabricksSQLConf.SPARK_SERVICE_SERVER_SESSION_RELATION_CACHE_TIMEOUT_SECONDS))
        .build[String, Dataset[Row]]()

    /** Results memoized from previous executions (ExecuteRDD requests). */
    val rememberedExecutions: Cache[String, RememberedExecution] = cacheBuilder(
      conf.get(DatabricksSQLConf.SPARK_SERVICE_SERVER_RDD_CACHE_SIZE),
      rddCacheTimeoutSeconds
    ).build[String, RememberedExecution]()

    /** Keep references to broadcasts around so we can clean up. */
    val broadcasts = new ConcurrentLinkedQueue[Broadcast[_]]()

    /** Keep references accumulators around so they won't be GCed prematurely. */
    val accumulatorStrongRefs = cacheBuilder(
      conf.get(DatabricksSQLConf.SPARK_SERVICE_SERVER_ACCUMULATOR_CACHE_SIZE),
      conf.get(DatabricksSQLConf.SPARK_SERVICE_SERVER_ACCUMULATOR_CACHE_TIMEOUT_SECONDS)
    ).build[AccumulatorV2[_, _], java.lang.Boolean]()

    /** Directory where class files should be synced, if applicable. */
    val sharedClassDir: Option[File] =
      // None when the session conf has no REPL output dir; the classloader then starts with no
      // URLs.
      session.conf.getOption("spark.repl.class.outputDir").map(new File(_))

    /**
     * Separate, session-specific classloader. This is served by a combination of a child-first
     * ChildFirstURLClassLoader pointing at the session REPL class dir, and the session-specific
     * library dependency dir.
     *
     * The session dependency dir will be added to this classloader's URLs in `syncState`.
     */
    val classLoader: MutableURLClassLoader = {
      logInfo("Creating SessionHolder classloader: " +
        s"${Utils.getClassLoaderList(Thread.currentThread.getContextClassLoader).toString}")
      // The parent is the creating thread's context loader, taken in executeRPC before executeRPC0
      // swaps loaders. Child-first lookup lets session classes shadow the parent's.
      val contextLoader = new ChildFirstURLClassLoader(
        sharedClassDir.map(f => f.toURI.toURL).toArray,
        Thread.currentThread().getContextClassLoader)
      contextLoader
    }

    lazy val isolatedClassDir = {
      // Lazy, so the directory is created on the first jar sync. The session UUID in its name
      // keeps sessions apart under the Spark local dir.
      val f = new File(Utils.getLocalDir(conf), s"session-classdir-${session.sessionUUID}")
      f.mkdirs()
      f
    }

    lazy val isolatedFilesDir = {
      val f = new File(Utils.getLocalDir(conf), s"session-files-${session.sessionUUID}")
      f.mkdirs()
      f
    }

    /**
     * Apply client options locally to the Spark session.
     *
     * This will unset any options specified in the previous request but not this request.
     */
    def applyOptions(options: Map[String, String]): Unit = synchronized {
      // Unset any options removed since the last request
      val removedKeys = appliedOptions.keys.toSet -- options.keys.toSet
      // Synchronized on the holder, so concurrent RPCs of one session don't interleave.
      // Unsupported keys are neither set nor unset but are still remembered. E.g. previous {a:1,
      // b:2}, now {a:3}: a is set to 3 and b is unset.
      options.foreach {
        case (key, value) =>
          if (SparkClient.isSupportedSetting(key)) {
            session.conf.set(key, value)
          }
      }
      removedKeys.foreach { key =>
        if (SparkClient.isSupportedSetting(key)) {
          session.conf.unset(key)
        }
      }
      appliedOptions = options
    }

    /** Look up the current values of the given accumulators. */
    def getAccumulatorValues(accumulatorIds: Seq[Long]): Seq[AccumulatorValue] = {
      // Client ids with no mapping, or whose accumulator is missing or is neither double nor long,
      // are skipped. Prepending reverses the order, e.g. ids [1, 2] give values for 2 then 1.
      var acc = List[AccumulatorValue]()
      for (clientId <- accumulatorIds) {
        if (userState.accumulatorIds.containsKey(clientId)) {
          val serverId = userState.accumulatorIds.get(clientId)
          AccumulatorContext.getSilent(serverId) match {
            case Some(a: DoubleAccumulator) =>
              accumulatorStrongRefs.put(a, true)
              acc = (new AccumulatorValue(Some(clientId)).withDoubleValue(a.value)) :: acc
            case Some(a: LongAccumulator) =>
              accumulatorStrongRefs.put(a, true)
              acc = (new AccumulatorValue(Some(clientId)).withLongValue(a.value)) :: acc
            case _ =>
          }
        }
      }
      acc.toSeq
    }

    def sessionId: String = session.sessionUUID

    /**
     * Computed when the holder is built. In low-privilege mode a nonzero addUser result throws, so
     * the session is never cached; otherwise both values are empty strings.
     */
    val (pythonUsername: String, pythonUserId: String) =
      if (conf.get(DatabricksSparkConf.PythonSecurity.SHOULD_RUN_AS_LOW_PRIVILEGE_USER)) {
        val username = session.getPythonProcessUsername
        val retCode = DatabricksUtils.userUtils.addUser(username, None)
        if (retCode != 0) {
          throw new IllegalStateException(s"Cannot create low privilege python user: $username")
        }
        val uid = DatabricksUtils.userUtils.getUidByUsername(username)
        (username, uid)
      } else {
        ("", "")
      }

    /** Utility for dbutils */
    private[service] val dbutils = new SparkServerDBUtilsV1Proxy
  }
}
