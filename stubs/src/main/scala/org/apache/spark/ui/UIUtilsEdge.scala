// Stand-in for the private Spark fork, which made the Spark UI helpers public. Stock Spark 3.4
// keeps UIUtils private[spark]: this public forwarder holds the members that pages outside Spark's
// packages use, imported as `import org.apache.spark.ui.{UIUtilsEdge => UIUtils}`.
package org.apache.spark.ui

import javax.servlet.http.HttpServletRequest

import scala.xml.Node

object UIUtilsEdge {
  def prependBaseUri(
      request: HttpServletRequest,
      basePath: String = "",
      resource: String = ""): String = UIUtils.prependBaseUri(request, basePath, resource)

  def listingTable[T](
      headers: Seq[String],
      generateDataRow: T => Seq[Node],
      data: Iterable[T],
      fixedWidth: Boolean = false,
      id: Option[String] = None,
      headerClasses: Seq[String] = Seq.empty,
      stripeRowsWithCss: Boolean = true,
      sortable: Boolean = true,
      tooltipHeaders: Seq[Option[String]] = Seq.empty): Seq[Node] =
    UIUtils.listingTable(headers, generateDataRow, data, fixedWidth, id, headerClasses,
      stripeRowsWithCss, sortable, tooltipHeaders)
}
