package com.nortevik.sql

import java.util
import java.util.Locale

import scala.collection.JavaConverters._

import com.nortevik.spark.DatabricksEdgeConfigs
import com.nortevik.spark.DatabricksEdgeConfigs.DBSQLTier
import com.nortevik.spark.util.streamingtables.StreamingTableMetadata
import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.transaction.tahoe.catalog.DeltaTableV2
import com.nortevik.sql.util.SupportsMVAndST
import com.nortevik.unity.PipelineRegistry
import org.json4s._
import org.json4s.jackson.JsonMethods._

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis._
import org.apache.spark.sql.catalyst.catalog._
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps
import org.apache.spark.sql.catalyst.catalog.SessionCatalogEdge.SessionCatalogFromCatalogTableEdgeOps
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.connector.catalog._
import org.apache.spark.sql.connector.catalog.CatalogV2ImplicitsEdge.TableIdentifierHelper
import org.apache.spark.sql.connector.expressions.Transform
import org.apache.spark.sql.connector.write.{LogicalWriteInfo, WriteBuilder}
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.execution.datasources.v2.DataSourceV2Relation
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.types.StructTypeEdge.StructTypeEdgeOps
import org.apache.spark.sql.util.CaseInsensitiveStringMap

/**
 * Connector's view of Streaming Table -- the logical plan scan node.
 * This V2 table is backed by a Delta table.
 */
case class StreamingTable(
    definition: CatalogTable,
    backingTable: DeltaTableV2
    ) extends Table with SupportsMVAndST with SupportsWrite {

  // Any time-travel option on the backing table makes construction fail, so no StreamingTable
  // instance ever carries time travel.
  if (backingTable.timeTravelOpt.isDefined) {
    throw StreamingTableErrors.streamingTableOperationNotAllowed("TIME TRAVEL")
  }

  /**
   * Name of this table.
   */
  override def name(): String = definition.qualifiedName

  /**
   * Schema to use for read operations. Fetched from the catalog definition.
   */
  override def schema(): StructType = definition.schema

  // Partitioning is taken from the backing table.

  override def partitioning(): Array[Transform] = backingTable.partitioning

  /**
   * Backing table properties sit on the right of ++, so they override catalog-definition
   * properties with the same key.
   */
  override def properties(): java.util.Map[String, String] = {
    (pruneMVAndSTProperties(definition) ++ backingTable.properties().asScala).asJava
  }

  /**
   * BATCH_READ is not declared, so reads go through toLogicalPlan, not a V2 scan.
   */
  override def capabilities(): java.util.Set[TableCapability] =
    Set(TableCapability.V1_BATCH_WRITE, TableCapability.ACCEPT_ANY_SCHEMA).asJava

  /**
   * Returns the logical plan for the streaming table.
   */
  def toLogicalPlan(
      options: CaseInsensitiveStringMap,
      outputAttr: Seq[Attribute])(
      resolutionFn: CaseInsensitiveStringMap => LogicalPlan = replaceBatchRelation): LogicalPlan = {

    val spark = backingTable.spark
    val plan = spark.sessionState.catalog
      .fromCatalogTable(definition, isStreaming = false)
      .transformUp {
        // Every relation left unresolved in the definition's query is replaced by the same
        // resolutionFn(options) result. By default that is a read of the backing table.
        case UnresolvedRelation(_, _, _) => resolutionFn(options)
      }

    // The map is keyed by column name, so if two output attributes share a name, the last one
    // wins.
    val attrMap = outputAttr.map(o => (o.name, o.exprId)).toMap

    if (outputAttr.forall(_.resolved)) {
      val analyzed = spark.sessionState.analyzer.execute(plan)
      // Each analyzed column is re-aliased with the caller's exprId so that references above this
      // node still bind. A column name missing from outputAttr is an internal error.
      val baseRewritten = analyzed.output.map { a =>
        val exprId = attrMap.getOrElse(a.name,
          throw StreamingTableErrors.streamingTableOperationInternalError("SELECT"))
        Alias(a, a.name)(exprId, a.qualifier, Option(a.metadata))
      }
      Project(baseRewritten, analyzed)
    } else {
      // Analysis is left to the caller
      plan
    }
  }

  private def replaceBatchRelation(options: CaseInsensitiveStringMap): LogicalPlan = {
    // catalogTable.get throws if the backing table has no catalog entry.
    val querySpecificTable = backingTable.withOptions(options.asScala.toMap)
    DataSourceV2Relation(
      table = querySpecificTable,
      output = querySpecificTable.schema.toAttributes,
      catalog = None,
      identifier = Some(querySpecificTable.catalogTable.get.identifier.asIdentifier),
      options = options
    )
  }

  override def newWriteBuilder(info: LogicalWriteInfo): WriteBuilder = {
    // These are fields in the write schema that are absent from the definition, matched
    // case-insensitively. Any such field rejects the write.
    val hasNewFields = StructType
      .findMissingFields(definition.schema, info.schema(), caseInsensitiveResolution)
      .isDefined
    if (hasNewFields) {
      throw StreamingTableErrors.streamingTableOperationNotAllowed("WRITE INTO with Schema Evolution")
    }
    // Registration and the backing-table lookup happen before the write builder is created.
    StreamingTable.registerTableSAMForWrite(backingTable.spark.sessionState.catalog, definition)

    backingTable.newWriteBuilder(info)
  }
}

