/*
 * Evaluates external UDFs over the child's rows and appends their results to each row. For each
 * partition, rowHandler is initialised, input rows are prepared and packed into Arrow batches, and
 * each batch goes through GroupExternalUDFRunner, which returns a future of result rows. Those
 * futures are awaited either through a prefetching iterator or one by one, and timings and row
 * counts feed the SQL metrics. Cleanup is registered with the task so Arrow buffers and handler
 * resources are released on success or failure.
 */
package com.nortevik.sql.execution.safespark

import java.util.concurrent.TimeUnit

import scala.concurrent.Future
import scala.concurrent.duration._

import org.apache.arrow.vector.VectorSchemaRoot

import org.apache.spark.{SparkException, TaskContext}
import org.apache.spark.internal.Logging
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{
  Attribute,
  AttributeSet
}
import org.apache.spark.sql.errors.{QueryExecutionErrorsEdge => QueryExecutionErrors}
import org.apache.spark.sql.execution.metric.SQLMetrics
import org.apache.spark.sql.execution.{SparkPlan, UnaryExecNode}
import org.apache.spark.sql.util.{ArrowUtilsEdge => ArrowUtils}
import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils}
import org.apache.spark.rdd.RDDEdge._

import com.nortevik.spark.safespark.{ErrorOrigin, UDFException}
import com.nortevik.sql.DatabricksSQLConf._
import com.nortevik.sql.DatabricksStaticSQLConf._
import com.nortevik.sql.analyzer.ExternalUDFExpression

