package com.nortevik.sql.execution.safespark

import scala.collection.mutable

import com.nortevik.spark.safespark.ArrowIPCStream
import org.apache.arrow.vector.{FieldVector, VectorSchemaRoot}

import org.apache.spark.TaskContext
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils}

/**
 * A class that executes a group of [[com.nortevik.sql.analyzer.ExternalUDFExpression]] by
 * reusing one [[ExternalUDFRunner]] per unique function.
 *
 * It uses a map of [[ExternalUDFRunner]] internally and calls its single udf execution
 * functions for those UDF it contain
 */
class GroupExternalUDFRunner(
    conf: SQLConf,
    taskContext: TaskContext,
    udfs: Seq[com.nortevik.sql.analyzer.ExternalUDFExpression],
    rowHandler: RowMappingHandler,
    timezone: String,
    sessionTimeout: scala.concurrent.duration.Duration,
    isPysparkIsolated: Boolean) {

  private def udfsFromExpression(expr: Expression): Seq[com.nortevik.sql.catalyst.catalog.ExternalUserDefinedFunction] = {
    expr match {
      // Recurses only through nested UDF expressions; any other child is a plain input and adds no
      // function.
      case e: com.nortevik.sql.analyzer.ExternalUDFExpression => Seq(e.function) ++ e.children.flatMap(udfsFromExpression)
      case _ => Seq.empty
    }
  }

  // Create a runner for each unique function in the group.
  // Nested UDF expressions may call the same function more than once, so the runners are kept
  // in a map and shared by every expression calling that function.
  private val udfRunners = {
    val allocator = MemoryBufferManager.getAllocator("session")
    // Register to release all memory that has been allocated for the runners when the task finishes.
    MemoryBufferManager.registerCleanup(taskContext, () => allocator.close())

    // toSet removes repeats, so a function called several times, nested or not, gets exactly one
    // runner.
    val functionSet = udfs.flatMap(udfsFromExpression).toSet

    functionSet.map {
      f =>
        // Every runner shares the one session allocator, which is closed only when the task
        // finishes.
        f -> new ExternalUDFRunner(conf, taskContext, f, allocator, timezone, sessionTimeout, isPysparkIsolated)
    }.toMap
  }

  // Execute the batch - this will handle all the UDF nested composites and input references
  def runBatch(batch: VectorSchemaRoot, batchId: Int): scala.concurrent.Future[Iterator[org.apache.spark.sql.catalyst.InternalRow]] = {
    val loaders: mutable.Buffer[ArrowIPCStream.Loader] = mutable.Buffer.empty
    // Create allocator for loading arrow outputs from the UDFs
    val allocator = MemoryBufferManager.getAllocator(s"handleBatch.loader$batchId")

    def cleanupLoaders(): Unit = {
      loaders.foreach(_.close())
      allocator.close()
    }

    // Register cleanup for the loaders and this allocator when the task finishes
    MemoryBufferManager.registerCleanup(taskContext, () => cleanupLoaders())

    def executeUDF(udf: com.nortevik.sql.analyzer.ExternalUDFExpression): scala.concurrent.Future[FieldVector] = {
      // Nested UDFs run first and their output vectors become inputs. Other children are read
      // straight from the batch column that the row handler maps them to.
      val inputFutures = udf.children.map {
        case u: com.nortevik.sql.analyzer.ExternalUDFExpression => executeUDF(u)
        case i: Expression => scala.concurrent.Future.successful(batch.getVector(rowHandler.indexInArrowSchema(i)))
      }
      // sameThread runs each continuation on the thread that completes the future, with no hop to
      // a pool.
      scala.concurrent.Future.sequence(inputFutures)(implicitly, ThreadUtils.sameThread).flatMap {
        case inputs: Seq[FieldVector] =>
          // Create loader for loading arrow output
          val loader = new ArrowIPCStream.Loader(allocator)
          loaders += loader
          // The lookup always finds a runner because the map was built by walking the same UDF
          // trees.
          val runner: ExternalUDFRunner = udfRunners(udf.function)
          runner.executeBatch(udf, batchId, inputs, batch.getRowCount, loader)
      }(ThreadUtils.sameThread)
    }

    val udfOutputFutures = udfs.map(executeUDF)
    scala.concurrent.Future.sequence(udfOutputFutures)(implicitly, ThreadUtils.sameThread).map {
      udfOutputs =>
        // There is one output column per entry of udfs, in the same order.
        val result = VectorSchemaRootConverter.vectorsToRow(udfOutputs, batch.getRowCount).map(rowHandler.restoreRow)
        // Return an iterator that will clean-up the loaders after fully consuming the result
        new scala.collection.Iterator[org.apache.spark.sql.catalyst.InternalRow]() {
          override def hasNext: Boolean = result.hasNext
          override def next(): org.apache.spark.sql.catalyst.InternalRow = {
            val next = result.next()
            // Once the last row has been taken, the loaders and the batch allocator are released.
            if (!hasNext) {
              cleanupLoaders()
            }
            next
          }
        }
    }(ThreadUtils.sameThread)
  }

}
