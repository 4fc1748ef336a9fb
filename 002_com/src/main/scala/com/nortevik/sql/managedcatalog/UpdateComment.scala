package com.nortevik.sql.managedcatalog

/**
 * Catalog change that sets the catalog's comment.
 */
case class UpdateComment(comment: String) extends CatalogChange
