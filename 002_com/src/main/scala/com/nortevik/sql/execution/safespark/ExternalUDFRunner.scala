/*
 * Runs an external user-defined function over Arrow batches in a sandboxed worker session.
 * Construction reads task-local properties to pick the sandbox uid, mounts and activation script,
 * maps the function kind to a payload format and execution type, and starts creating a session
 * through the dispatcher, with an optional sharing key. Each executeBatch call waits for that one
 * session and sends one Arrow IPC stream. An observer gathers the responses, and the returned
 * future yields the first column of the first loaded response root once batch id and row count
 * check out.
 */
package com.nortevik.sql.execution.safespark

import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentLinkedQueue

import scala.collection.JavaConverters._
import scala.concurrent.{Future, Promise}
import scala.concurrent.duration.Duration
import scala.util.control.NonFatal

import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.{FieldVector, VectorSchemaRoot}

import org.apache.spark.{SparkContext, SparkException, TaskContext}
import org.apache.spark.SparkContextEdge._
import org.apache.spark.api.python.{PythonEvalTypeEdge => PythonEvalType, PythonSecurityUtils}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.{StructField, StructType}
import org.apache.spark.sql.util.{ArrowUtilsEdge => ArrowUtils}
import org.apache.spark.util.{DatabricksUtils, ThreadUtilsEdge => ThreadUtils}

import com.nortevik.spark.safespark.{ArrowIPCStream, BatchMessage, ProcessBatchResponseMessage, ResponseObserver, Session, UDFException}
import com.nortevik.spark.safespark.{UDFPayload, UDFPayloadExecutionType, UDFPayloadFormat}
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.analyzer.ExternalUDFExpression
import com.nortevik.sql.catalyst.catalog.{ExternalUserDefinedFunction, PickledPythonUserDefinedFunction, PythonUserDefinedFunction}

