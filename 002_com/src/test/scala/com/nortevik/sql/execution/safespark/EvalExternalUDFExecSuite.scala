/*
 * Runs an EvalExternalUDF plan over range(0, 10) in two partitions. EchoDispatcher is installed
 * through DispatcherAccessor, so every batch the operator sends comes back as its own first
 * column. The first run checks that the physical plan uses EvalExternalUDFExec and that each id is
 * paired with itself. The second run installs a dispatcher whose sessions report a UDFException,
 * and checks that the collect fails with that message. The finally block resets the dispatcher to
 * null and stops the session.
 */
package com.nortevik.sql.execution.safespark

import scala.concurrent.Future

import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.VectorSchemaRoot
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import com.nortevik.spark.safespark._
import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.analyzer.ExternalUDFExpression
import com.nortevik.sql.catalyst.catalog.PythonUserDefinedFunction
import com.nortevik.sql.catalyst.plans.logical.EvalExternalUDF

import org.apache.spark.{SparkException, TaskContext}
import org.apache.spark.sql.DatasetEdge
import org.apache.spark.sql.catalyst.FunctionIdentifier
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.types.LongType

/**
 * The isolated UDF operator sends its rows in Arrow batches to a sandbox session and appends the
 * UDF's results; a UDF that fails in its sandbox fails the query with the UDF's error.
 */
class EvalExternalUDFExecSuite {

  /** A sandbox whose sessions answer each batch with its first column, or fail with `error`. */
  private class EchoDispatcher(error: Option[UDFException]) extends Dispatcher {
    /**
     * The payload, tags and reuse key are ignored. Every task gets a new session in an already
     * completed future.
     */
    override def createSession(
        taskContext: TaskContext,
        allocator: BufferAllocator,
        payload: UDFPayload,
        tags: Map[String, String],
        reuseKey: Option[String]): Future[Session] = Future.successful(new Session {
      override def processBatch(
          message: BatchMessage,
          observer: ResponseObserver[ProcessBatchResponseMessage]): Unit = error match {
        // On failure only onError is called, with no onNext and no onCompleted.
        case Some(e) => observer.onError(e)
        case None =>
          val loader = new ArrowIPCStream.Loader(allocator)
          // Only the first batch of the request's Arrow stream is read.
          val input = loader.load(message.stream).next()
          // The answer's only vector is the input's first one, which is the id column. The row
          // count is copied so that each input row gets one result.
          val output = new VectorSchemaRoot(java.util.Arrays.asList(input.getVector(0)))
          output.setRowCount(input.getRowCount)
          // The answer keeps the request's batchId so it matches the batch it answers.
          val answer = BatchMessage(message.batchId, ArrowIPCStream(output))
          loader.close()
          observer.onNext(ProcessBatchResponseMessage(Some(answer)))
          observer.onCompleted()
      }
    })
  }

  @Test
  def udfResultsAreAppendedToTheRows(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    try {
      val child = spark.range(0, 10, 1, 2).queryExecution.analyzed
      // The body "return x" never runs here. The echo dispatcher decides the result.
      val function = PythonUserDefinedFunction(FunctionIdentifier("echo"), None, LongType,
        "return x", None, Some(true), Map.empty)
      // The UDF's arguments are the child's output, the id column.
      val udf = ExternalUDFExpression(function, child.output)
      val result = AttributeReference("r", LongType)()
      val df = DatasetEdge.ofRows(spark, EvalExternalUDF(Seq(udf), Seq(result), child))

      // The dispatcher must be set before the query runs.
      DispatcherAccessor.setDispatcher(new EchoDispatcher(None))
      assertTrue(df.queryExecution.executedPlan.collectFirst {
        case e: EvalExternalUDFExec => e
      }.isDefined)
      // The pairs are sorted because rows from the two partitions may arrive in either order. Echo
      // returns each id, so every pair is (i, i).
      assertEquals((0L until 10L).map(i => (i, i)),
        df.collect().map(r => (r.getLong(0), r.getLong(1))).toSeq.sorted)

      DispatcherAccessor.setDispatcher(new EchoDispatcher(
        Some(new UDFException("division by zero", ErrorOrigin.USERCODE, Some(Seq("line 1"))))))
      val failure = assertThrows(classOf[SparkException], () => df.collect())
      // Only the message is checked, because it reaches the caller inside a SparkException.
      assertTrue(failure.getMessage.contains("division by zero"))
    } finally {
      // Setting null clears the dispatcher so it does not leak into other tests.
      DispatcherAccessor.setDispatcher(null)
      spark.stop()
    }
  }
}
