package com.nortevik.sql.transaction.tahoe

import org.apache.spark.sql.types.StructField

/**
 * Row IDs of a table: the row-id column of a read schema is known by a flag in its metadata.
 */
object RowId {

  object RowIdMetadataAttribute {
    /** Metadata key set to true on the field that holds the row IDs. */
    val ROW_ID_METADATA_COL_ATTR_KEY = "__row_id_metadata_col"

    /** Whether `field` is the row-id column, i.e. carries the row-id flag set to true. */
    def isRowIdColumn(field: StructField): Boolean =
      field.metadata.contains(ROW_ID_METADATA_COL_ATTR_KEY) &&
        field.metadata.getBoolean(ROW_ID_METADATA_COL_ATTR_KEY)
  }
}