private[safespark] class ExternalUDFRunner(
  conf: SQLConf,
  taskContext: TaskContext,
  func: ExternalUserDefinedFunction,
  allocator: BufferAllocator,
  timezone: String,
  sessionTimeout: Duration,
  isPysparkIsolated: Boolean) extends Logging {

  /**
   * Returns (uid, mounts, activation script). The notebook branch needs both pipMagic and uid and
   * wins over the cluster-wide nfs branch. The repl temp dir is mounted in every isolated case.
   */
  private def getSandboxMountConfiguration(
      uid: Option[Int],
      pipMagic: Option[String],
      nfs: Option[String],
      replTempDir: Option[String]): (Option[Int], Seq[String], Option[String]) = {
    // Outside isolation every property is ignored and the worker gets no uid, mounts or script.
    if (isPysparkIsolated) {
      val mounts = replTempDir.toSeq // repl temp dir contains scala udf and notbook library jars
      if (pipMagic.isDefined && uid.isDefined) {
        // notebook scoped case
        val virtualEnvPythonExec = pipMagic.get
        // mount cloned virtual env for notebook scope dir
        val clonedVirtualEnvDir =
          "(.*)/bin/python".r.findFirstMatchIn(virtualEnvPythonExec).map(_.group(1))
        // Example: pipMagic "/v/pythonEnv-ab/bin/python" gives clonedVirtualEnvDir
        // "/v/pythonEnv-ab", isoId "ab" and script "/v/pythonEnv-ab/python_start_ab.sh".
        val isoId = "pythonEnv-(.*)".r.findFirstMatchIn(clonedVirtualEnvDir.getOrElse("")).map(_.group(1))
        // The nfs path is still mounted next to the cloned env when present.
        val noteBookMounts = mounts ++ clonedVirtualEnvDir.toSeq ++ nfs.toSeq
        val envActivateScript = Some(clonedVirtualEnvDir.get + "/python_start_" + isoId.get + ".sh")
        (uid, noteBookMounts, envActivateScript)
      } else if (nfs.isDefined) {
        // env activation script for cluster scope cluster-wide pathway
        val envActivateScript = Some(nfs.get + "/python_start_clusterwide.sh")
        (uid, mounts ++ nfs.toSeq, envActivateScript)
      } else {
        (uid, mounts, None)
      }
    } else {
      (None, Nil, None)
    }
  }

  /*
   * Establish a session to the SafeSpark server.
   */
  private val sessionFuture: Future[Session] = {
    /* The execution ID of the query being run. */
    val executionId: String = taskContext.getLocalProperty(SparkContext.SQL_EXECUTION_ID_KEY)

    /*
     * Sandbox UID (the notebook user), set by `PythonSecurityUtils` as a TaskContext local property.
     */
    val uid: Option[Int] =
      // A missing property gives None. A non-numeric value makes toInt throw while the runner is
      // being constructed.
      Option(taskContext.getLocalProperty(PythonSecurityUtils.PYTHON_UID_PROPERTY)).map(_.toInt)

    /* This pipMagic setting is from pip magic command execution, which is notebook scope
     * pathway.
     */
    val pipMagic: Option[String] =
      Option(taskContext.getLocalProperty(DatabricksUtils.PIP_MAGIC_PYTHON_EXEC_PROPERTY))
    /*
     * replTempDir setting is a driver side local property reflecting the repl id
     */
    val replTempDir: Option[String] =
      Option(taskContext.getLocalProperty(DatabricksUtils.NFS_REPL_TEMP_DIR))
    /*
     * This nfs path is for the cluster-wide virtual environment.
     */
    val nfs: Option[String] =
      Option(taskContext.getLocalProperty(DatabricksUtils.NFS_CLUSTER_WIDE_VIRTUAL_ENV))

    /* Sandbox UID, mount points and environment activation script
     * passed to the safe spark worker.
     */
    val (sUid: Option[Int], sMounts: Seq[String], sEnvActivate: Option[String]) =
      getSandboxMountConfiguration(uid, pipMagic, nfs, replTempDir)

    /*
     * Maps the user specified UDF to its payload specification.
     */
    val (format: UDFPayloadFormat.Value, executionType: UDFPayloadExecutionType.Value) = func match {
      // We only support scalar python UDFs currently.
      case _: PythonUserDefinedFunction =>
        (UDFPayloadFormat.STRING_LITERAL, UDFPayloadExecutionType.SCALAR)
      // Only these three eval types are matched. Any other value throws a MatchError at
      // construction, as does a func of another subtype.
      case f: PickledPythonUserDefinedFunction => f.evalType match {
        case PythonEvalType.SQL_BATCHED_UDF =>
          (UDFPayloadFormat.PYTHON_PICKLED, UDFPayloadExecutionType.SCALAR)
        case PythonEvalType.SQL_SCALAR_PANDAS_UDF =>
          (UDFPayloadFormat.PYTHON_PICKLED, UDFPayloadExecutionType.PANDAS_SCALAR)
        case PythonEvalType.SQL_SCALAR_PANDAS_ITER_UDF =>
          (UDFPayloadFormat.PYTHON_PICKLED, UDFPayloadExecutionType.PANDAS_SCALAR_ITERATOR)
      }
    }

    // The output schema is a single nullable column named udf_result of the function's return
    // type, converted using the given timezone.
    val payload =
      UDFPayload(
        name = func.name.toString(),
        definition = new String(func.definition, StandardCharsets.UTF_8),
        format = format,
        executionType = executionType,
        outputSchema = ArrowUtils.toArrowSchema(
          new StructType(Array(StructField("udf_result", func.returnType, nullable = true))), timezone),
        mounts = sMounts,
        environmentActivationScript = sEnvActivate,
        uid = sUid)

    // Key used for UDF sandbox sharing.
    val reuseKey: Option[String] =
      // A key is built only when sharing is enabled and the task runs under a SQL execution id.
      // Otherwise None is passed.
      if (conf.getConf(DatabricksSQLConf.EXTERNAL_UDF_SANDBOX_SHARING) && executionId != null) {
        // Pandas iterator UDFs are excluded from sharing.
        executionType match {
          case UDFPayloadExecutionType.PANDAS_SCALAR_ITERATOR => None
          case _ =>
            // The key hashes execution id, stage id, payload and sandbox settings but not the task
            // attempt id. Tasks of one stage running the same function with the same sandbox setup
            // therefore get equal keys.
            Some(Seq(executionId, taskContext.stageId(), payload, sMounts, sEnvActivate, sUid).hashCode.toString)
        }
      } else {
        None
      }

    // Session creation starts when the runner is constructed, not on the first batch. A null
    // execution id is sent as an empty string in the metadata.
    DispatcherAccessor.getDispatcher().createSession(
      taskContext,
      allocator,
      payload,
      Map(
        "executionId" -> (if (executionId == null) "" else executionId),
        "stageId" -> taskContext.stageId().toString,
        "taskAttemptId" -> taskContext.taskAttemptId().toString),
      reuseKey)
  }

  /** Execute a batch of data. */
  def executeBatch(
    udf: ExternalUDFExpression,
    batchId: Int,
    inputs: Seq[FieldVector],
    numRows: Int,
    loader: ArrowIPCStream.Loader): Future[FieldVector] = {
    // Every batch waits on the same future, so after it completes this returns at once. A
    // UDFException found as the cause of a SparkException is rethrown with the expression
    // attached. Other causes are rethrown unwrapped.
    val session = try {
      ThreadUtils.awaitResult(sessionFuture, sessionTimeout)
    } catch {
      case e: SparkException => e.getCause match {
        case udfException: UDFException => throw new EnrichedUDFException(udfException, udf = udf)
        case cause => throw cause
      }
      case NonFatal(t) => throw t
    }

    val responsePromise = Promise[BatchMessage]()
    val root = new VectorSchemaRoot(inputs.asJava)
    root.setRowCount(numRows)
    val stream = ArrowIPCStream(root)
    // Closing the stream is registered against the task instead of happening here. The stream
    // therefore stays open while the worker's reply is pending.
    MemoryBufferManager.registerCleanup(taskContext, () => stream.close())

    session.processBatch(
      BatchMessage(batchId, stream),
      new ResponseObserver[ProcessBatchResponseMessage] {

        // onNext may arrive several times. Each response that carries a batch is queued in arrival
        // order, and empty responses are dropped.
        private val responses = new ConcurrentLinkedQueue[BatchMessage]()

        override def onNext(message: ProcessBatchResponseMessage): Unit = {
          message match {
            case ProcessBatchResponseMessage(Some(batch: BatchMessage)) => responses.add(batch)
            case ProcessBatchResponseMessage(None) =>
          }
        }

        override def onError(throwable: UDFException): Unit = {
          // tryFailure and trySuccess let only the first terminal signal settle the promise. Any
          // later signal is ignored.
          responsePromise.tryFailure(new EnrichedUDFException(throwable, udf = udf))
        }

        override def onCompleted(): Unit = {
          // Only the first queued batch becomes the result. Any further batches are discarded.
          responsePromise.trySuccess(responses.asScala.toSeq.head)
        }
      })
    // sameThread runs this mapping on whichever thread completes the promise, normally the one
    // calling onCompleted.
    responsePromise.future.map { case response: BatchMessage =>
      // A reply for another batch id fails the returned future instead of yielding a vector.
      if (response.batchId != batchId) {
        throw new SparkException("Response datch ID does not match the expected batch ID: " +
          s"${response.batchId} <> $batchId. Please contact Databricks support.")
      }
      val responseRoot =
        // Only the first root the loader yields from the response stream is used.
        loader.load(response.stream).toSeq.head
      if (responseRoot.getRowCount != numRows) {
        throw new SparkException("Output row count does not match input row round: " +
          s"${responseRoot.getRowCount} != $numRows. Please contact Databricks support.")
      }
      // Column 0 is the single udf_result column declared in the payload's output schema.
      responseRoot.getVector(0)
    }(ThreadUtils.sameThread)
  }
}
