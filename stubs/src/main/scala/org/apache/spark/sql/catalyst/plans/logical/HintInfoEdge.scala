// Stand-in for the private Spark fork's HintInfo.skew, the skew hint (its columns and values) a
// join side was given. Stock Spark 3.4 does not resolve SKEW hints (it drops them), so no hint
// info carries one. Callers import `org.apache.spark.sql.catalyst.plans.logical.HintInfoEdge._`.
package org.apache.spark.sql.catalyst.plans.logical

object HintInfoEdge {
  implicit class HintInfoEdgeOps(hint: HintInfo) {
    def skew: Option[String] = None
  }
}
