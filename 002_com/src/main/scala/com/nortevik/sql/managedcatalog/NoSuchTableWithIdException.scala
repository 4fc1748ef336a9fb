/*
 * Not-found error for a table looked up by id, carrying the id's string form.
 */
package com.nortevik.sql.managedcatalog
import org.apache.spark.sql.AnalysisException

class NoSuchTableWithIdException(tableId: TableId)
  extends AnalysisException("TABLE_WITH_ID_NOT_FOUND",
    Map("tableId" -> tableId.toString))
