package com.nortevik.sql.managedcatalog

/**
 * Information Schema row for a specific type.
 */
trait InformationSchemaRowSet
