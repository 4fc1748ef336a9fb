/*
 * Optional table, database and catalog parts naming one catalog table.
 */
package com.nortevik.sql.util.materializedviews

case class CatalogTableIdentifier(table: Option[String] = None,
                                  database: Option[String] = None,
                                  catalog: Option[String] = None)
