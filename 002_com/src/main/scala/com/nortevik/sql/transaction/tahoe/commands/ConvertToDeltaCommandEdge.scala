package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaOperations}
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, Metadata}
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.Analyzer
import org.apache.spark.sql.catalyst.catalog.ExternalCatalogUtils.{DEFAULT_PARTITION_NAME,
  unescapePathName}
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.types.{StructField, StructType}

/**
 * CONVERT TO DELTA: makes the Parquet files of a directory a Delta table in place. The first
 * commit of the table adds every data file under the directory, with the partition values that
 * its `column=value` directories give for the columns of `partitionSchema`. The directory is
 * `deltaPath` when given, else the location of the catalog table `tableIdentifier`, else (for a
 * path-based `parquet.`dir`` identifier) the identifier's table name; a catalog table then reads
 * as Delta. A directory that is already a Delta table is left as it is.
 */
case class ConvertToDeltaCommandEdge(
    tableIdentifier: TableIdentifier,
    partitionSchema: Option[StructType],
    collectStats: Boolean,
    deltaPath: Option[String]) extends LeafRunnableCommand {

  /** Whether `tableIdent` names a table of the session catalog rather than a directory. */
  def isCatalogTable(analyzer: Analyzer, tableIdent: TableIdentifier): Boolean = {
    val catalog = analyzer.catalogManager.v1SessionCatalog
    tableIdent.database.forall(catalog.databaseExists) && catalog.tableExists(tableIdent)
  }

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val catalog = sparkSession.sessionState.catalog
    val catalogTable = if (isCatalogTable(sparkSession.sessionState.analyzer, tableIdentifier)) {
      Some(catalog.getTableMetadata(tableIdentifier))
    } else {
      None
    }
    val location = deltaPath
      .orElse(catalogTable.map(_.location.toString))
      .getOrElse(tableIdentifier.table)
    val deltaLog = DeltaLog.forTable(sparkSession, location)
    val txn = deltaLog.startTransaction()
    if (txn.readVersion >= 0) {
      return Nil
    }
    val partitionColumns = partitionSchema.map(_.fieldNames.toSeq)
      .orElse(catalogTable.map(_.partitionColumnNames))
      .getOrElse(Nil)
    val resolver = sparkSession.sessionState.conf.resolver
    val fs = deltaLog.dataPath.getFileSystem(deltaLog.newDeltaHadoopConf())
    val dataFiles = new scala.collection.mutable.ArrayBuffer[AddFile]
    val files = fs.listFiles(deltaLog.dataPath, true)
    while (files.hasNext) {
      val file = files.next()
      val relative = deltaLog.dataPath.toUri.relativize(file.getPath.toUri).getPath
      val hidden = relative.split("/").exists(n => n.startsWith("_") || n.startsWith("."))
      if (!hidden) {
        val partitionValues = relative.split("/").dropRight(1).flatMap { dir =>
          dir.split("=", 2) match {
            case Array(column, value) => partitionColumns.find(resolver(_, column)).map(_ ->
              (if (value == DEFAULT_PARTITION_NAME) null else unescapePathName(value)))
            case _ => None
          }
        }.toMap
        dataFiles += AddFile(relative, partitionValues, file.getLen, file.getModificationTime,
          dataChange = true)
      }
    }
    val readSchema = sparkSession.read.parquet(deltaLog.dataPath.toString).schema
    val isPartitionColumn = (f: StructField) => partitionColumns.exists(resolver(_, f.name))
    val dataSchema = StructType(readSchema.filterNot(isPartitionColumn))
    val schema = StructType(dataSchema ++ partitionSchema.getOrElse(
      StructType(readSchema.filter(isPartitionColumn))))
    val metadata = Metadata(schemaString = schema.json, partitionColumns = partitionColumns)
    txn.commit(metadata +: dataFiles.toSeq, DeltaOperations.Convert(
      dataFiles.size, partitionColumns, collectStats, catalogTable.map(_.identifier.unquotedString)))
    catalogTable.foreach(t => catalog.alterTable(t.copy(provider = Some("delta"))))
    Nil
  }
}
