package com.nortevik.sql.execution.safespark

import java.io.Closeable

import scala.collection.mutable.Queue

import org.apache.spark.{SparkException, TaskContext}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.types.{StructField, StructType}

import com.nortevik.sql.analyzer.ExternalUDFExpression
import com.nortevik.sql.expressions.JoinedProjection

/**
 * A helper class to prepare input for UDFs and to merge UDF outputs with its inputs.
 * This class is thread-unsafe.
 *
 * @param udfs Seq of unevaluated UDFs (Expression) with inputs and outputs to be attached.
 * @param udfOutputAttrs Attributes of UDF outputs from the plan
 * @param rowInputAttrs Attributes of input rows from the plan
 * @param rowOutputAttrs Attributes of output rows from the plan
 * @param maxBufferSize Maximum queue size on number of rows
 */
private[safespark] class RowMappingHandler(
    udfs: Seq[ExternalUDFExpression],
    udfOutputAttrs: Seq[Attribute],
    rowInputAttrs: Seq[Attribute],
    rowOutputAttrs: Seq[Attribute],
    maxBufferSize: Option[Int]) extends Closeable with Serializable {

  /**
   * Expressions fed to the udfs, and the mapping from the unique catalyst input expressions
   * to the udf to corresponding arrow fields.
   */
  private[safespark] lazy val (udfInputExpressions: Seq[Expression],
      mappedExpressions: LinkedHashMapWithSemanticEquality[Expression, Int]) = {
    // Map to track unique non Udf expressions which are in turn inputs to udfs.
    val udfExpressionsBuilder = new LinkedHashMapWithSemanticEquality[Expression, Int]
    // Deduplicates semantically equal inputs across all UDFs; this runs only to fill the builder.
    udfs.flatMap(_.getNonUdfInputExpressions.map { expr =>
      // Read before inserting, so a new expression gets the next free index and a repeated one
      // keeps its first index.
      val nextUdfIndex = udfExpressionsBuilder.size
      udfExpressionsBuilder.getOrElseUpdate(expr, nextUdfIndex)
    })
    (udfExpressionsBuilder.keys.toSeq, udfExpressionsBuilder)
  }

  /** projection used to extract udf inputs */
  private lazy val inputProject = MutableProjection.create(udfInputExpressions, rowInputAttrs)

  /** Schema of the arrow batch to be sent to the UDF host */
  lazy val arrowSchema: StructType = {
    // Field i holds the expression mapped to index i, so indexInArrowSchema returns the field's
    // position.
    StructType(udfInputExpressions.zipWithIndex.map {
      case (input, i) => StructField(s"arrow_field_$i", input.dataType, input.nullable)
    })
  }

  /**
   * Find the input batch field corresponding the uDF input
   * @param expr: Catalyst expression which is input to Udf
   * @return index in the arrow schema
   */
  def indexInArrowSchema(expr: Expression): Int = {
    mappedExpressions.get(expr) match {
      case Some(index) => index
      case None => throw new
        SparkException(s"Failed to locate an UDF input to its field vector in the arrow schema." +
            s" UDF input: $expr.")
    }
  }

  /**
   * Initialize the handler.
   * @param taskContext current task context that holds the memory resources.
   */
  def initialize(taskContext: TaskContext): Unit = {
    // Drops rows left from an earlier run so pairing starts aligned.
    queue.clear()
    inputProject.initialize(taskContext.partitionId())
  }

  /** Projection used to join input rows with the output of evaluated UDFs */
  private lazy val resultProject = UnsafeProjection.create(
    JoinedProjection.bind(
      rowInputAttrs,
      udfOutputAttrs,
      rowOutputAttrs
    )
  )

  /** Queue that holds rows sent to the UDF host. */
  private lazy val queue: Queue[InternalRow] = Queue.empty

  /** Reusable object to join input rows with the output of evaluated UDFs */
  private lazy val joinedRow = new GenericInternalRow(2)

  /**
   * Extract UDF inputs from the input row, should follow .next() call
   * @param row input row
   * @return row with `udfInputs` populated. This is reused across rows.
   */
  def prepareRow(row: InternalRow): InternalRow = {
    // Checked before enqueueing, so the queue never exceeds maxBufferSize; None means unbounded.
    assert(maxBufferSize.forall(queue.size < _))
    val udfInputs = inputProject(row)
    // The queued row must outlive the caller's next row, so a copy is kept rather than the
    // possibly reused instance.
    queue.enqueue(row.copy())
    udfInputs
  }

  /**
   * Produce final row that contains input row and the results for the UDFs on that row,
   * make sure to pair with prepareRow calls
   * @param outputRow output row returned from the UDF
   * @return joined row of input row and output row. This is reused across rows.
   */
  def restoreRow(outputRow: InternalRow): InternalRow = {
    // Outputs are paired with inputs first-in first-out, so UDF results must come back in
    // prepareRow order; dequeuing an empty queue throws.
    joinedRow(0) = queue.dequeue()
    joinedRow(1) = outputRow
    // Slot 0 holds the input row and slot 1 the UDF output, matching the bind order.
    resultProject(joinedRow)
  }

  /**
   * Close out and cleanup
   */
  override def close(): Unit = queue.clear()
}
