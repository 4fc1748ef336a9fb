package com.nortevik.sql.transaction.tahoe

/**
 * How a table's columns are named in its data files: by their logical names (`NoMapping`), or
 * through a physical name or field id kept in the schema's column metadata.
 */
sealed trait DeltaColumnMappingMode

/** The data files name the columns as the schema does. */
case object NoMapping extends DeltaColumnMappingMode

/** The data files identify the columns by their Parquet field ids. */
case object IdMapping extends DeltaColumnMappingMode

/** The data files name the columns by their physical names. */
case object NameMapping extends DeltaColumnMappingMode
