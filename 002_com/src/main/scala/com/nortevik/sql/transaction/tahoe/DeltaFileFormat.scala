package com.nortevik.sql.transaction.tahoe

// scalastyle:off import.ordering.noEmptyLine
import com.nortevik.sql.transaction.tahoe.actions.Metadata

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.datasources.FileFormat

/**
 * Trait for all classes that need to construct Delta (parquet) [[FileFormat]]
 */
trait DeltaFileFormat {

  // The spark session to use
  protected def spark: SparkSession

  /**
   * Ignores metadata.format.provider and always builds the Delta parquet format.
   */
  def fileFormat(metadata: Metadata): FileFormat =
    new DeltaParquetFileFormat(metadata)
}
