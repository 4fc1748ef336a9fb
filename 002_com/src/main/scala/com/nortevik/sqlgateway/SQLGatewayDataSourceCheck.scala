/*
 * Plan check that hands the whole plan and the configured whitelist to
 * DataSourceGateway.checkUnsupportedDataSource, and returns normally unless that call throws.
 */
package com.nortevik.sqlgateway

import com.nortevik.sql.execution.datasources.DataSourceGateway
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

class SQLGatewayDataSourceCheck(whitelist: Seq[String])
    extends (LogicalPlan => Unit) {
  override def apply(plan: LogicalPlan): Unit = {
    DataSourceGateway.checkUnsupportedDataSource(plan, whitelist)
  }
}
