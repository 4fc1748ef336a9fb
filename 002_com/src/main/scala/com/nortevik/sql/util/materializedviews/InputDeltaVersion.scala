package com.nortevik.sql.util.materializedviews

/**
 * Every field may be None; no identifier, path or version is required.
 */
case class InputDeltaVersion(logId: Option[String] = None,
                             path: Option[String] = None,
                             catalogTableId: Option[CatalogTableIdentifier] = None,
                             version: Option[Long] = None)
