package com.nortevik.sql

import org.apache.spark.sql.execution.QueryExecution

/**
 * Represents the result of checking whether the cluster has capacity to accommodate a query submission.
 */
sealed trait ClusterCapacityCheck {
  /**
   * Returns true iff the query corresponding to this [[ClusterCapacityCheck]] should be rejected.
   */
  def isRejected: Boolean

  /**
   * Returns the [[QueryRuntimeCategory]] of the query corresponding to this [[ClusterCapacityCheck]] if it is
   * obtainable, [[None]] otherwise.
   */
  def runtimeCategory: Option[QueryRuntimeCategory]

  /**
   * Returns an [[Throwable]] that should be thrown if the query corresponding to this [[ClusterCapacityCheck]]
   * should fail due to some internal system error.
   */
  def error: Option[Throwable] = None

  /**
   * Returns the [[QueryExecution]] if it is already instantiated by the logic corresponding to this [[ClusterCapacityCheck]].
   */
  def queryExecution: Option[QueryExecution] = None
}

/**
 * Represents a rejection decision for a query.
 *
 * @param runtimeCategoryResult The corresponding [[RuntimeCategoryResult]]
 * @param maxCapacity The maximum capacity of the cluster.
 * @param currentLoad The current load on the cluster at the moment the query was submitted.
 */
case class QueryRejected(runtimeCategoryResult: RuntimeCategoryResult, maxCapacity: Int, currentLoad: Int)
  extends ClusterCapacityCheck {

  /**
   * isRejected does not depend on maxCapacity or currentLoad; those only record the cluster state
   * at submission.
   */
  override def isRejected: Boolean = true

  override def runtimeCategory: Option[QueryRuntimeCategory]
  = runtimeCategoryResult.runtimeCategory
}

/**
 * Represents an acceptance decision for a query.
 *
 * @param runtimeCategoryResult The corresponding [[RuntimeCategoryResult]]
 */
case class QueryAccepted(runtimeCategoryResult: RuntimeCategoryResult)
  extends ClusterCapacityCheck {

  override def isRejected: Boolean = false

  override def runtimeCategory: Option[QueryRuntimeCategory]
  = runtimeCategoryResult.runtimeCategory

  /**
   * Only an accepted query surfaces the error of its RuntimeCategoryResult; a rejected one keeps
   * the default None even if its result has an error.
   */
  override def error: Option[Throwable] = {
    if (runtimeCategoryResult.hasError) {
      Some(runtimeCategoryResult.getError)
    } else {
      None
    }
  }

  /**
   * Passes on any QueryExecution held by the RuntimeCategoryResult.
   */
  override def queryExecution: Option[QueryExecution] = runtimeCategoryResult.queryExecution
}

/**
 * Represents the result of a [[ClusterCapacityCheck]] when query rejection is disabled.
 */
case object RejectionDisabled extends ClusterCapacityCheck {

  override def isRejected: Boolean = false

  /**
   * This case carries no RuntimeCategoryResult, so there is no category to report.
   */
  override def runtimeCategory: Option[QueryRuntimeCategory] = None
}
