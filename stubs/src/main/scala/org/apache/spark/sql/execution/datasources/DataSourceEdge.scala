// Stand-in for `DataSource.addRescuedDataColumnIfNecessary`, which the private Spark fork added:
// when the options name a rescued data column (`rescuedDataColumn`), the schema gets it as a
// string column, unless it has it already. Also for the fork's
// `DataSource.lookupDataSourceShortName`: the short name a provider is registered under.
// Callers import `org.apache.spark.sql.execution.datasources.DataSourceEdge._`.
package org.apache.spark.sql.execution.datasources

import org.apache.spark.sql.catalyst.util.CaseInsensitiveMap
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.sources.DataSourceRegister
import org.apache.spark.sql.types.{StringType, StructType}

object DataSourceEdge {
  implicit class DataSourceObjectEdgeOps(dataSource: DataSource.type) {
    def addRescuedDataColumnIfNecessary(
        fileFormat: FileFormat,
        options: CaseInsensitiveMap[String],
        schema: StructType): StructType = {
      options.get("rescuedDataColumn") match {
        case Some(column) if !schema.fieldNames.exists(SQLConf.get.resolver(_, column)) =>
          schema.add(column, StringType)
        case _ => schema
      }
    }
  }

  implicit class DataSourceShortNameEdgeOps(dataSource: DataSource.type) {
    /**
     * The short name of the data source that `provider` names (a short name or a class name),
     * e.g. "parquet" for `org.apache.spark.sql.parquet`; the provider as given when its source
     * registers no short name.
     */
    def lookupDataSourceShortName(provider: String, conf: SQLConf): String = {
      DataSource.lookupDataSource(provider, conf).getConstructor().newInstance() match {
        case register: DataSourceRegister => register.shortName()
        case _ => provider
      }
    }
  }
}
