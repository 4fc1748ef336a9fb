/*
 * Pairs an optional catalog identifier with a size in whole megabytes.
 */
package com.nortevik.sql

import org.apache.spark.sql.catalyst.TableIdentifier

case class TableInfo(tableIdentifier: Option[TableIdentifier], sizeInMB: Long)
