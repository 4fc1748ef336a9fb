/*
 * Wraps a table's identifier as a Dependent, built the same way as the function and pipeline
 * variants.
 */
package com.nortevik.sql.managedcatalog

case class TableDependent(table: ProtoTableDependentId) extends Dependent
