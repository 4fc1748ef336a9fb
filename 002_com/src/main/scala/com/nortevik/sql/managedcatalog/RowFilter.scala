package com.nortevik.sql.managedcatalog

/**
 * A row filter function that can be applied to a table.
 *
 * @param function Securable for a row filter function.
 * @param inputColumnNames names of input columns.
 */
case class RowFilter(function: FunctionSecurable, inputColumnNames: Seq[String])
