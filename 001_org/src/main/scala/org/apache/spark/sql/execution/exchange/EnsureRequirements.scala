/*
 * Abstract SparkPlan rule; subclasses supply apply, an optimizeOutRepartition flag and an optional
 * required Distribution.
 */
package org.apache.spark.sql.execution.exchange

import org.apache.spark.sql.catalyst.plans.physical.Distribution
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.execution.SparkPlan

abstract class EnsureRequirementsBase extends Rule[SparkPlan] {
  def optimizeOutRepartition: Boolean
  def requiredDistribution: Option[Distribution]
}
