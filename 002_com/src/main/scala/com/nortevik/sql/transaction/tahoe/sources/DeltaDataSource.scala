package com.nortevik.sql.transaction.tahoe.sources

import java.util.UUID

import com.nortevik.sql.transaction.tahoe.{DeltaErrors, DeltaLog, DeltaOperations, DeltaOptions}
import com.nortevik.sql.transaction.tahoe.actions.{Action, SetTransaction}
import com.nortevik.sql.transaction.tahoe.commands.cdc.CDCReader
import com.nortevik.sql.transaction.tahoe.constraints.{Constraints, DeltaInvariantCheckerExec}
import com.nortevik.sql.transaction.tahoe.files.TahoeLogFileIndex
import com.nortevik.sql.transaction.tahoe.perf.DeltaFilterPushdown
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.{DataFrame, SaveMode, SQLContext}
import org.apache.spark.sql.catalyst.util.CaseInsensitiveMap
import org.apache.spark.sql.execution.datasources.{DataSourceUtils, HadoopFsRelation}
import org.apache.spark.sql.execution.streaming.{Sink, Source, StreamExecution,
  StreamingExecutionRelation, StreamingQueryWrapper, StreamingRelation}
import org.apache.spark.sql.sources.{BaseRelation, CreatableRelationProvider, DataSourceRegister,
  RelationProvider, StreamSinkProvider, StreamSourceProvider}
import org.apache.spark.sql.streaming.OutputMode
import org.apache.spark.sql.types.StructType

/**
 * The data source of the table format, named "delta": a table is the directory given as the
 * `path` option. Reads scan the files of the table's latest snapshot, or of the snapshot at the
 * `versionAsOf` option; with the `readChangeFeed` option they read its change data instead, as a
 * [[CDCReader.DeltaCDFRelation]]. Writes put new data files in the directory and commit them as
 * the next version of the log. Streaming reads go through a [[DeltaSource]], streaming writes
 * through a [[DeltaSink]].
 */
