/*
 * StreamingTable is a stateless TableType singleton, one fixed instance for matching.
 */
package com.nortevik.sql.managedcatalog

case object StreamingTable extends TableType
