package com.nortevik.sql

import org.apache.spark.internal.Logging
import org.apache.spark.sql.execution.QueryExecution

import scala.util.{Failure, Success, Try}

/**
 * Built only through the companion's factories. The result is in one of three states: None means
 * no category, Some(Success) holds a category, and Some(Failure) holds the costing error.
 */
class RuntimeCategoryResult private (
    private[this] val runtimeClassification: Option[Try[QueryRuntimeCategory]],
    val queryExecution: Option[QueryExecution],
    val startTime: Long,
    val endTime: Long,
    val statementId: String,
    val scanSize: Long,
    val rationale: QueryCostRationale.Value,
    val jobGroup: String) {

  /**
   * This is true only in the failure state. A result with no category is not an error.
   */
  def hasError: Boolean = runtimeClassification.exists(_.isFailure)

  /**
   * This throws NoSuchElementException unless hasError is true, so check hasError first.
   */
  def getError: Throwable = runtimeClassification match {
    case Some(Failure(error)) => error
    case _ => throw new NoSuchElementException
  }

  /**
   * This is None both for an error and for a result that has no category.
   */
  def runtimeCategory: Option[QueryRuntimeCategory] = runtimeClassification match {
    case Some(Success(category)) => Some(category)
    case _ => None
  }
}

object RuntimeCategoryResult extends Logging {

  /**
   * Construct a query runtime category classification result.
   *
   * @param runtimeCategory The predicted runtime category
   * @param queryExecution If available, the QueryExecution object from the classifier. This is
   *                       used to potentially classify the query again in the scheduler
   * @param startTime The start time for classifying the query (millis since epoch)
   * @param endTime The end time for classifying the query (millis since epoch)
   * @param statementId The statement ID of the query
   * @param jobGroup The job group to tag spark jobs for the query
   * @return A RuntimeCategoryResult instance for the query. If an error occurred then the
   *            `getError` method can be used to access the error. Otherwise the `runtimeCategory`
   *            method can be used to access the predicted QueryRuntimeCategory, if any.
   */
  def fromRuntimeCategory(
      runtimeCategory: Option[QueryRuntimeCategory],
      queryExecution: Option[QueryExecution],
      statementId: String,
      rationale: QueryCostRationale.Value,
      jobGroup: String,
      startTime: Long = System.currentTimeMillis(),
      endTime: Long = System.currentTimeMillis(),
      scanSizeMb: Long = 0): RuntimeCategoryResult = {
    // A QueryExecution without a category is dropped rather than kept. Callers therefore never get
    // a queryExecution without a runtime category.
    if (runtimeCategory.isEmpty && queryExecution.isDefined) {
      logWarning(s"RuntimeCategory cannot be empty while queryExecution is defined." +
        s"queryExecution=$queryExecution")
      new RuntimeCategoryResult(
        runtimeClassification = None, queryExecution = None, startTime = startTime,
        endTime = endTime, statementId = statementId, scanSize = scanSizeMb,
        rationale = rationale, jobGroup = jobGroup)
    } else {
      runtimeCategory match {
        case Some(category) => new RuntimeCategoryResult(
          runtimeClassification = Some(Success(category)), queryExecution = queryExecution,
          startTime = startTime, endTime = endTime, statementId = statementId, scanSize =
          scanSizeMb, rationale = rationale, jobGroup = jobGroup)
        case None => new RuntimeCategoryResult(
          runtimeClassification = None, queryExecution = queryExecution, startTime = startTime,
          endTime = endTime, statementId = statementId, scanSize = scanSizeMb,
          rationale = rationale, jobGroup = jobGroup)
      }
    }
  }

  /**
   * Construct a query runtime category result for a query that failed.
   *
   * @param error The throwable associated with the error
   * @param statementId The statement ID of the query
   * @param jobGroup The job group to tag spark jobs for the query
   * @param startTime The start time for classifying the query (millis since epoch)
   * @param endTime The end time for classifying the query (millis since epoch)
   * @return A RuntimeCategoryResult instance for the query.
   */
  def fromError(
      error: Throwable,
      statementId: String,
      jobGroup: String,
      startTime: Long = System.currentTimeMillis(),
      endTime: Long = System.currentTimeMillis()): RuntimeCategoryResult = {
    // A failed result never carries a QueryExecution, and its scan size is always 0. The rationale
    // is always ERROR.
    new RuntimeCategoryResult(
      runtimeClassification = Some(Failure(error)), queryExecution = None, startTime = startTime,
      endTime = endTime, statementId = statementId, scanSize = 0,
      rationale = QueryCostRationale.ERROR, jobGroup = jobGroup)
  }
}
