package com.nortevik.sql.util.materializedviews

import org.apache.spark.sql.types.StructType

/** Contains data and partition schema of a [[com.nortevik.sql.transaction.tahoe.DeltaLog]] */
case class DeltaLogSchema(tableSchema: StructType, partitionSchema: StructType)
