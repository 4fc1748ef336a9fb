// Stands in for the identifiers of schemas and volumes that the private fork of Spark added
// beside TableIdentifier.
package org.apache.spark.sql.catalyst

/**
 * Identifies a schema, optionally qualified by its catalog.
 */
case class SchemaIdentifier(schema: String, catalog: Option[String]) {

  def this(schema: String) = this(schema, None)

  /** Catalog first, as the name is written. */
  def this(catalog: String, schema: String) = this(schema, Some(catalog))

  /** The name as written, catalog first, unquoted. */
  def unquotedString: String = (catalog.toSeq :+ schema).mkString(".")
}

/**
 * Identifies a volume, optionally qualified by its schema and catalog.
 */
case class VolumeIdentifier(
    volName: String,
    schema: Option[String] = None,
    catalog: Option[String] = None)
