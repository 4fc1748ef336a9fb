package com.nortevik.photon

import com.nortevik.photon.proto.LiteralVal

import org.apache.spark.SparkException
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.types.StructType

object PhotonScan extends Serializable {

  // This is a metric key for the average of maximum number of threads used to parallelly
  // read single data source.
  val AVG_MAX_READER_THREADS_PER_TASK = "avgMaxReaderThreadsPerTask"

  /*
   * Converts partition row to literal with supported data type. Throws a `SparkException`
   * for unsupported data type.
   */
  def rowToLiterals(row: InternalRow, schema: StructType): Seq[LiteralVal] = schema.fields
    .zipWithIndex.map { case (field, idx) =>
      // Column idx is read with the type of schema field idx, so the row's layout must follow the
      // schema's field order.
      val literal = Literal.create(row.get(idx, field.dataType), field.dataType)
      literal match {
        case PhotonExprCompiler.SupportedLiteral(proto) => proto
        // One unsupported partition column fails the whole row rather than being skipped.
        case _ => throw new SparkException(
          s"Unsupported literal with type ${field.dataType} in partition value")
      }
    }
}
