package com.nortevik.sql.managedcatalog

/**
 * The catalog metadata fetched during one analysis, kept so that later lookups of the same
 * analysis need not ask the catalog again. The analysis context holds it.
 */
trait UnityCatalogCache
