package com.nortevik.sql.managedcatalog

/**
 * The Missing case of SyncResult: the object could not be read, for the reason in exception.
 */
case class Missing[T](exception: Throwable) extends SyncResult[T]
