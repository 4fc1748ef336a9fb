// Stands in for the type of catalog that the private fork of Spark keeps with catalog metadata.
package org.apache.spark.sql.catalyst.catalog

/**
 * The type of a catalog, such as a catalog of the metastore or one shared from a provider.
 */
case class CatalogType(name: String)
