// Stand-in for the private Spark fork's SQLTabBase, the base of the SQL tabs of the Spark UI,
// which the fork's AllExecutionsPage and ExecutionPage take as their parent. Stock Spark's pages
// take a SQLTab, whose constructor attaches itself and the stock pages to the UI: a tab of this
// base hands them its SQLTab view instead, made once and detached from the UI at once, which reads
// the same store and shows the same UI header.
package org.apache.spark.sql.execution.ui

import scala.language.implicitConversions

import org.apache.spark.ui.{SparkUI, SparkUITab}

abstract class SQLTabBase(sparkUI: SparkUI) extends SparkUITab(sparkUI, "SQL") {

  def sqlStore: SQLAppStatusStore

  private[ui] lazy val sqlTabView: SQLTab = {
    val view = new SQLTab(sqlStore, sparkUI)
    sparkUI.detachTab(view)
    view
  }
}

object SQLTabBase {
  implicit def sqlTabView(tab: SQLTabBase): SQLTab = tab.sqlTabView
}
