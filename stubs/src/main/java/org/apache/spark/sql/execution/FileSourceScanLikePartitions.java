// Stand-in for the private Spark fork, which let callers read the partitions a file scan reads
// once its dynamic partition filters have pruned them: stock Spark 3.4 keeps
// FileSourceScanLike.dynamicallySelectedPartitions protected in Scala (public in its bytecode,
// which Java reads). FileSourceScanLikeFinalPartitionsEdge forwards to it.
package org.apache.spark.sql.execution;

import org.apache.spark.sql.execution.datasources.PartitionDirectory;

public final class FileSourceScanLikePartitions {
  private FileSourceScanLikePartitions() {}

  public static PartitionDirectory[] dynamicallySelectedPartitions(FileSourceScanLike scan) {
    return scan.dynamicallySelectedPartitions();
  }
}
