/*
 * Physical planning strategy that turns the three Aether logical nodes into their exec operators,
 * but only while the AETHER_ENABLED setting is on. TryRunAether becomes a TryRunAetherExec holding
 * physical plans for both of its branches. AetherScan becomes an AetherScanExec whose child is
 * planned later. AetherListFiles becomes an AetherFileListingExec with no child plan.
 */
package com.nortevik.aether.experimental

import com.nortevik.sql.DatabricksSQLConf

import org.apache.spark.sql.Strategy
import org.apache.spark.sql.catalyst.SQLConfHelper
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.SparkPlan

object AetherOperators extends Strategy with SQLConfHelper {
  override def apply(plan: LogicalPlan): Seq[SparkPlan] = {
    // When the setting is off, every node gets Nil, so the planner falls through to the other
    // strategies.
    if (!conf.getConf(DatabricksSQLConf.AETHER_ENABLED)) {
      return Nil
    }

    plan match {
      case TryRunAether(aetherPlan, sparkPlan) => {
        // planLater leaves planning of each branch to the planner, so the Aether and Spark
        // alternatives both get full physical plans.
        val aetherPhysicalPlan = planLater(aetherPlan)
        val sparkPhysicalPlan = planLater(sparkPlan)
        TryRunAetherExec(aetherPhysicalPlan, sparkPhysicalPlan) :: Nil
      }
      case AetherScan(
          logicalRelation,
          output,
          partitionFilters,
          dataFilters,
          relation,
          requiredSchema,
          child) => {
        val aetherScanExec = AetherScanExec(
          logicalRelation,
          output,
          partitionFilters,
          dataFilters,
          relation,
          requiredSchema,
          planLater(child))
        aetherScanExec :: Nil
      }
      case AetherListFiles(
          relation,
          output,
          partitionFilters,
          logicalRelation) => {
        val aetherListFilesExec = AetherFileListingExec(
          relation,
          output,
          partitionFilters,
          logicalRelation)
        aetherListFilesExec :: Nil
      }
      // Nil marks any other node as unhandled, so another strategy plans it.
      case _ => Nil
    }
  }
}
