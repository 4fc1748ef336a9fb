// Stand-in for the private Spark fork, which made CallSite public. Stock Spark 3.4 keeps it
// private[spark]; the alias lets callers outside Spark's packages name it, as
// `import org.apache.spark.util.CallSiteEdge.CallSite`.
package org.apache.spark.util

object CallSiteEdge {
  type CallSite = org.apache.spark.util.CallSite
}
