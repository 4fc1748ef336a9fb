/*
 * Decides from optimizer estimates alone whether to inject a runtime Bloom filter on one join key.
 * The creation side must be small and selectively filtered, and the application side must scan a
 * large table and probably shuffle.
 */
package org.apache.spark.sql.catalyst.optimizer

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.plans.logical.{Join, LogicalPlan}
import org.apache.spark.sql.catalyst.trees.TreePatternBits
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.BooleanType

/**
 * The criteria of runtime Bloom filters injected at optimization time, from estimated sizes: the
 * creation side is small and filtered selectively, and the application side scans much data and
 * probably shuffles it.
 */
object StaticBloomFilterInjectionCriteria extends RuntimeFilterInjectionCriteria {

  /**
   * Every plan passes this check; the decision is made per join in satisfyRequirements.
   */
  override def shouldApply(patterns: TreePatternBits): Boolean = true

  override def satisfyRequirements(
      join: Join,
      creationSide: LogicalPlan,
      applicationSide: LogicalPlan,
      applicationSideExp: Expression,
      conf: SQLConf,
      tracingEnabled: Boolean): Boolean = {
    // The estimate covers the whole creation side, while the application side is measured by its
    // largest single scan.
    val creationSideSize = creationSide.stats.sizeInBytes
    val applicationSideScanSize = maxScanByteSize(applicationSide, conf)
    val applicationSideThreshold =
      conf.getConf(SQLConf.RUNTIME_BLOOM_FILTER_APPLICATION_SIDE_SCAN_SIZE_THRESHOLD)
    // The conditions are checked in order and stop at the first one that fails. For example, a
    // creation side of 5 MB against a 10 MB threshold, whose largest application scan is 20 GB
    // against a 10 GB threshold and which holds an aggregate, passes if the earlier checks hold.
    val decision = conf.runtimeFilterBloomFilterEnabled &&
      applicationSideExp.dataType != BooleanType &&
      findExpressionAndTrackLineageDown(applicationSideExp, applicationSide).isDefined &&
      isSelectiveFilterOverLeaf(creationSide) &&
      creationSideSize <= conf.runtimeFilterCreationSideThreshold &&
      applicationSideScanSize >= applicationSideThreshold &&
      probablyHasShuffle(applicationSide, conf)
    // The trace is written whether the decision is true or false, and its message is built only
    // when tracing is on.
    bloomFilterTrace(s"satisfyRequirements (static): creationSideSize = $creationSideSize, " +
      s"applicationSideScanSize = $applicationSideScanSize, " +
      s"applicationSideThreshold = $applicationSideThreshold, Decision = $decision",
      tracingEnabled, paddingLevel = 1)
    decision
  }
}
