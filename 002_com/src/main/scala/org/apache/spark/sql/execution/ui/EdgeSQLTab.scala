/*
 * Builds a web UI tab that holds two SQL pages, registers itself with the parent UI and serves
 * static files under /static/sql.
 */
package org.apache.spark.sql.execution.ui

import org.apache.spark.internal.Logging
import org.apache.spark.ui.{SparkUI}

class EdgeSQLTab(val sqlStore: SQLAppStatusStore, sparkUI: SparkUI)
  extends SQLTabBase(sparkUI) with Logging {

  override val name = "SQL / DataFrame"

  val parent = sparkUI

  attachPage(new AllExecutionsPage(this))
  attachPage(new EdgeExecutionPage(this))
  parent.attachTab(this)
  parent.addStaticHandler(EdgeSQLTab.STATIC_RESOURCE_DIR, "/static/sql")
}

object EdgeSQLTab {
  /**
   * Resource directory that the constructor maps to /static/sql.
   */
  private val STATIC_RESOURCE_DIR = "org/apache/spark/sql/execution/ui/static"
}