class DeltaDataSource
  extends DataSourceRegister
  with RelationProvider
  with CreatableRelationProvider
  with StreamSourceProvider
  with StreamSinkProvider {

  override def shortName(): String = "delta"

  override def createRelation(
      sqlContext: SQLContext,
      parameters: Map[String, String]): BaseRelation = {
    val spark = sqlContext.sparkSession
    val deltaLog = DeltaLog.forTable(spark, tablePath(parameters))
    val latest = deltaLog.update()
    if (!deltaLog.tableExists) {
      throw DeltaErrors.notADeltaTableException(deltaLog.dataPath.toString)
    }
    val options = new DeltaOptions(parameters)
    if (options.readChangeFeed) {
      CDCReader.DeltaCDFRelation(deltaLog, options.startingVersion.getOrElse(0L),
        options.endingVersion.getOrElse(latest.version), sqlContext)
    } else {
      val snapshot = parameters.get("versionAsOf").map(v => deltaLog.getSnapshotAt(v.toLong))
        .getOrElse(latest)
      HadoopFsRelation(
        location = new TahoeLogFileIndex(spark, deltaLog, deltaLog.dataPath, snapshot),
        partitionSchema = snapshot.metadata.partitionSchema,
        dataSchema = snapshot.schema,
        bucketSpec = None,
        fileFormat = deltaLog.fileFormat(snapshot.metadata),
        options = parameters)(spark)
    }
  }

  /**
   * Writes `data` to the table: ErrorIfExists fails and Ignore does nothing when the table
   * exists, Overwrite replaces its files and Append adds to them. The first write, or an
   * overwrite with another schema, sets the table's schema, and its partition columns when the
   * write is partitioned by some (`partitionBy`). Each row written must satisfy the
   * table's constraints. An optimized write shuffles the rows before they are written. A
   * micro-batch of a [[DeltaSink]] is written only when the table holds no commit of its batch id
   * for its query id yet, and its commit records that batch id.
   */
  override def createRelation(
      sqlContext: SQLContext,
      mode: SaveMode,
      parameters: Map[String, String],
      data: DataFrame): BaseRelation = {
    val spark = sqlContext.sparkSession
    val deltaLog = DeltaLog.forTable(spark, tablePath(parameters))
    val txn = deltaLog.startTransaction()
    val exists = txn.readVersion >= 0
    val streamTxn = parameters.get(DeltaSink.QUERY_ID_OPTION).map(id => SetTransaction(
      id, parameters(DeltaSink.BATCH_ID_OPTION).toLong, Some(System.currentTimeMillis())))
    if (exists && mode == SaveMode.ErrorIfExists) {
      throw DeltaErrors.pathAlreadyExistsException(deltaLog.dataPath.toString)
    }
    if (!(exists && mode == SaveMode.Ignore) &&
        !streamTxn.exists(t => txn.txnVersion(t.appId) >= t.version)) {
      val newMetadata = if (!exists || (mode == SaveMode.Overwrite &&
          txn.metadata.schema != data.schema)) {
        Some(txn.metadata.copy(schemaString = data.schema.json, partitionColumns = parameters
          .get(DataSourceUtils.PARTITIONING_COLUMNS_KEY)
          .map(DataSourceUtils.decodePartitioningColumns)
          .getOrElse(txn.metadata.partitionColumns)))
      } else {
        None
      }
      val metadata = newMetadata.getOrElse(txn.metadata)
      val written = txn.optimizedWriteData(data, metadata)
      val child = DeltaInvariantCheckerExec(
        written.queryExecution.executedPlan, Constraints.getAll(metadata, spark))
      val addFiles = txn.writeFiles(written.queryExecution, data.columns.toSeq, metadata, child)
      val removeFiles = if (mode == SaveMode.Overwrite) {
        txn.snapshot.allFiles.collect().map(_.removeWithTimestamp()).toSeq
      } else {
        Nil
      }
      val actions: Seq[Action] = newMetadata.toSeq ++ removeFiles ++ addFiles ++ streamTxn
      txn.commit(actions, DeltaOperations.Write(mode))
    }
    createRelation(sqlContext, parameters)
  }

  /** The schema of a streaming read: the table's, with the change data columns for a change feed. */
  override def sourceSchema(
      sqlContext: SQLContext,
      schema: Option[StructType],
      providerName: String,
      parameters: Map[String, String]): (String, StructType) = {
    val deltaLog = DeltaLog.forTable(sqlContext.sparkSession, tablePath(parameters))
    val snapshot = deltaLog.update()
    if (!deltaLog.tableExists) {
      throw DeltaErrors.notADeltaTableException(deltaLog.dataPath.toString)
    }
    val readSchema = if (new DeltaOptions(parameters).readChangeFeed) {
      CDCReader.cdcReadSchema(snapshot.schema)
    } else {
      snapshot.schema
    }
    (shortName(), readSchema)
  }

  /**
   * A streaming read of the table, from its latest snapshot on. The filters that the query
   * running on this thread puts over its read of the table go into the source, as
   * [[DeltaFilterPushdown]] gives them.
   */
  override def createSource(
      sqlContext: SQLContext,
      metadataPath: String,
      schema: Option[StructType],
      providerName: String,
      parameters: Map[String, String]): Source = {
    val spark = sqlContext.sparkSession
    val deltaLog = DeltaLog.forTable(spark, tablePath(parameters))
    val source = DeltaSource(spark, deltaLog, new DeltaOptions(parameters), deltaLog.update())
    val queryPlan = Option(spark.sparkContext.getLocalProperty(StreamExecution.QUERY_ID_KEY))
      .flatMap(id => Option(spark.streams.get(UUID.fromString(id))))
      .collect { case query: StreamingQueryWrapper => query.streamingQuery.analyzedPlan }
    val pushedFilters = queryPlan.toSeq.flatMap { plan =>
      DeltaFilterPushdown(plan.transform {
        case r: StreamingRelation
            if CaseInsensitiveMap(r.dataSource.options) == CaseInsensitiveMap(parameters) =>
          StreamingExecutionRelation(source, r.output, None)(spark)
      }).collect { case StreamingExecutionRelation(pushed: DeltaSource, _, _) => pushed.filters }
    }.distinct
    // A query that reads the table twice under other filters keeps its reads unfiltered.
    if (pushedFilters.size == 1) source.copy(filters = pushedFilters.head) else source
  }

  /** A streaming write to the table: each micro-batch is written by a [[DeltaSink]]. */
  override def createSink(
      sqlContext: SQLContext,
      parameters: Map[String, String],
      partitionColumns: Seq[String],
      outputMode: OutputMode): Sink =
    new DeltaSink(sqlContext, new Path(tablePath(parameters)), outputMode,
      if (partitionColumns.isEmpty) parameters
      else parameters + (DataSourceUtils.PARTITIONING_COLUMNS_KEY ->
        DataSourceUtils.encodePartitioningColumns(partitionColumns)))

  private def tablePath(parameters: Map[String, String]): String =
    parameters.getOrElse("path", throw new IllegalArgumentException("'path' is not specified"))
}
