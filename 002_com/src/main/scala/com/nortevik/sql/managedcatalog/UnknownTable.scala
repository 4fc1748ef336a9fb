/*
 * UnknownTable is a field-free TableType singleton, one shared instance like the others.
 */
package com.nortevik.sql.managedcatalog

case object UnknownTable extends TableType
