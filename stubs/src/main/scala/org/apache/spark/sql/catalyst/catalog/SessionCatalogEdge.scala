// Stand-in for the private Spark fork, which made `SessionCatalog.copyStateTo` public: stock Spark
// 3.4 keeps it private[sql]. Callers outside Spark's packages import
// `org.apache.spark.sql.catalyst.catalog.SessionCatalogEdge.SessionCatalogEdgeOps`.
package org.apache.spark.sql.catalyst.catalog

object SessionCatalogEdge {
  implicit class SessionCatalogEdgeOps(catalog: SessionCatalog) {
    def copyStateTo(target: SessionCatalog): Unit = catalog.copyStateTo(target)
  }
}
