package com.nortevik.sql.managedcatalog

// Represent the result of syncing a table schema
trait SyncResult[T]
