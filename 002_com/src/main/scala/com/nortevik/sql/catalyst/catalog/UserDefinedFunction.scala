package com.nortevik.sql.catalyst.catalog

/**
 * A function defined by a user and kept in a catalog.
 */
trait UserDefinedFunction
