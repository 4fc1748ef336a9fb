package com.nortevik.sql.util.materializedviews

import scala.util.Try

import com.nortevik.spark.DatabricksEdgeConfigs
import com.nortevik.sql.managedcatalog.PipelineId
import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaOperations}
import com.nortevik.sql.transaction.tahoe.files.TahoeLogFileIndex
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.{AnalysisExceptionEdge, SaveMode, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps
import org.apache.spark.sql.connector.expressions.Transform
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}

/**
 * reconciliationQuery and partitioning have defaults, so callers may omit them and get None and
 * Nil.
 */
case class PrepareMaterializedViewEntry(
    originalText: Option[String],
    comment: Option[String],
    pipelineId: Option[PipelineId],
    internalCatalogName: Option[String],
    internalSchemaName: Option[String],
    reconciliationQuery: Option[String] = None,
    partitioning: Seq[Transform] = Nil)

/**
 * What the commands that maintain materialized views share: the prefix of the properties the
 * runtime keeps on a materialized view, whether materialized views are enabled, and the refresh
 * that recomputes a view into its storage (or, for a view stored in Delta, merges the changes of
 * its input into it).
 */
trait MaterializedViewMaintenance {

  /** Prefix of the properties the runtime keeps on a materialized view. */
  val MV_PROPERTY_PREFIX: String = "materializedView."

  /** Whether materialized views (and streaming tables) may be created and maintained. */
  protected def materializedViewsEnabled: Boolean = DatabricksEdgeConfigs.materializedViewEnabled

  /**
   * Computes the query of the materialized view `metadata` (its view text, run in the current
   * catalog and namespace that it was defined in) and writes the result over the view's storage, in
   * the view's provider; a view stored in Delta is refreshed by
   * [[refreshDeltaMaterializedView]]. With `refresh`, `metadata` must already be a materialized
   * view.
   */
  protected def createOrRefreshMaterializedView(
      sparkSession: SparkSession,
      tableIdent: TableIdentifier,
      metadata: CatalogTable,
      refresh: Boolean): Unit = {
    if (!materializedViewsEnabled) {
      throw AnalysisExceptionEdge("Materialized views are not enabled.")
    }
    if (refresh && !metadata.isMaterializedView) {
      throw AnalysisExceptionEdge(
        s"${tableIdent.unquotedString} is not a materialized view and cannot be refreshed.")
    }
    val query = metadata.viewText.getOrElse {
      throw AnalysisExceptionEdge(
        s"Materialized view ${tableIdent.unquotedString} has no query.")
    }
    val session = sparkSession.newSession()
    metadata.viewCatalogAndNamespace match {
      case Seq(catalog, namespace @ _*) if namespace.nonEmpty =>
        session.sessionState.catalogManager.setCurrentCatalog(catalog)
        session.sessionState.catalogManager.setCurrentNamespace(namespace.toArray)
      case _ =>
    }
    val provider =
      metadata.provider.getOrElse(sparkSession.sessionState.conf.defaultDataSourceName)
    if (provider.equalsIgnoreCase("delta")) {
      refreshDeltaMaterializedView(session, tableIdent, metadata, query)
    } else {
      session.sql(query).write
        .format(provider)
        .mode(SaveMode.Overwrite)
        .save(metadata.location.toString)
    }
  }

  /**
   * Refreshes the materialized view `metadata` stored in Delta. When the provenance kept with its
   * storage was recorded for the same query, and the query can be maintained incrementally (one
   * Delta input, a sum/count aggregation: see [[Incrementalizer.isEligible]] and
   * [[EnzymeUtils.checkMVEligibility]]), the changes of the input since the recorded versions are
   * merged into the view. Otherwise, or when the input changed its protocol or schema, the query is
   * run again over the whole input. Either way the versions of the input read are then recorded as
   * the view's provenance.
   */
  private def refreshDeltaMaterializedView(
      session: SparkSession,
      tableIdent: TableIdentifier,
      metadata: CatalogTable,
      query: String): Unit = {
    val analyzed = session.sql(query).queryExecution.analyzed
    val targetLog = DeltaLog.forTable(session, new Path(metadata.location))
    val fingerprint = MVProvenance.createVersionedQueryFingerprint(query)
    val runtimeVersion = MVProvenance.getRuntimeVersion()
    val inputLogs = analyzed.collect {
      case LogicalRelation(HadoopFsRelation(index: TahoeLogFileIndex, _, _, _, _, _), _, _, _) =>
        index.deltaLog.tableId -> index.deltaLog
    }.toMap
    val incrementalChangeSet = Option(targetLog)
      .filter(_.tableExists)
      .flatMap(MVProvenance.getMVProvenance(_))
      .filter(_.provenance.queryFingerprint.contains(fingerprint))
      .filter(_.provenance.inputVersions.forall(_.logId.exists(inputLogs.contains)))
      .filter(_ => EnzymeUtils.isEnzymeSupported &&
        Incrementalizer.isEligible(analyzed).incrementalizable &&
        Try(EnzymeUtils.checkMVEligibility(session, analyzed, query)).isSuccess)
      .map(ChangeSet(_, inputLogs))
      .filter(_.changes.values.forall(_.hasDataChanges.isDefined))
      .filter(_.changes.values.forall(c => !c.hasDataChanges.contains(true) || c.cdf.isDefined))
    val changeSet = incrementalChangeSet match {
      case Some(changeSet) =>
        changeSet.changes.values.filter(_.hasDataChanges.contains(true)).foreach { changes =>
          Incrementalizer(session, changes.cdf.get, analyzed, tableIdent.quotedString).execute()
        }
        changeSet
      case None =>
        session.sql(query).write.format("delta").mode(SaveMode.Overwrite)
          .save(metadata.location.toString)
        ChangeSet(inputLogs, targetLog, runtimeVersion, fingerprint)
    }
    MVProvenance.commitMVProvenance(
      targetLog,
      changeSet.getNewMaterializationProvenance(runtimeVersion, fingerprint),
      targetLog.startTransaction(),
      Nil,
      DeltaOperations.ManualUpdate)
  }
}
