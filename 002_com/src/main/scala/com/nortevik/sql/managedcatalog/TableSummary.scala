package com.nortevik.sql.managedcatalog

/**
 * The name and type of a table, as listings return them.
 *
 * @param fullName catalog, schema and table name, joined with dots.
 */
case class TableSummary(fullName: String, tableType: TableType)
