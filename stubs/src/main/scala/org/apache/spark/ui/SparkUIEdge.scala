// Stand-in for the private Spark fork's Spark UI, which serves the runtime's own pages. Stock
// Spark 3.4 keeps SparkContext.ui and WebUI.attachPage private[spark]: this public forwarder
// attaches a page to the UI of a context, when it has one.
package org.apache.spark.ui

import org.apache.spark.SparkContext

object SparkUIEdge {

  /** Serves `page` at `/<page prefix>` of the UI of `sc`; does nothing when the UI is off. */
  def attachPage(sc: SparkContext, page: WebUIPage): Unit = sc.ui.foreach(_.attachPage(page))

  /** Whether the UI of `sc` serves a page at `path`. */
  def hasPage(sc: SparkContext, path: String): Boolean =
    sc.ui.exists(_.getHandlers.exists(_.getContextPath == path))
}
