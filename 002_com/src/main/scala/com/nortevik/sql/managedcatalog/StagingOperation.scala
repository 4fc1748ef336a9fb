package com.nortevik.sql.managedcatalog

/**
 * A staging operation is the type of operation that is permitted/done on the file in the staging
 * location. This is for staging locations that are managed by Unity Catalog.
 */
trait StagingOperation
