// Stand-in for the private Spark fork, which made WebUIPage public. Stock Spark 3.4 keeps it
// private[spark]; pages outside Spark's packages extend this public subclass, imported as
// `import org.apache.spark.ui.{WebUIPageEdge => WebUIPage}`.
package org.apache.spark.ui

abstract class WebUIPageEdge(prefix: String) extends WebUIPage(prefix)
