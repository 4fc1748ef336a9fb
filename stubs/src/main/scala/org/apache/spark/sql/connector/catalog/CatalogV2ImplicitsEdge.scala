// Stand-in for the private Spark fork, which made CatalogV2Implicits public. Stock Spark 3.4 keeps
// it private[sql]: this public forwarder holds the conversions that callers outside Spark's
// packages use, imported as
// `import org.apache.spark.sql.connector.catalog.{CatalogV2ImplicitsEdge => CatalogV2Implicits}`
// or `import org.apache.spark.sql.connector.catalog.CatalogV2ImplicitsEdge._`.
package org.apache.spark.sql.connector.catalog

import scala.language.implicitConversions

import org.apache.spark.sql.catalyst.TableIdentifier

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

  implicit def TableIdentifierHelper(
      identifier: TableIdentifier): CatalogV2Implicits.TableIdentifierHelper =
    CatalogV2Implicits.TableIdentifierHelper(identifier)
}
