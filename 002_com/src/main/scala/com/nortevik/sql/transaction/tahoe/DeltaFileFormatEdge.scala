/*
 * Picks each table's FileFormat by its metadata provider, building a DeltaParquetFileFormat for
 * parquet and resolving any other provider through Spark's data source lookup, then wraps the
 * result in a BloomFilterFileFormat with the table schema and format options.
 */
package com.nortevik.sql.transaction.tahoe

// scalastyle:off import.ordering.noEmptyLine
import com.nortevik.sql.io.skipping.BloomFilterFileFormat
import com.nortevik.sql.transaction.tahoe.actions.Metadata

import org.apache.spark.sql.execution.datasources.{DataSource, FileFormat}
import org.apache.spark.sql.execution.datasources.v2.FileDataSourceV2

trait DeltaFileFormatEdge extends DeltaFileFormat {

  private def lookupUnderlyingFileFormat(metadata: Metadata): FileFormat = {
    // Resolves a non-parquet table format through Spark's data source lookup; v2 file sources
    // are mapped to their fallback v1 file format.
    val lookupResult = DataSource.lookupDataSource(metadata.format.provider, spark.sessionState.conf)
      .newInstance()
    lookupResult match {
      case f: FileDataSourceV2 => f.fallbackFileFormat.newInstance().asInstanceOf[FileFormat]
      case f: FileFormat => f
      // Any other lookup result fails with an error naming its class.
      case _ => throw DeltaErrors.failedConvertClassToFileFormat(lookupResult.getClass.toString)
    }
  }

  override def fileFormat(metadata: Metadata): FileFormat = {
    val underlyingFileFormat = metadata.format.provider match {
      case "parquet" =>
        // Some(this).collect passes Some(log) only when this object is itself a DeltaLog, and None
        // otherwise.
        new DeltaParquetFileFormat(metadata, Some(this).collect { case log: DeltaLog => log })
      case _ => lookupUnderlyingFileFormat(metadata)
    }
    BloomFilterFileFormat(spark, metadata.schema, underlyingFileFormat, metadata.format.options)
  }
}
