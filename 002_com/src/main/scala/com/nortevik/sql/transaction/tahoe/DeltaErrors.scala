/*
 * Builds the exceptions the table format throws. Each method returns a new exception with its
 * message filled in from the arguments, and callers throw it themselves. Analysis errors about
 * tables, columns, constraints and sources use DeltaAnalysisException, which hands the message and
 * optional cause to Spark's AnalysisException and leaves the other constructor arguments empty.
 * Broken internal states use IllegalStateException, bad arguments IllegalArgumentException, and
 * unsupported stream or MERGE cases UnsupportedOperationException. The object holds no mutable
 * state, so the builders can be called in any order.
 */
package com.nortevik.sql.transaction.tahoe

import com.nortevik.sql.transaction.tahoe.actions.Action
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.AnalysisException

/** An [[AnalysisException]] raised by the table format, with a plain message. */
class DeltaAnalysisException(message: String, cause: Option[Throwable] = None)
  extends AnalysisException(message, None, None, None, cause, None, Map.empty, Array.empty)

/** The errors that the table format raises. */
object DeltaErrors {

  /**
   * Unlike the methods below this is only message text, so the caller picks the exception that
   * carries it.
   */
  val EmptyCheckpointErrorMessage: String =
    "The checkpoint has no actions; a checkpoint holds at least the protocol and the metadata."

  def sparkSessionNotSetException(): IllegalStateException =
    new IllegalStateException("Active SparkSession not set.")

  def invalidIsolationLevelException(isolationLevel: String): IllegalArgumentException =
    // The valid levels are joined with ", " in the order of IsolationLevel.allLevelsInDescOrder,
    // so the message lists them in that sequence's order.
    new IllegalArgumentException(s"Invalid isolation level '$isolationLevel'. Valid levels: " +
      IsolationLevel.allLevelsInDescOrder.mkString(", "))

  def invalidTablePropertyException(
      key: String,
      value: String,
      helpMessage: String): IllegalArgumentException =
    // `helpMessage` follows the word "it", so it should read as a predicate: key "k", value "0"
    // and "must be positive" give "The value '0' of the table property 'k' is not allowed: it must
    // be positive".
    new IllegalArgumentException(
      s"The value '$value' of the table property '$key' is not allowed: it $helpMessage")

  /**
   * Declared without parentheses, unlike its neighbours, but as a def it still builds a new
   * exception on each reference.
   */
  def watermarkWithMultipleDeltaSourceError: DeltaAnalysisException =
    new DeltaAnalysisException("Processing a Delta source in event time order needs the " +
      "watermark to be defined over exactly one Delta source.")

  def buildEventTimeColumnError(): DeltaAnalysisException =
    new DeltaAnalysisException("Cannot derive the event time column of the watermark from the " +
      "columns of the Delta source.")

  /**
   * Covers a stream first run with event time order that restarts without it; the next builder
   * covers the reverse case.
   */
  def restartWithEventTimeOrderDisabledError(): UnsupportedOperationException =
    new UnsupportedOperationException("The stream was started with 'withEventTimeOrder' " +
      "enabled; it cannot be disabled when the stream restarts.")

  def restartWithEventTimeOrderEnabledError(): UnsupportedOperationException =
    new UnsupportedOperationException("The stream was started with 'withEventTimeOrder' " +
      "disabled; it cannot be enabled when the stream restarts.")

  def failOnCheckpointRename(src: Path, dest: Path): IllegalStateException =
    new IllegalStateException(s"Cannot rename $src to $dest.")

  def failedConvertClassToFileFormat(className: String): DeltaAnalysisException =
    new DeltaAnalysisException(s"The data source $className of the table is not a file format.")

  def incorrectGetConf(): IllegalStateException =
    new IllegalStateException("The session conf is not read here; read confs with getConf.")

  def notADeltaTableException(table: String): DeltaAnalysisException =
    new DeltaAnalysisException(s"$table is not a Delta table.")

  /**
   * Renders the identifier with its toString and delegates, so both overloads give the same
   * message form.
   */
  def notADeltaTableException(deltaTableIdentifier: DeltaTableIdentifier): DeltaAnalysisException =
    notADeltaTableException(deltaTableIdentifier.toString)

  def pathAlreadyExistsException(path: String): DeltaAnalysisException =
    new DeltaAnalysisException(s"$path already exists.")

  def constraintNotOnDeltaTableException(operation: String): DeltaAnalysisException =
    new DeltaAnalysisException(s"$operation constraint is only supported on Delta tables.")

