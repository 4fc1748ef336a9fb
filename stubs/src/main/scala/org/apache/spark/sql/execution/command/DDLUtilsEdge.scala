// Stand-in for the private Spark fork's `DDLUtils.isDeltaSharingTable`, which stock Spark 3.4
// lacks: whether a table's provider is the Delta Sharing data source. Callers import
// `org.apache.spark.sql.execution.command.DDLUtilsEdge.DDLUtilsObjectEdgeOps`.
package org.apache.spark.sql.execution.command

import java.util.Locale

object DDLUtilsEdge {
  implicit class DDLUtilsObjectEdgeOps(obj: DDLUtils.type) {
    def isDeltaSharingTable(provider: String): Boolean =
      provider.toLowerCase(Locale.ROOT) == "deltasharing"
  }
}
