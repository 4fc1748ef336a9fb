// Stand-in for the private Spark fork's UnknownFieldException: the failure a reader raises when a
// record holds fields that the schema lacks, carrying what it found of the new schema. Stock Spark
// 3.4 has no such class.
package org.apache.spark.sql.catalyst.util

import org.apache.spark.sql.types.StructType

/**
 * Thrown when parsing meets fields that are not in the schema. unknownFieldBlob names those
 * fields; the file path and the schemas rescued from the file or the record, when known, let the
 * caller evolve the schema.
 */
class UnknownFieldException(
    val unknownFieldBlob: String,
    cause: Throwable = null,
    val filePath: Option[String] = None,
    val rescuedFileSchema: Option[StructType] = None,
    val rescuedRecordSchema: Option[StructType] = None)
  extends RuntimeException(
    s"Encountered unknown fields during parsing: $unknownFieldBlob", cause) {

  /** Whether the exception carries anything to evolve the schema from. */
  def hasRescuedSchemaInfo: Boolean =
    filePath.isDefined || rescuedFileSchema.isDefined || rescuedRecordSchema.isDefined
}
