// Stand-in for the private Spark fork's ParquetOptions.shouldRescueData, which stock Spark 3.4
// lacks (and its options map is private there). Imported as `import
// org.apache.spark.sql.execution.datasources.parquet.{ParquetOptionsEdge => ParquetOptions}`.
package org.apache.spark.sql.execution.datasources.parquet

import org.apache.spark.sql.catalyst.util.CaseInsensitiveMap
import org.apache.spark.sql.internal.SQLConf

class ParquetOptionsEdge(parameters: CaseInsensitiveMap[String], sqlConf: SQLConf)
  extends ParquetOptions(parameters, sqlConf) {

  def this(parameters: Map[String, String], sqlConf: SQLConf) =
    this(CaseInsensitiveMap(parameters), sqlConf)

  /** Whether the options name a rescued data column (`rescuedDataColumn`) the scan fills. */
  def shouldRescueData: Boolean = parameters.contains("rescuedDataColumn")
}