object StreamingTable extends StreamingTableMetadata {
  def unapply(plan: LogicalPlan): Option[StreamingTable] = plan match {
    case DataSourceV2Relation(table: StreamingTable, _, _, _, _) => Some(table)
    case ResolvedTable(_, _, table: StreamingTable, _) => Some(table)
    case _ => None
  }

  def registerTableSAMForRead(
      spark: SparkSession,
      metadata: CatalogTable): Unit = {
    registerTableSAMForRead(spark.sessionState.catalog, metadata)
  }

  def registerTableSAMForRead(
      catalog: SessionCatalog,
      metadata: CatalogTable): Unit = {
    // Metadata that is not a Streaming Table is a no-op.
    if (metadata.isStreamingTable) {
      // Check various prerequisites for querying Streaming Tables
      if (!SparkSession.active.sharedState.unityCatalogEnforcePermissions) {
        throw StreamingTableErrors.accessFromNoPECluster(
          "query",
          metadata.identifier.unquotedString)
      }
      if (DBSQLTier.CLASSIC == DatabricksEdgeConfigs.dbsqlTier) {
        throw StreamingTableErrors.queryStreamingTableFromClassicDBSQL(
          metadata.identifier.unquotedString)
      }

      // Within the table's analysis context:
      // 1. Lookup the streaming table
      // 2. Lookup the raw metadata of the backing table
      AnalysisContext.withAnalysisContext(metadata) {
        // Both lookup results are discarded; the calls run only for their effect inside the
        // table's analysis context.
        catalog.getTablesByName(Seq(metadata.identifier))
        catalog.getTableRawMetadata(metadata.getSTBackingTable)
      }
    }
  }

  /** Registers the Streaming Table's pipeline and looks up its backing table for a write. */
  def registerTableSAMForWrite(
      catalog: SessionCatalog,
      metadata: CatalogTable): Unit = {
    if (metadata.isStreamingTable) {
      // The pipeline is registered only when the entry records a pipeline UUID.
      metadata.pipelineUuid.foreach(p => PipelineRegistry.registerPipeline(p.uuid))

      // Lookup the raw metadata of the backing table.
      catalog.getTableRawMetadata(metadata.getSTBackingTable)
    }
  }

  def registerTableSAMForWrite(
      catalog: SessionCatalog,
      identifier: TableIdentifier): Unit = {
    val metadata = catalog.getTableRawMetadata(identifier)
    registerTableSAMForWrite(catalog, metadata)
  }

  /** Rewrite relation on backing table for Streaming Table operations with given plan. */
  def rewriteBackingTableRelation(
      spark: SparkSession,
      metadata: CatalogTable,
      relation: LogicalRelation,
      streamingTableLogicalPlan: LogicalPlan,
      operation: String): LogicalRelation = {
    registerTableSAMForWrite(spark.sessionState.catalog, metadata)
    // This fails if the relation lacks any column of the catalog schema, compared
    // case-insensitively.
    val hasMissingFields = StructType
      .findMissingFields(relation.schema, metadata.schema, caseInsensitiveResolution)
      .isDefined
    if (hasMissingFields) {
      throw StreamingTableErrors.streamingTableOperationInternalError(operation)
    }
    // Update exprIds in relation to align with exprIds in stLogicalPlan
    val output = streamingTableLogicalPlan.output
    // LogicalRelation output must be AttributeReferences. Any other output expression is an
    // internal error, not a cast failure.
    if (output.forall(_.isInstanceOf[AttributeReference])) {
      relation.copy(
        output = output.map(_.asInstanceOf[AttributeReference]),
        catalogTable = Some(metadata))
    } else {
      throw StreamingTableErrors.streamingTableOperationInternalError(operation)
    }
  }

  /**
   * For a catalog entry that is a Streaming Table, returns the list of features
   * enabled on it. The list is empty if no features are recorded.
   */
  def getStreamingTableFeatures(catalogTable: CatalogTable): Seq[String] = {
    // This is a precondition. Callers must pass only Streaming Table entries.
    assert(catalogTable.isStreamingTable, "The catalog entry is not a Streaming Table.")

    catalogTable.properties
      .get(ST_PROPERTY_FEATURES)
      .map { features =>
        // The property must hold a JSON array of strings, e.g. ["a","b"] gives Seq("a", "b"). Any
        // other JSON shape throws a ClassCastException.
        parse(features).asInstanceOf[JArray].arr.map(_.asInstanceOf[JString].s)
      }
      .getOrElse(Nil)
  }

  /**
   * For a catalog entry that is a Streaming Table, returns true if the Streaming Table contains
   * a feature not in ST_FEATURES.
   */
  def hasUnknownFeatures(catalogTable: CatalogTable): Boolean = {
    val features = getStreamingTableFeatures(catalogTable)
    // Features are lowercased before lookup, so ST_FEATURES entries only match if they are
    // lowercase. No features returns false.
    features.map(_.toLowerCase(Locale.ROOT)).exists(!ST_FEATURES.contains(_))
  }

  def isApplyChangesStreamingTable(catalogTable: CatalogTable): Boolean = {
    getStreamingTableFeatures(catalogTable).exists(_.equalsIgnoreCase(ST_FEATURE_APPLY_CHANGES))
  }
}
