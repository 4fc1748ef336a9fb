// Stand-in for the private Spark fork's FileSplit: a file split of a scan with the index of the
// chunk it belongs to, as the cache locality manager takes it.
package org.apache.spark.sql.execution

import org.apache.spark.sql.execution.datasources.PartitionedFile

case class FileSplit(partitionedFile: PartitionedFile, chunkIndex: Option[Long])
