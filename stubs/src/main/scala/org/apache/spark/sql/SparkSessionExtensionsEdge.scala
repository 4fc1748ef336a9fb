// Stand-in for the private Spark fork, which made the SparkSessionExtensions build members public:
// stock Spark 3.4 keeps them private[sql]. Callers outside Spark's packages import
// `org.apache.spark.sql.SparkSessionExtensionsEdge.SparkSessionExtensionsEdgeOps`.
package org.apache.spark.sql

import org.apache.spark.sql.catalyst.parser.ParserInterface
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.rules.Rule

object SparkSessionExtensionsEdge {
  implicit class SparkSessionExtensionsEdgeOps(extensions: SparkSessionExtensions) {
    def buildParser(session: SparkSession, initial: ParserInterface): ParserInterface =
      extensions.buildParser(session, initial)

    def buildResolutionRules(session: SparkSession): Seq[Rule[LogicalPlan]] =
      extensions.buildResolutionRules(session)

    def buildPostHocResolutionRules(session: SparkSession): Seq[Rule[LogicalPlan]] =
      extensions.buildPostHocResolutionRules(session)

    def buildCheckRules(session: SparkSession): Seq[LogicalPlan => Unit] =
      extensions.buildCheckRules(session)

    def buildPlannerStrategies(session: SparkSession): Seq[Strategy] =
      extensions.buildPlannerStrategies(session)
  }
}
