package com.nortevik.sql.managedcatalog

import com.nortevik.sql.transaction.tahoe.catalog.DeltaCatalog

import org.apache.spark.sql.{SaveMode, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.{EliminateSubqueryAliases, ResolvedIdentifier}
import org.apache.spark.sql.catalyst.catalog.{CatalogTable, CatalogTableType, CatalogUtils}
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical.{CreateTable => CreateV2Table,
  InsertIntoStatement, LogicalPlan, TableSpec}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.connector.catalog.V1TableEdge
import org.apache.spark.sql.connector.catalog.CatalogV2ImplicitsEdge._
import org.apache.spark.sql.execution.datasources.{CreateTable => CreateDataSourceTable,
  DataSource}
import org.apache.spark.sql.execution.datasources.v2.DataSourceV2Relation
import org.apache.spark.sql.util.CaseInsensitiveStringMap

/**
 * Spark reads, inserts into and creates the tables of the session catalog whose providers have no
 * V2 implementation through V1, but only in the catalog named as the session catalog. The other
 * catalogs a [[UnityCatalogV2Proxy]] serves through the session catalog (those of the managed
 * catalog, and the built-in one by its other name) have them too: their tables are read and
 * inserted into as the session catalog's are, and created so where the V2 session catalog would
 * only enter them in the catalog (the table format's [[DeltaCatalog]] creates its own).
 */
class ResolveProxyV1Tables(session: SparkSession) extends Rule[LogicalPlan] {

  private def catalog = session.sessionState.catalog

  override def apply(plan: LogicalPlan): LogicalPlan = plan.resolveOperatorsUpWithNewOutput {
    case i @ InsertIntoStatement(ProxyV1Table(table, options, _), _, _, _, _, _) =>
      (i.copy(table = EliminateSubqueryAliases(catalog.getRelation(table, options))), Nil)

    case ProxyV1Table(table, options, output) =>
      // The references to the V2 relation become references to the relation that reads the table.
      val relation = EliminateSubqueryAliases(
        session.sessionState.analyzer.execute(catalog.getRelation(table, options)))
      (relation, output.zip(relation.output))

    case CreateV2Table(ResolvedIdentifier(proxy: UnityCatalogV2Proxy, ident), schema,
        partitioning, spec: TableSpec, ignoreIfExists)
        if !proxy.sessionCatalog.isInstanceOf[DeltaCatalog] &&
          DataSource.lookupDataSourceV2(provider(spec), conf).isEmpty =>
      val (partitionColumns, bucketSpec) = partitioning.convertTransforms
      val table = CatalogTable(
        identifier = TableIdentifier(ident.name, ident.namespace.lastOption, Some(proxy.name)),
        tableType = if (spec.external || spec.location.isDefined) CatalogTableType.EXTERNAL
          else CatalogTableType.MANAGED,
        storage = DataSource.buildStorageFormatFromOptions(spec.options)
          .copy(locationUri = spec.location.map(CatalogUtils.stringToURI)),
        schema = schema,
        provider = Some(provider(spec)),
        partitionColumnNames = partitionColumns,
        bucketSpec = bucketSpec,
        properties = spec.properties,
        comment = spec.comment)
      (CreateDataSourceTable(table,
        if (ignoreIfExists) SaveMode.Ignore else SaveMode.ErrorIfExists, None), Nil)
  }

  private def provider(spec: TableSpec): String =
    spec.provider.getOrElse(conf.defaultDataSourceName)

  /** A relation of a V1 table that a [[UnityCatalogV2Proxy]] loaded. */
  private object ProxyV1Table {
    def unapply(plan: LogicalPlan)
        : Option[(CatalogTable, CaseInsensitiveStringMap, Seq[AttributeReference])] = plan match {
      case DataSourceV2Relation(V1TableEdge(table), output, Some(_: UnityCatalogV2Proxy), _,
          options) => Some((table, options, output))
      case _ => None
    }
  }
}
