/*
 * ViewTable is a TableType singleton with no fields, one fixed instance for matching.
 */
package com.nortevik.sql.managedcatalog

case object ViewTable extends TableType