  def constraintParentTableNotADeltaTableException: DeltaAnalysisException =
    new DeltaAnalysisException(
      "The parent table of a foreign key constraint must be a Delta table.")

  def constraintAlreadyExists(name: String, oldExpr: String): DeltaAnalysisException =
    new DeltaAnalysisException(s"Constraint '$name' already exists as $oldExpr.")

  def unsupportedStrategyName(strategyName: String): IllegalArgumentException =
    new IllegalArgumentException(s"Unsupported strategy name: $strategyName")

  def unexpectedActionInOptimize(action: Action): IllegalStateException =
    new IllegalStateException(s"Unexpected action in OPTIMIZE: $action")

  def numRecordsMismatchInFiles(details: String): IllegalStateException =
    // A newline puts `details` on its own line below the summary sentence.
    new IllegalStateException(
      s"The number of records in the log does not match the data files:\n$details")

  def unsetNonExistentPropertyException(key: String, table: String): DeltaAnalysisException =
    new DeltaAnalysisException(s"Cannot unset the property '$key': $table does not have it.")

  def columnAlreadyExistsException(column: String, table: String): DeltaAnalysisException =
    new DeltaAnalysisException(s"Column '$column' already exists in $table.")

  def columnNotFoundException(column: String, table: String): DeltaAnalysisException =
    new DeltaAnalysisException(s"Column '$column' does not exist in $table.")

  def dropPartitionColumnException(column: String): DeltaAnalysisException =
    new DeltaAnalysisException(s"Cannot drop the partition column '$column'.")

  def dropAllColumnsException(table: String): DeltaAnalysisException =
    new DeltaAnalysisException(s"Cannot drop all the columns of $table.")

  def partitionColumnMissingException(column: String): DeltaAnalysisException =
    new DeltaAnalysisException(
      s"The new columns do not include the partition column '$column'.")

  def alterColumnException(column: String, reason: String): DeltaAnalysisException =
    // A period is appended after `reason`, so a reason that ends with its own period shows two.
    new DeltaAnalysisException(s"Cannot change column '$column': $reason.")

  def setLocationNotInCatalogException(table: String): DeltaAnalysisException =
    new DeltaAnalysisException(s"SET LOCATION needs a table of the catalog; $table is a path.")

  def constraintViolatedException(
      name: String,
      expr: String,
      numViolations: Long): DeltaAnalysisException =
    // The count is printed as given: 3 violations of 'pos' with expression "x > 0" read "3 rows of
    // the table violate the new CHECK constraint 'pos' (x > 0)."
    new DeltaAnalysisException(
      s"$numViolations rows of the table violate the new CHECK constraint '$name' ($expr).")

  def nonexistentConstraintException(name: String, table: String): DeltaAnalysisException =
    new DeltaAnalysisException(s"Cannot drop the constraint '$name': $table does not have it.")

  /**
   * This is an UnsupportedOperationException, not an AnalysisException, so handlers that catch
   * only AnalysisException let it pass.
   */
  def multipleSourceRowMatchingTargetRowInMergeException(): UnsupportedOperationException =
    new UnsupportedOperationException("Cannot perform MERGE as multiple source rows matched and " +
      "attempted to modify the same target row in the table in possibly conflicting ways.")

  def operationNotSupportedException(operation: String, table: String): DeltaAnalysisException =
    new DeltaAnalysisException(s"Operation not allowed: $operation is not supported for Delta " +
      s"tables: $table.")

  /**
   * Same text as the overload above, without the trailing table name.
   */
  def operationNotSupportedException(operation: String): DeltaAnalysisException =
    new DeltaAnalysisException(
      s"Operation not allowed: $operation is not supported for Delta tables.")

  def timestampBeforeFirstCommitException(timestamp: String): DeltaAnalysisException =
    new DeltaAnalysisException(
      s"The table has no version committed at or before the timestamp $timestamp.")

  def schemaChangedSinceStreamStartException(
      path: String,
      version: Long): IllegalStateException =
    // The message names the version where the schema changed and tells the user to restart the
    // stream.
    new IllegalStateException(s"The schema of $path changed in version $version; restart the " +
      "stream to read it with the new schema.")

  def streamingOffsetOfAnotherTableException(
      offset: String,
      offsetTableId: String,
      tableId: String): IllegalStateException =
    // Raised when the table id stored in an offset differs from the id of the table now at that
    // location.
    new IllegalStateException(s"The offset $offset belongs to the table $offsetTableId, not to " +
      s"$tableId: the table was replaced.")
}
