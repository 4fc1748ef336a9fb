// Stand-in for the private Spark fork, which made CatalogV2Implicits public. Stock Spark 3.4 keeps
// it private[sql]: this public forwarder holds the conversions that callers outside Spark's
// packages use, imported as
// `import org.apache.spark.sql.connector.catalog.{CatalogV2ImplicitsEdge => CatalogV2Implicits}`
// or `import org.apache.spark.sql.connector.catalog.CatalogV2ImplicitsEdge._`. Its table-name
// helper has the fork's `asIdentifier` too.
package org.apache.spark.sql.connector.catalog

import scala.language.implicitConversions

import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.connector.expressions.Transform

object CatalogV2ImplicitsEdge {
  implicit def CatalogHelper(plugin: CatalogPlugin): CatalogV2Implicits.CatalogHelper =
    CatalogV2Implicits.CatalogHelper(plugin)

  implicit def NamespaceHelper(namespace: Array[String]): CatalogV2Implicits.NamespaceHelper =
    CatalogV2Implicits.NamespaceHelper(namespace)

  implicit def IdentifierHelper(ident: Identifier): CatalogV2Implicits.IdentifierHelper =
    CatalogV2Implicits.IdentifierHelper(ident)

  implicit def MultipartIdentifierHelper(
      parts: Seq[String]): CatalogV2Implicits.MultipartIdentifierHelper =
    CatalogV2Implicits.MultipartIdentifierHelper(parts)

  implicit def TransformHelper(transforms: Seq[Transform]): CatalogV2Implicits.TransformHelper =
    CatalogV2Implicits.TransformHelper(transforms)

  implicit def TableIdentifierHelper(identifier: TableIdentifier): TableIdentifierHelperEdge =
    new TableIdentifierHelperEdge(identifier)

  /**
   * Stock's helper with the fork's `asIdentifier`: the catalog and database of the name become the
   * namespace of the identifier.
   */
  class TableIdentifierHelperEdge(identifier: TableIdentifier)
    extends CatalogV2Implicits.TableIdentifierHelper(identifier) {
    def asIdentifier: Identifier =
      Identifier.of(identifier.nameParts.init.toArray, identifier.table)
  }
}
