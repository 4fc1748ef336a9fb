/*
 * Carries one value of type T as a kind of SyncResult.
 */
package com.nortevik.sql.managedcatalog

/**
 * Being a case class, equality and pattern matching use obj.
 */
case class Exist[T](obj: T) extends SyncResult[T]
