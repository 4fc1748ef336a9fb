/*
 * Runs a CREATE OR REFRESH streaming table request synchronously. run first rejects forms it does
 * not support: the feature is off, there is no query, there are expectations, the table is
 * temporary, the query is not streaming, or the target is in the session catalog. It then looks up
 * the qualified table. An existing table must be a streaming table that this path manages, and the
 * command must say OR REFRESH. A missing table is simply created. Finally it calls a DLTUpdate
 * object named by a config and retries while the root cause is an unknown field error.
 */
package com.nortevik.sql.execution.command

import org.apache.commons.lang3.exception.ExceptionUtils

import org.apache.spark.SparkException
import org.apache.spark.sql.{AnalysisException, Row, SparkSession}
import org.apache.spark.sql.catalyst.analysis.{NoSuchTableException, TableAlreadyExistsException}
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.util.UnknownFieldException
import org.apache.spark.sql.connector.catalog._
import org.apache.spark.sql.execution.command._
import org.apache.spark.util.{UtilsEdge => Utils}

import com.nortevik.sql.DLTUpdate
import com.nortevik.spark.DatabricksEdgeConfigs._
import com.nortevik.sql.DatabricksSQLConf.DLT_SYNC_UPDATE_OBJECT_NAME
import com.nortevik.sql.StreamingTableErrors
import com.nortevik.sql.catalyst.plans.logical.CreateLiveTableCommand
import com.nortevik.sql.util.streamingtables._
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps

/**
 * DLT maintenance command that runs a synchronous update
 */
case class StreamingTableSyncUpdateCommand(cltc: CreateLiveTableCommand)
  extends LeafRunnableCommand with StreamingTableMaintenance {

  /**
   * The command yields no result columns, matching the empty Seq that run returns.
   */
  override val output: Seq[Attribute] = Nil

  override def run(session: SparkSession): Seq[Row] = {
    import CatalogV2ImplicitsEdge._

    if (!materializedViewEnabled) {
      throw StreamingTableErrors.streamingTableNotSupported
    }

    if (cltc.liveQuery.isEmpty) {
      throw StreamingTableErrors.streamingTableOperationNotAllowed("CREATE without a query")
    }
    if (cltc.expectations.nonEmpty) {
      throw StreamingTableErrors.streamingTableOperationNotAllowed("CREATE with expectations")
    }
    if (cltc.isTemporary) {
      throw StreamingTableErrors.streamingTableOperationNotAllowed(
        "CREATE TEMPORARY STREAMING TABLE")
    }

    val mcsc = session.sessionState.managedCatalogSessionCatalog
    val inputTableIdent = cltc.tableName.asTableIdentifier
    // The qualified name supplies the catalog checked below and the name parts handed to the
    // update.
    val qualifiedIdent = mcsc.qualifyIdentifier(inputTableIdent)

    // Verify that it is a streaming query
    if (cltc.liveQuery.exists(!_.isStreaming)) {
      throw StreamingTableErrors.streamingTableQueryInvalid(qualifiedIdent.unquotedString)
    }

    if (mcsc.isSessionCatalog(qualifiedIdent.catalog.get)) {
      throw StreamingTableErrors.createStreamingTableInHMS
    }

    try {
      // A missing table raises NoSuchTableException, which the catch below swallows so execution
      // falls through to creating the table; any other failure propagates.
      val metadata = mcsc.getTableRawMetadata(qualifiedIdent)

      // Verify that it is a streaming table
      if (!metadata.isStreamingTable) {
        throw StreamingTableErrors.streamingTableOperationNotAllowedNonST(
          "CREATE OR REFRESH",
          qualifiedIdent.nameParts)
      }

      // REFRESH must be specified when we are updating a streaming table
      if (!cltc.orRefresh) {
        throw new TableAlreadyExistsException(qualifiedIdent.nameParts)
      }

      val operation = "REFRESH"
      if (!isDBSQLStreamingTable(session, metadata, operation)) {
        throw StreamingTableErrors.streamingTableOperationNotAllowedDlt(operation)
      }
    } catch {
      // Creating a DLT streaming table
      case _: NoSuchTableException =>
    }

    // The update entry point is resolved by the object name stored in session conf.
    val objName = session.sessionState.conf.getConf(DLT_SYNC_UPDATE_OBJECT_NAME)
    val dltUpdate = Utils.getSingletonObject[DLTUpdate](objName)
    // These track the last unknown field seen and how many consecutive attempts failed on that
    // same field.
    var lastSchemaEvolutionErr: Option[Any] = None
    var lastSchemaEvolutionErrCount: Int = 0
    var retryDltUpdate = true
    while (retryDltUpdate) {
      try {
        withStreamingTableEnzymeSettings(
          session,
          () => dltUpdate(Array(cltc.copy(tableName = qualifiedIdent.nameParts))))
        // Only a clean run ends the loop; an unknown field error below completes without throwing,
        // so the loop tries again.
        retryDltUpdate = false
      } catch {
        // Wrapped failures are surfaced through their root cause.
        case ae: AnalysisException if ae.getCause() != null =>
          throw ExceptionUtils.getRootCause(ae)
        case spark_e: SparkException if spark_e.getCause() != null =>
          throw ExceptionUtils.getRootCause(spark_e)
        case re: RuntimeException =>
          ExceptionUtils.getRootCause(re) match {
            // Retry on an unknown field; give up once the same field has failed three times
            // in a row.
            case ufe: UnknownFieldException =>
              // Example: field A fails once (count 1), then again (2), then a third time (3), and
              // the error is thrown. If field B fails in between, the count resets to 1 for B.
              if (lastSchemaEvolutionErr.contains(ufe.unknownFieldBlob)) {
                lastSchemaEvolutionErrCount += 1
              } else {
                lastSchemaEvolutionErr = Some(ufe.unknownFieldBlob)
                lastSchemaEvolutionErrCount = 1
              }
              if (lastSchemaEvolutionErrCount >= 3) {
                throw ufe
              }
            // Any other root cause rethrows the original wrapping exception, not its root.
            case _ => throw re
          }
        case err: Throwable => throw err
      }
    }
    Seq()
  }
}
