package org.apache.spark.sql.execution.ui

import javax.servlet.http.HttpServletRequest

import scala.xml.Node

import org.apache.spark.internal.Logging
import org.apache.spark.ui.WebUIPage

/**
 * The page of one SQL execution in the runtime's SQL tab, at `execution/?id=<execution id>`: its
 * jobs, plan graph, physical plan and modified settings, as Spark's execution page shows them.
 */
class EdgeExecutionPage(parent: SQLTabBase) extends WebUIPage("execution") with Logging {

  private val executionPage = new ExecutionPage(parent)

  override def render(request: HttpServletRequest): Seq[Node] = executionPage.render(request)
}
