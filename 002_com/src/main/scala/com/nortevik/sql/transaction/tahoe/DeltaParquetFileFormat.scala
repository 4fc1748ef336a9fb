package com.nortevik.sql.transaction.tahoe

import com.nortevik.sql.transaction.tahoe.actions.Metadata

import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormat

/**
 * The Parquet file format of the table whose metadata is `metadata`: the table's data files are
 * plain Parquet files.
 */
class DeltaParquetFileFormat(val metadata: Metadata) extends ParquetFileFormat
