// Stand-in for the private Spark fork's QueryCompilationErrors: stock Spark 3.4 keeps the object
// private[sql] and lacks the errors the fork added for UNDROP, volumes and the event_log
// function. Callers outside Spark's packages import it as `QueryCompilationErrors`:
// `import org.apache.spark.sql.errors.{QueryCompilationErrorsEdge => QueryCompilationErrors}`.
package org.apache.spark.sql.errors

import org.apache.spark.sql.AnalysisException
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.trees.Origin
import org.apache.spark.sql.connector.catalog.Identifier
import org.apache.spark.sql.types.DataType

object QueryCompilationErrorsEdge {
  def requiresSinglePartNamespaceError(ns: Seq[String]): Throwable =
    QueryCompilationErrors.requiresSinglePartNamespaceError(ns)

  def missingUndropSource(): Throwable =
    new AnalysisException("UNDROP needs the name or the id of the table to restore.")

  def volumeNotEnabledError(): Throwable =
    new AnalysisException("Volumes are not enabled.")

  def volumeExternalVolumeMissingLocationError(origin: Origin): Throwable =
    new AnalysisException("An external volume needs a LOCATION.", origin.line, origin.startPosition)

  def volumeLocationForManagedVolumeNotSupportedError(origin: Origin): Throwable =
    new AnalysisException("A managed volume takes no LOCATION.", origin.line, origin.startPosition)

  def wrongNumArgsError(
      name: String, validParametersCount: Seq[Any], actualNumber: Int): Throwable =
    QueryCompilationErrors.wrongNumArgsError(name, validParametersCount, actualNumber)

  def cannotPassTypedColumnInUntypedSelectError(typedCol: String): Throwable =
    QueryCompilationErrors.cannotPassTypedColumnInUntypedSelectError(typedCol)

  def showPropertiesMaterializedViewNotSupportedInDbsqlClassicError(): Throwable =
    new AnalysisException("The properties of materialized views cannot be shown in a classic SQL " +
      "warehouse.")

  def argumentNotConstant(
      functionName: String,
      argumentName: String,
      position: Int,
      expr: Expression): Throwable =
    new AnalysisException(
      s"The argument `$argumentName` (position $position) of `$functionName` must be a " +
        s"constant, not ${expr.sql}.")

  def dataTypeMismatchCastToNamedParameter(
      functionName: String,
      argumentName: String,
      position: Int,
      expr: Expression,
      expectedType: DataType,
      actualType: DataType): Throwable =
    new AnalysisException(
      s"The argument `$argumentName` (position $position) of `$functionName` must be of type " +
        s"${expectedType.sql}, not ${actualType.sql}: ${expr.sql}.")

  def dataTypeUnsupportedByExtractValueError(
      dataType: DataType,
      expression: Expression,
      child: Expression): Throwable =
    QueryCompilationErrors.dataTypeUnsupportedByExtractValueError(dataType, expression, child)

  def cannotReplaceMissingTableError(tableIdentifier: Identifier): Throwable =
    QueryCompilationErrors.cannotReplaceMissingTableError(tableIdentifier)

  def streamingSourceOnPENotSupportedError(source: String): Throwable =
    new AnalysisException(
      s"Streaming source $source is not supported where permissions are enforced.")

  def streamingSinkOnPENotSupportedError(sink: String): Throwable =
    new AnalysisException(
      s"Streaming sink $sink is not supported where permissions are enforced.")

  def streamingOptionsNotSupportedOnPEError(source: String, options: Set[String]): Throwable =
    new AnalysisException(
      s"Options ${options.toSeq.sorted.mkString(", ")} of streaming source or sink $source are " +
        "not supported where permissions are enforced.")

  def queryFromRawFilesIncludeCorruptRecordColumnError(): Throwable =
    QueryCompilationErrors.queryFromRawFilesIncludeCorruptRecordColumnError()

  def createMaterializedViewNondeterministicPlanError(): Throwable =
    new AnalysisException(
      "The query of a materialized view must be deterministic: it may not use " +
        "non-deterministic expressions or current_user.")

  def createMaterializedViewHasUDFError(): Throwable =
    new AnalysisException("The query of a materialized view may not call user-defined functions.")

  def createMaterializedViewInputNotInDeltaError(): Throwable =
    new AnalysisException("The query of a materialized view may only read tables in Delta format.")

  def createMaterializedViewInputHasViewsError(): Throwable =
    new AnalysisException("The query of a materialized view may not read views.")
}
