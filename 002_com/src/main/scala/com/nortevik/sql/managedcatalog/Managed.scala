/*
 * Managed is a field-free TableType singleton, so pattern matches compare against one instance.
 */
package com.nortevik.sql.managedcatalog

case object Managed extends TableType
