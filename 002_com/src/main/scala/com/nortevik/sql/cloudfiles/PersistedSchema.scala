package com.nortevik.sql.cloudfiles

import org.apache.spark.sql.types.StructType

/**
 * The schema of a cloud files source as inferred or kept in its schema log: the columns read from
 * the files and the columns taken from the partition directories.
 */
case class PersistedSchema(dataSchema: StructType, partitionSchema: StructType)