case class EvalExternalUDFExec(
    udfs: Seq[ExternalUDFExpression],
    resultAttrs: Seq[Attribute],
    child: SparkPlan)
    extends SparkPlan
    with UnaryExecNode
    with Logging {

  /**
   * Child columns come first and UDF results follow, the same order passed to rowHandler as
   * rowOutputAttrs.
   */
  override def output: Seq[Attribute] = child.output ++ resultAttrs

  override def producedAttributes: AttributeSet = AttributeSet(resultAttrs)

  private val prefetchEnabled = conf.getConf(EXTERNAL_UDF_PREFETCH_ENABLED)

  private val pysparkIsolation = conf.getConf(ISOLATED_PYSPARK_UDF_ENABLED)

  /**
   * Serialize SQL multiple rows in a batch. Run serialized rows through all UDFs. Reuse this batch
   * for reading deserialized data back. Prepare multiple batches in advance to make sure Spark
   * tasks are not blocked.
   */
  private val numBatchInParallel = if (prefetchEnabled) {
    // prepare the next batch when processing the current one
    2
  } else {
    1
  }

  /**
   * The buffer is capped at the rows of every batch that can be in use at once; for example, with
   * prefetch and a limit of 1000 the cap is 2 * 1000 = 2000 rows.
   */
  val rowHandler: RowMappingHandler = new RowMappingHandler(
    udfs,
    resultAttrs,
    child.output,
    rowOutputAttrs = output,
    maxBufferSize = Some(numBatchInParallel * maxRowsInBatch)
  )

  /**
   * The setting is read again on every call, and a zero or negative value throws, which also stops
   * rowHandler from being built.
   */
  private def maxRowsInBatch: Int = {
    val defaultValue = conf.getConf(EXTERNAL_UDF_BATCH_NUM_ROWS_LIMIT)
    if (defaultValue <= 0) {
      throw new SparkException(
        "The value of spark.databricks.sql.externalUDF.batchNumRowsLimit must be positive.")
    }
    defaultValue
  }

  private def batchCutoffThresholdInBytes =
    conf.getConf(EXTERNAL_UDF_BATCH_CUTOFF_THRESHOLD_BYTES)

  override lazy val metrics = Map(
    "numFetchedRows" -> SQLMetrics.createMetric(sparkContext, "rows fetched"),
    "numOutputRows" -> SQLMetrics
      .createMetric(sparkContext, "number of output rows"),
    "totalTime" -> SQLMetrics.createMetric(sparkContext, "duration")
  )

  protected override def doExecute(): RDD[InternalRow] = {
    val numFetchedRows = longMetric("numFetchedRows")
    val numOutputRows = longMetric("numOutputRows")
    val inputRDD = child.execute()

    inputRDD.mapPartitionsInternal { iter =>
      val beforeInit = System.nanoTime
      val taskContext = TaskContext.get()

      val (_, initPlanTime) = withDurationMs(rowHandler.initialize(taskContext))

      // Close managed resources once task is done. This catches both normal & abnormal cases.
      MemoryBufferManager.registerCleanup(taskContext, () => rowHandler.close())

      val arrowSchema = ArrowUtils.toArrowSchema(rowHandler.arrowSchema,
        conf.sessionLocalTimeZone)
      val conversionAllocator =
        MemoryBufferManager.getAllocator("arrow_conversion")
      // There is one reusable root per batch slot, so with prefetch one batch can be filled while
      // the previous one is still being processed.
      val batchBufferRoots =
        Range(0, numBatchInParallel).map { _ =>
          VectorSchemaRoot.create(arrowSchema, conversionAllocator)
        }
      // Roots are closed before their allocator, because Arrow refuses to close an allocator that
      // still holds buffers.
      MemoryBufferManager.registerCleanup(
        taskContext,
        () => {
          batchBufferRoots.foreach(_.close())
          conversionAllocator.close()
        })

      // This counter only picks buffer slots; the index used by runBatch comes from zipWithIndex
      // and shadows it at the match.
      var batchId = 0
      val batchedInput = VectorSchemaRootConverter
        .rowToVector(
          iter.map(rowHandler.prepareRow(_)),
          // rotate through the preallocated buffer roots
          () => {
            // With two slots, calls 0, 1 and 2 use roots 0, 1 and 0. The third batch overwrites
            // root 0, so reuse depends on no more than numBatchInParallel batches being live at
            // once.
            val root = batchBufferRoots(batchId % numBatchInParallel)
            batchId += 1
            root
          },
          maxRowsInBatch,
          batchCutoffThresholdInBytes
        )
        .zipWithIndex

      val runner = new GroupExternalUDFRunner(conf,
        taskContext,
        udfs,
        rowHandler,
        conf.sessionLocalTimeZone,
        conf.getConf(EXTERNAL_UDF_SESSION_CREATION_TIMEOUT_SECONDS).seconds,
        pysparkIsolation
      )

      // Batches are submitted lazily as the iterator is pulled, and fetched rows are counted as
      // each batch is submitted, not when its result arrives.
      val batchedResult = batchedInput.map {
        case (batch, batchId) =>
          val rows = runner.runBatch(batch, batchId)
          numFetchedRows += batch.getRowCount
          rows
      }

      // Without prefetch only the iterator wiring is timed here, since map and flatMap do no work
      // until they are consumed.
      val (resultIter, initResultTime) = withDurationMs {
        val internalResultIter = if (prefetchEnabled) {
          new PrefetchBatchRowIterator(batchedResult, awaitBatchResult(_))
        } else {
          batchedResult.flatMap(awaitBatchResult(_))
        }
        internalResultIter.map { row =>
          numOutputRows += 1
          row
        }
      }

      val afterInit = System.nanoTime
      val initTime = TimeUnit.NANOSECONDS.toMillis(afterInit - beforeInit)
      logInfo(
        "Times: total init = %s ms, init plan = %s ms, init result = %s ms"
          .format(initTime, initPlanTime, initResultTime))
      // totalTime collects this setup time plus each batch's await time from awaitBatchResult.
      longMetric("totalTime") += initTime

      resultIter
    }
  }

  override protected def withNewChildInternal(newChild: SparkPlan): EvalExternalUDFExec =
    copy(child = newChild)

  /**
   * Blocks up to the per-batch timeout for one batch's rows. Failures are unwrapped from the
   * SparkException so that user-code errors surface with the UDF's name and query context.
   */
  private def awaitBatchResult(
      result: Future[Iterator[InternalRow]]): Iterator[InternalRow] = {
    try {
      val (iter, awaitResultTime) = withDurationMs {
        ThreadUtils.awaitResult(
          result,
          conf.getConf(EXTERNAL_UDF_PER_BATCH_TIMEOUT_SECONDS).seconds)
      }
      logInfo(f"Times: await result = $awaitResultTime ms")
      longMetric("totalTime") += awaitResultTime
      iter
    } catch {
      case t: SparkException =>
        t.getCause match {
          // Only a USERCODE origin becomes a user-function error; other origins rethrow the bare
          // UDFException, and any other cause rethrows the original SparkException.
          case EnrichedUDFException(e: UDFException, udf) =>
            e.errorOrigin match {
              case ErrorOrigin.USERCODE =>
                throw QueryExecutionErrors
                  .failedExecuteUserDefinedFunctionSafeSpark(
                    udf.toString,
                    e.getMessage,
                    e.stackTrace.getOrElse(Nil),
                    udf.getContextOrNull()
                  )
              case _ =>
                throw e
            }
          case _ => throw t
        }
    }
  }

  /**
   * Runs the block once and returns its value with the elapsed wall time truncated to whole
   * milliseconds.
   */
  private def withDurationMs[R](block: => R): (R, Long) = {
    val before = System.nanoTime
    val result = block
    val after = System.nanoTime
    (result, TimeUnit.NANOSECONDS.toMillis(after - before))
  }
}

/**
 * Pairs a UDFException with the expression that raised it so awaitBatchResult can name that UDF;
 * it sets no message or cause of its own.
 */
case class EnrichedUDFException(original: UDFException,
    udf: ExternalUDFExpression)
    extends RuntimeException
