package com.nortevik.sql.transaction.tahoe.catalog

import org.apache.spark.sql.connector.catalog.DelegatingCatalogExtension

/**
 * The V2 session catalog for tables of the table format. It delegates to the session catalog
 * given by [[setDelegateCatalog]].
 */
class DeltaCatalog extends DelegatingCatalogExtension
