/*
 * Adapts a V2 identifier plus its table spec to the TableObject view used by credential handlers.
 * External status, location and credential name come from the spec; Unity Catalog membership comes
 * from the identifier resolved against the provider's name.
 */
package com.nortevik.sql.managedcatalog

import java.net.URI

import com.nortevik.sql.managedcatalog.acl.UnityCatalogCheckRule
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.catalyst.plans.logical.TableSpec
import org.apache.spark.sql.connector.catalog.{Identifier, PathIdentifier}
import org.apache.spark.sql.SparkSession

class DSV2Table(
    catalogProvider: UnityCatalogV2Proxy,
    ident: Identifier,
    spec: TableSpec,
    protected val session: SparkSession) extends TableObject {

  override def isPathBasedAccess: Boolean = ident.isInstanceOf[PathIdentifier]
  override def isUnityCatalogObject: Boolean = {
    import UnityCatalogCheckRule.TableIdentifierHelper
    // An identifier that cannot be turned into a table identifier for this catalog is treated as
    // not a Unity Catalog table.
    ident.asTableIdentifier(catalogProvider.name) match {
      case None => false
      case Some(tableIdent) =>
        mcsc.isUnityCatalogTable(tableIdent)
    }
  }
  /**
   * A table counts as external exactly when the spec gives an explicit location.
   */
  override def isExternalTable: Boolean = spec.location.isDefined
  override def hasEscapeHatchCredential: Boolean =
    spec.properties.contains(ResolveWithCredential.PROP_STORAGE_CREDENTIAL_NAME)
  override def location: URI = {
    // Throws IllegalArgumentException for tables without a location, so callers must check
    // isExternalTable first.
    require(isExternalTable, "The location should not be accessed for non-external tables.")
    new Path(spec.location.get).toUri()
  }
  override def credentialNameOpt: Option[String] =
    ResolveWithCredential.getStorageCredential(spec.properties)
}
