// Stand-in for the private Spark fork's ExternalCatalog.listTablesWithoutCheck, which stock Spark
// 3.4's ExternalCatalog lacks. Catalogs that override it (SecuredExternalCatalog) extend this trait,
// imported under the stock name:
// `import org.apache.spark.sql.catalyst.catalog.{ExternalCatalogEdge => ExternalCatalog}`.
package org.apache.spark.sql.catalyst.catalog

trait ExternalCatalogEdge extends ExternalCatalog {

  /** The tables of the database whose names match the pattern, as listTables gives them. */
  def listTablesWithoutCheck(db: String, pattern: String): Seq[String] = listTables(db, pattern)
}
