/*
 * Throws an AnalysisException holding the plan's tree string when DataSourceGateway, given
 * Seq("delta") and the remote-source flag, reports an unsupported data source write. A per-thread
 * flag, on by default, lets skipDeltaWriteCheck bypass this check for the current thread only.
 */
package com.nortevik.sqlgateway

import com.nortevik.sql.execution.datasources.DataSourceGateway
import org.apache.spark.sql.AnalysisException
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

class SQLGatewayWriteFormatCheck(allowRemoteDataSources: Boolean)
    extends (LogicalPlan => Unit) {
  def apply(plan: LogicalPlan): Unit = {
    if (SQLGatewayWriteFormatCheck.shouldCheckDeltaWrite &&
        DataSourceGateway.containsUnsupportedDataSourceWrite(
          plan,
          Seq("delta"),
          allowRemoteDataSources)) {
      throw new AnalysisException(
        errorClass = "_LEGACY_ERROR_TEMP_DBR_0121",
        messageParameters = Map(
          "plan" -> plan.treeString))
    }
  }
}

object SQLGatewayWriteFormatCheck {
  private val checkDeltaWrite = new ThreadLocal[Boolean]() {
    override def initialValue: Boolean = true
  }

  def shouldCheckDeltaWrite: Boolean = checkDeltaWrite.get()

  /**
   * The prior value is saved and restored in finally, so nested calls and exceptions leave the
   * outer setting intact.
   */
  def skipDeltaWriteCheck[T](block: => T): T = {
    val prev = checkDeltaWrite.get()
    checkDeltaWrite.set(false)
    try {
      block
    } finally {
      checkDeltaWrite.set(prev)
    }
  }
}
