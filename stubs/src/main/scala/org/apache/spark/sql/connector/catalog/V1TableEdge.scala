// Stand-in for the private Spark fork, which made V1Table public. Stock Spark 3.4 keeps it
// private[sql]: this public extractor gives callers outside Spark's packages the catalog entry of
// a V1Table.
package org.apache.spark.sql.connector.catalog

import org.apache.spark.sql.catalyst.catalog.CatalogTable

object V1TableEdge {
  def unapply(table: Table): Option[CatalogTable] = table match {
    case V1Table(catalogTable) => Some(catalogTable)
    case _ => None
  }
}
