// Stand-in for the private Spark fork's `CreateTableLikeCommand.getNewProvider`, the provider of
// the table that CREATE TABLE LIKE creates, worked out as stock Spark's `run` does before it
// creates the table. Callers import
// `org.apache.spark.sql.execution.command.CreateTableLikeCommandEdge._`.
package org.apache.spark.sql.execution.command

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.catalog.CatalogTableType
import org.apache.spark.sql.execution.datasources.DataSource

object CreateTableLikeCommandEdge {
  implicit class CreateTableLikeCommandEdgeOps(command: CreateTableLikeCommand) {
    /**
     * The given provider (checked to exist unless it is Hive); else the default source for a
     * view, Hive when a Hive input format is given, or the source table's provider.
     */
    def getNewProvider(sparkSession: SparkSession): Option[String] = {
      val catalog = sparkSession.sessionState.catalog
      val sourceTableDesc = catalog.getTempViewOrPermanentTableMetadata(command.sourceTable)
      if (command.provider.isDefined) {
        if (!DDLUtils.isHiveTable(command.provider)) {
          DataSource.lookupDataSource(command.provider.get, sparkSession.sessionState.conf)
        }
        command.provider
      } else if (sourceTableDesc.tableType == CatalogTableType.VIEW) {
        Some(sparkSession.sessionState.conf.defaultDataSourceName)
      } else if (command.fileFormat.inputFormat.isDefined) {
        Some(DDLUtils.HIVE_PROVIDER)
      } else {
        sourceTableDesc.provider
      }
    }
  }
}
