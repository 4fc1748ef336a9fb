// Stand-in for the private Spark fork's CatalogManager, which took whether the session runs with
// Unity Catalog as a third constructor argument, added `isUnityCatalogEnv`, `currentCatalogForView`
// and `setCurrentCatalogWithoutCheck`, and made `v2SessionCatalog`, `reset` and
// `SESSION_CATALOG_NAME` public. Stock Spark 3.4 has none of the first and keeps the others
// private[sql]. Subclasses outside Spark's packages import `CatalogManager` and
// `SESSION_CATALOG_NAME` from `org.apache.spark.sql.connector.catalog.CatalogManagerEdge`.
package org.apache.spark.sql.connector.catalog

import org.apache.spark.sql.catalyst.catalog.SessionCatalog

object CatalogManagerEdge {
  val SESSION_CATALOG_NAME: String =
    org.apache.spark.sql.connector.catalog.CatalogManager.SESSION_CATALOG_NAME

  class CatalogManager(
      defaultCatalog: CatalogPlugin,
      sessionCatalog: SessionCatalog,
      unityCatalogEnv: Boolean)
    extends org.apache.spark.sql.connector.catalog.CatalogManager(defaultCatalog, sessionCatalog) {

    def isUnityCatalogEnv: Boolean = unityCatalogEnv

    override def v2SessionCatalog: CatalogPlugin = super.v2SessionCatalog

    override def reset(): Unit = super.reset()

    /** The catalog name that views record as their current catalog. */
    def currentCatalogForView: String = currentCatalog.name()

    /**
     * Makes `catalogName` the current catalog as setCurrentCatalog does, without loading it first.
     * The current namespace goes back to the catalog's default.
     */
    def setCurrentCatalogWithoutCheck(catalogName: String): Unit = synchronized {
      setPrivate("_currentCatalogName", Some(catalogName))
      setPrivate("_currentNamespace", None)
      v1SessionCatalog.setCurrentDatabase(SessionCatalog.DEFAULT_DATABASE)
    }

    private def setPrivate(name: String, value: AnyRef): Unit = {
      val field = classOf[org.apache.spark.sql.connector.catalog.CatalogManager]
        .getDeclaredField(name)
      field.setAccessible(true)
      field.set(this, value)
    }
  }
}
