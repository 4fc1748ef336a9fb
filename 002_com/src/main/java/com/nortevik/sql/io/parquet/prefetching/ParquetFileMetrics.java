/*
 * Mutable per-file counters: bytes read and local file scan metrics.
 */
package com.nortevik.sql.io.parquet.prefetching;

import com.nortevik.sql.execution.LocalFileScanMetrics;

public class ParquetFileMetrics {
  public long bytesRead = 0;
  public LocalFileScanMetrics fileScanMetrics = new LocalFileScanMetrics();
}
