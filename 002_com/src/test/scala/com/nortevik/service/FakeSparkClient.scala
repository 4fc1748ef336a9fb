/*
 * Records every request a session sends through SparkClient and replies with the function given
 * for its kind; by default the replies are empty responses and no rows. Each of the four request
 * methods appends its argument to requests before calling its answer, so tests can inspect the
 * calls in order. install registers the client in SparkClientManager's cache under the session's
 * UUID, and builds that cache first if it is null.
 */
package com.nortevik.service

import com.google.common.cache.CacheBuilder

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.SparkSessionEdge._
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.plans.logical.dbutils.DbUtilsOperation
import org.apache.spark.sql.catalyst.plans.logical.requests.{CatalogOperation, CatalogOperationV2}

/**
 * A client that records the requests of a session and answers them with the given responses.
 * `install` makes it the client of `session` in SparkClientManager.
 */
class FakeSparkClient(
    session: SparkSession,
    catalogAnswer: CatalogOperation => CatalogOperation.Response = _ => CatalogOperation.Response(),
    catalogV2Answer: CatalogOperationV2 => CatalogOperationV2.Response =
      _ => CatalogOperationV2.Response(),
    dbutilsAnswer: DbUtilsOperation => DbUtilsOperation.Response =
      _ => DbUtilsOperation.Response(),
    executePlanAnswer: LogicalPlan => Array[InternalRow] = _ => Array.empty)
  extends SparkClient {
  /**
   * Holds catalog, catalog V2 and dbutils operations and logical plans together in call order;
   * each append replaces the Seq.
   */
  var requests = Seq.empty[Any]

  override protected def sparkSession: SparkSession = session

  override def catalogOperation(op: CatalogOperation): CatalogOperation.Response = {
    requests :+= op
    catalogAnswer(op)
  }

  override def catalogOperationV2(op: CatalogOperationV2): CatalogOperationV2.Response = {
    requests :+= op
    catalogV2Answer(op)
  }

  override def dbutilsOperation(op: DbUtilsOperation): DbUtilsOperation.Response = {
    requests :+= op
    dbutilsAnswer(op)
  }

  override def executePlan(plan: LogicalPlan): Array[InternalRow] = {
    requests :+= plan
    executePlanAnswer(plan)
  }

  /**
   * The client holds nothing to release, so shutdown does nothing.
   */
  override def shutdown(): Unit = {}

  def install(): this.type = {
    // cachedClients is null until some code builds it; an unbounded cache is built here in that
    // case.
    if (SparkClientManager.cachedClients == null) {
      SparkClientManager.cachedClients = CacheBuilder.newBuilder()
        .build[SparkClientManager.ClientArgs, SparkClient]()
    }
    // The key carries the session's UUID; the other fields of ClientArgs get fixed values.
    SparkClientManager.cachedClients.put(
      SparkClientManager.ClientArgs(session.sessionUUID, "", "", 54321L, "", 0L), this)
    // Returns this, so that a test can build the client and install it in one expression.
    this
  }
}
