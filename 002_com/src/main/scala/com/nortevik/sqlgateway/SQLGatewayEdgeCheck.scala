/*
 * Builds, from session configuration flags, the list of plan checks that apply to queries on a SQL
 * Gateway warehouse, and provides a plan walk those checks can use. getChecks reads the flags on
 * every call and appends one check for each enabled flag, passing the rename flag to most of them.
 * foreachUntrustedWithSubqueries visits plan nodes depth-first and skips trusted subtrees.
 */
package com.nortevik.sqlgateway

import com.nortevik.sql.DatabricksStaticSQLConf
import com.nortevik.sql.acl.TrustedPlan
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

import scala.collection.mutable.ArrayBuffer

/**
 * This class provides checks that are specifically for SQL Gateway warehouses. Some conditions
 * depend on the conf for endpointToWarehouseRename.
 */
object SQLGatewayEdgeCheck {

  /**
   * Checks are returned in the order they are appended; with every flag off the result is empty.
   */
  def getChecks(sparkSession: SparkSession): Seq[LogicalPlan => Unit] = {
    val conf = sparkSession.sessionState.conf
    // The 3 is only an initial capacity; the buffer grows when more flags are on, up to nine
    // checks.
    val result = new ArrayBuffer[LogicalPlan => Unit](3)

    val renameEndpointToWarehouse =
      conf.getConf(DatabricksStaticSQLConf.SQLGATEWAY_RENAME_ENDPOINT_TO_WAREHOUSE)
    if (conf.getConf(DatabricksStaticSQLConf.SQLGATEWAY_BLOCK_UDFS)) {
      result += new SQLGatewayUdfCheck(renameEndpointToWarehouse)
    }
    if (conf.getConf(DatabricksStaticSQLConf.SQLGATEWAY_BLOCK_FILES)) {
      result += new SQLGatewayFileCheck(renameEndpointToWarehouse)
    }
    if (conf.getConf(DatabricksStaticSQLConf.SQLGATEWAY_BLOCK_CACHE)) {
      result += new SQLGatewayCacheCheck(renameEndpointToWarehouse)
    }
    if (conf.getConf(DatabricksStaticSQLConf.SQLGATEWAY_BLOCK_LOAD_DATA)) {
      result += new SQLGatewayLoadDataCheck(renameEndpointToWarehouse)
    }
    if (conf.getConf(DatabricksStaticSQLConf.SQLGATEWAY_BLOCK_CREATE_FUNCTION)) {
      result += new SQLGatewayCreateFunctionCheck(renameEndpointToWarehouse)
    }

    val allowRemoteDataSources =
      conf.getConf(DatabricksStaticSQLConf.SQLGATEWAY_ALLOW_REMOTE_DATA_SOURCES)
    // Remote sources reach the data-source check only when remote data sources are allowed; their
    // allowlist is appended after the base whitelist.
    val allowlist = if (allowRemoteDataSources) {
      conf.getConf(DatabricksStaticSQLConf.SQLGATEWAY_REMOTE_DATA_SOURCES_ALLOWLIST)
    } else {
      Nil
    }
    if (conf.getConf(DatabricksStaticSQLConf.SQLGATEWAY_ENABLED)) {
      // The write-format check needs both the gateway flag and the Delta-write-only flag.
      if (conf.getConf(DatabricksStaticSQLConf.SQLGATEWAY_ALLOW_DELTA_WRITE_ONLY)) {
        result += new SQLGatewayWriteFormatCheck(allowRemoteDataSources)
      }
    }
    if (conf.getConf(DatabricksStaticSQLConf.SQLGATEWAY_ENABLED)) {
      result += new SQLGatewayDataSourceCheck(
        conf.getConf(DatabricksStaticSQLConf.SQLGATEWAY_DATA_SOURCES_WHITELIST) ++ allowlist
      )
      result += new SQLGatewaySetFilteringValidationCheck(sparkSession)
    }
    if (conf.getConf(DatabricksStaticSQLConf.SQLGATEWAY_BLOCK_GLOBAL_TEMP_VIEWS)) {
      result += new SQLGatewayGlobalTempViewCheck(renameEndpointToWarehouse)
    }
    return result
  }

  /**
   * Helper method, this is like foreach, but also visits subqueries and skips
   * sub-trees whose roots are instances of TrustedPlan
   */
  def foreachUntrustedWithSubqueries(p: LogicalPlan)(f: LogicalPlan => Unit): Unit = {
    // A TrustedPlan root stops the walk, so its subqueries and children are never visited; any
    // other node gets f first, then its subqueries, then its children.
    p match {
      case _: TrustedPlan => // we don't go into TrustedPlan
      case _ =>
        f(p)
        p.subqueries.foreach(sub => foreachUntrustedWithSubqueries(sub)(f))
        p.children.foreach(child => foreachUntrustedWithSubqueries(child)(f))
    }
  }
}
