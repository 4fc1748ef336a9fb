package com.nortevik.sql.managedcatalog

/** Options for fetching a table; every flag defaults to false. */
case class GetTableOptions(
    omitColumns: Boolean = false,
    omitProperties: Boolean = false,
    omitConstraints: Boolean = false,
    omitDependencies: Boolean = false,
    omitUsername: Boolean = false,
    includeShallowClones: Boolean = false,
    includeDeletedTable: Boolean = false,
    omitStorageCredential: Boolean = false)
