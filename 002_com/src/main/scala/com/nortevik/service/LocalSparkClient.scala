/*
 * Serves the SparkClient operations in-process by calling SparkServiceImpl directly, with
 * `session` made the active session for each call. No request leaves the JVM, but results keep the
 * forms the service produces, so `executePlan` still decodes its rows from their serialized form.
 */
package com.nortevik.service

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.SparkSessionEdge._
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.plans.logical.dbutils.DbUtilsOperation
import org.apache.spark.sql.catalyst.plans.logical.requests.{CatalogOperation, CatalogOperationV2}
import org.apache.spark.sql.util.ProtoSerializer

/**
 * A client whose server is this JVM: the operations run directly on `session`, without RPCs.
 */
class LocalSparkClient(session: SparkSession) extends SparkClient {
  override protected def sparkSession: SparkSession = session

  override def catalogOperation(op: CatalogOperation): CatalogOperation.Response =
    session.withActive(SparkServiceImpl.catalogOperation(op, Map.empty))

  override def catalogOperationV2(op: CatalogOperationV2): CatalogOperationV2.Response =
    session.withActive(SparkServiceImpl.catalogOperationV2(op, Map.empty))

  override def dbutilsOperation(op: DbUtilsOperation): DbUtilsOperation.Response =
    session.withActive(
      SparkServiceImpl.dbutilsOperation(new SparkServerDBUtilsV1Proxy, op, Map.empty))

  /**
   * SparkServiceImpl returns the result rows serialized, as for a remote client, and
   * ProtoSerializer turns them back into InternalRows here.
   */
  override def executePlan(plan: LogicalPlan): Array[InternalRow] = session.withActive {
    ProtoSerializer.newInstance().deserializeInternalRows(
      SparkServiceImpl.executePlan(session, plan, Map.empty))
  }

  /**
   * Nothing to close, because this client opens no connection.
   */
  override def shutdown(): Unit = {}
}
