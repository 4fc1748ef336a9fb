package com.nortevik.sql.transaction.tahoe.sources

import org.apache.spark.sql.sources.DataSourceRegister

/**
 * The data source of the table format, named "delta".
 */
class DeltaDataSource extends DataSourceRegister {
  override def shortName(): String = "delta"
}
