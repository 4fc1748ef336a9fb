// Stand-in for ParquetLogRedirector, which the private Spark fork kept from older Spark: it routed
// Parquet's java.util.logging output to slf4j on first use. Parquet 1.12, which Spark 3.4 uses,
// logs through slf4j itself, so there is nothing left to redirect.
package org.apache.spark.sql.execution.datasources.parquet;

import java.io.Serializable;

public final class ParquetLogRedirector implements Serializable {
  /** Referenced by writers so that the redirection is in place before Parquet logs anything. */
  public static final ParquetLogRedirector INSTANCE = new ParquetLogRedirector();

  private ParquetLogRedirector() {
  }
}
