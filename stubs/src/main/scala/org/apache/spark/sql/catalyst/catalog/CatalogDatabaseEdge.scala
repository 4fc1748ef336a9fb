// Stand-in for the private Spark fork, which added to CatalogDatabase the schema's catalog, its
// managed storage root and its predictive optimization flags. Stock Spark 3.4's CatalogDatabase
// has none of them, nor a map of ignored properties: the fields are carried in its properties,
// each under its own key (see EdgeFields in CatalogTableEdge.scala), so that copies keep them.
// Callers build schemas with them through
// `import org.apache.spark.sql.catalyst.catalog.{CatalogDatabaseEdge => CatalogDatabase}` (the type
// CatalogDatabase stays the stock class), and read them and copy schemas with a new predictive
// optimization flag (`copyEdge`) after importing
// `org.apache.spark.sql.catalyst.catalog.CatalogDatabaseEdge.CatalogDatabaseEdgeOps`.
package org.apache.spark.sql.catalyst.catalog

import java.net.URI

import com.nortevik.sql.managedcatalog.{AutoMaintenanceFlag, EffectiveAutoMaintenanceFlag}

object CatalogDatabaseEdge {

  implicit class CatalogDatabaseEdgeOps(database: CatalogDatabase) {

    /** The catalog that holds the schema. */
    def catalogName: Option[String] = EdgeFields.get[String](database.properties, "catalogName")

    /** The storage root of the schema's managed tables. */
    def rootUri: Option[URI] = EdgeFields.get[URI](database.properties, "managedLocationUri")

    /**
     * The predictive optimization flag to set on the schema when it is altered: the one a user
     * gave, None to leave the catalog's flag as it is. The flag in force, which the catalog
     * returns with the schema, is kept apart from it.
     */
    def enableAutoMaintenance: Option[AutoMaintenanceFlag] =
      EdgeFields.get[AutoMaintenanceFlag](database.properties, "userProvidedMaintenanceFlag")

    /**
     * The fork's `copy` of the schema with its user-given predictive optimization flag (the
     * fork's `userProvidedMaintenanceFlag` field) set as given, the other fields kept.
     */
    def copyEdge(
        userProvidedMaintenanceFlag: Option[AutoMaintenanceFlag] = enableAutoMaintenance)
        : CatalogDatabase = {
      val key = EdgeFields.PREFIX + "userProvidedMaintenanceFlag"
      database.copy(properties = database.properties - key ++
        EdgeFields.encode("userProvidedMaintenanceFlag" -> userProvidedMaintenanceFlag))
    }
  }

  /**
   * A schema with the stock fields of CatalogDatabase and the fork's fields carried in its
   * properties. Properties are sent to the catalog and come back from it, so the keys of fields
   * kept there before are dropped: the fields given here are the schema's.
   */
  def apply(
      name: String,
      description: String,
      locationUri: URI,
      properties: Map[String, String],
      catalogName: Option[String] = None,
      managedLocationUri: Option[URI] = None,
      enableAutoMaintenance: Option[EffectiveAutoMaintenanceFlag] = None): CatalogDatabase = {
    val ownProperties = properties.filterNot(_._1.startsWith(EdgeFields.PREFIX))
    CatalogDatabase(name, description, locationUri, ownProperties ++ EdgeFields.encode(
      "catalogName" -> catalogName,
      "managedLocationUri" -> managedLocationUri,
      "effectiveAutoMaintenanceFlag" -> enableAutoMaintenance))
  }
}
