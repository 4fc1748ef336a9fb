/*
 * Decides whether a join key may receive a range Bloom filter. The key's data type must be one
 * that NormalizeToUnsignedLong supports, and the creation side must be a selective filter over a
 * leaf. The key's lineage must also trace down to a Delta table, where the key must refer to more
 * than partition columns alone.
 */
package com.nortevik.sql.optimizer

import com.nortevik.sql.expressions.NormalizeToUnsignedLong
import com.nortevik.sql.transaction.tahoe.DeltaTable

import org.apache.spark.sql.catalyst.expressions.{AttributeSet, Expression}
import org.apache.spark.sql.catalyst.optimizer.RuntimeFilterInjectionCriteria
import org.apache.spark.sql.catalyst.plans.logical.{Join, LogicalPlan}
import org.apache.spark.sql.catalyst.trees.TreePatternBits
import org.apache.spark.sql.execution.datasources.HadoopFsRelation
import org.apache.spark.sql.internal.SQLConf

object StaticRangeBloomFilterInjectionCriteria extends RuntimeFilterInjectionCriteria {

  /**
   * Returns true for any tree, so all gating happens in satisfyRequirements.
   */
  override def shouldApply(patterns: TreePatternBits): Boolean = true

  private def isKeySuitableForFilePruning(
      applicationSideExp: Expression,
      applicationSide: LogicalPlan): Boolean = {
    // If the lineage cannot be traced, the Option is empty and exists yields false.
    findExpressionAndTrackLineageDown(applicationSideExp, applicationSide).exists {
      case (resExp, relation @ DeltaTable(table)) if table != null =>
        val partitionColumns = relation.relation match {
          case h: HadoopFsRelation =>
            AttributeSet(relation.resolve(h.partitionSchema, h.sparkSession.sessionState.analyzer.resolver))
          // Without a HadoopFsRelation no partition columns are known, so any key drawn from the
          // relation's output passes.
          case _ => AttributeSet.empty
        }
        // The key must come from the Delta relation, and we want to filter out partition columns
        resExp.references.subsetOf(relation.outputSet) &&
          !resExp.references.subsetOf(partitionColumns)
      case _ => false
    }
  }

  override def satisfyRequirements(
      join: Join,
      creationSide: LogicalPlan,
      applicationSide: LogicalPlan,
      applicationSideExp: Expression,
      conf: SQLConf,
      tracingEnabled: Boolean): Boolean = {
    // The cheap type check runs first and && short-circuits, so lineage tracing only happens for
    // supported types.
    NormalizeToUnsignedLong.supportDataTypes.contains(applicationSideExp.dataType) &&
    isSelectiveFilterOverLeaf(creationSide) &&
    isKeySuitableForFilePruning(applicationSideExp, applicationSide)
  }
}
