// Stand-in for the private Spark fork's QueryParsingErrors: stock Spark 3.4 keeps the object
// private[sql] and lacks the errors the fork added for personal staging paths. Callers outside
// Spark's packages import it as `QueryParsingErrors`:
// `import org.apache.spark.sql.errors.{QueryParsingErrorsEdge => QueryParsingErrors}`.
package org.apache.spark.sql.errors

import org.antlr.v4.runtime.ParserRuleContext

import org.apache.spark.sql.catalyst.parser.ParseException

object QueryParsingErrorsEdge {
  def emptyLocalFilePath(operation: String, ctx: ParserRuleContext): Throwable =
    new ParseException("EMPTY_LOCAL_FILE_PATH", Map("operation" -> operation), ctx)

  def invalidStagingPath(
      operation: String, stagingPath: String, ctx: ParserRuleContext): Throwable =
    new ParseException(
      "INVALID_STAGING_PATH", Map("operation" -> operation, "path" -> stagingPath), ctx)
}
