package com.nortevik.sql.managedcatalog

/**
 * A trait that is specifying the type of table.
 */
trait TableType
