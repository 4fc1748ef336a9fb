/*
 * Defines the common view of a table that credential handlers inspect, with factories that wrap
 * either a V1 catalog table or a V2 identifier with its spec. Subclasses answer the kind and
 * location questions, and the trait derives the credential ID from the credential name.
 */
package com.nortevik.sql.managedcatalog

import java.net.URI

import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps

import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.plans.logical.TableSpec
import org.apache.spark.sql.connector.catalog.Identifier
import org.apache.spark.sql.SparkSession

import java.util.UUID

private[managedcatalog] trait TableObject {

  protected def session: SparkSession

  /**
   * Looked up from the session state on every call rather than cached.
   */
  protected final def mcsc: ManagedCatalogSessionCatalog =
    this.session.sessionState.managedCatalogSessionCatalog

  def isPathBasedAccess: Boolean
  def isUnityCatalogObject: Boolean
  def isExternalTable: Boolean
  def hasEscapeHatchCredential: Boolean
  def location: URI
  def credentialNameOpt: Option[String]
  /**
   * Lazy, so the name is resolved into an ID at most once per object and only when first read; no
   * name gives None.
   */
  final lazy val credentialIDOpt: Option[UUID] =
    credentialNameOpt.map(ResolveWithCredential.resolveCredentialName(session, _))
}

object TableObject {
  def apply(
      table: CatalogTable,
      session: SparkSession): TableObject = new DSV1Table(table, session)

  def apply(
      catalogProvider: UnityCatalogV2Proxy,
      ident: Identifier,
      spec: TableSpec,
      session: SparkSession): TableObject = new DSV2Table(catalogProvider, ident, spec, session)
}
