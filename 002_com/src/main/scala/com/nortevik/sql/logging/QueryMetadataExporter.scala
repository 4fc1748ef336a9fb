/*
 * Builds a QueryMetadata protobuf record that describes an analyzed Spark query and the catalog
 * objects it reads or writes. collectQueryMetadata is the entry point: it checks the enable flag,
 * samples queries, and rejects queries that have no redacted SQL or are unsupported commands. For
 * queries that pass, it fills in session context and the result of collectReferences.
 * collectReferences walks the analyzed plan bottom-up and passes each table, view, SQL function,
 * subquery and UDF to a collect helper that returns a ReferencedCatalogObject. Every helper wraps
 * strings through the shared MarshallingContext, and objects whose SQL text is missing or too long
 * become UnsupportedObject entries instead.
 */
package com.nortevik.sql.logging

import java.util.concurrent.ThreadLocalRandom

import scala.collection.JavaConverters._
import scala.collection.mutable

import org.apache.hadoop.fs.Path

import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.expressions.{SubqueryExpression, UserDefinedExpression}
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.connector.catalog.Table
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.execution.QueryExecutionEdge._
import org.apache.spark.sql.execution.command._
import org.apache.spark.sql.execution.datasources.v2.DataSourceV2Relation
import org.apache.spark.sql.execution.datasources._
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.sources.BaseRelation

import com.nortevik.sql.DatabricksSQLConf._
import com.nortevik.sql
import com.nortevik.sql.DatabricksStaticSQLConf
import com.nortevik.sql.analyzer._
import com.nortevik.sql.catalyst.catalog.SQLFunction
import com.nortevik.sql.catalyst.plans.logical.SQLFunctionNode
import com.nortevik.sql.serialization.marshalling.{
  MarshallingContext,
  MarshallingContextImpl,
  StringMapMarshaller
}
import com.nortevik.sql.serialization.protobuf.QueryMetadata.UnsupportedReason
import com.nortevik.sql.serialization.protobuf.UnsupportedObject.UnsupportedReason._
import com.nortevik.sql.serialization.protobuf.{
  CreateDataSourceTableAsSelectCommand => _,
  InsertIntoHadoopFsRelationCommand => _,
  _
}
import com.nortevik.sql.transaction.tahoe.catalog.DeltaTableV2
import com.nortevik.sql.transaction.tahoe.files.TahoeLogFileIndex

/** Descriptor of this class can be found in [[QueryMetadata]] */
object QueryMetadataExporter {

  /**
   * Collect metadata from a table reference.
   * @param table The catalog table returned by [[CatalogTable]]
   * @param ctx marshalling context
   * @param relation The v1 relation returned by [[LogicalRelation]]
   * @return Table Metadata
   */
  private def collectTable(
      table: CatalogTable,
      ctx: MarshallingContext,
      relation: Option[BaseRelation] = None): ReferencedCatalogObject = {
    val builder = ReferencedCatalogObject.newBuilder

    // When the catalog table has no schema, fall back to the relation's schema.
    val schema = if (table.schema.nonEmpty) {
      table.schema.toDDL
    } else {
      // With no relation passed in, this falls back to the same empty catalog schema, so the
      // recorded DDL is empty.
      relation.map(_.schema).getOrElse(table.schema).toDDL
    }

    val tblBuilder = ReferencedTable.newBuilder
      .setIdentifier(ctx.toProto(table.identifier.quotedString, ctx.noRedactor))
      .setSchema(ctx.toProto(schema, ctx.noRedactor))

    // The provider field is left unset when the catalog table has none.
    table.provider.foreach { p =>
      tblBuilder.setProvider(ctx.toProto(p, ctx.noRedactor))
    }

    builder.setTable(tblBuilder).build()
  }

  private def collectPathBasedTable(
      path: Path,
      schema: String,
      ctx: MarshallingContext): ReferencedCatalogObject = {
    val builder = ReferencedCatalogObject.newBuilder
    val provider = "delta"
    // The identifier is the provider plus the backquoted path; for example, path /data/events
    // becomes delta.`/data/events`.
    val identifier = s"$provider.`${path.toString}`"
    val tblBuilder = ReferencedTable.newBuilder
      .setIdentifier(ctx.toProto(identifier, ctx.noRedactor))
      .setSchema(ctx.toProto(schema, ctx.noRedactor))
    tblBuilder.setProvider(ctx.toProto(provider, ctx.noRedactor))
    tblBuilder.setIsPathBased(true)
    builder.setTable(tblBuilder).build()
  }

  private def collectTable(table: Table, ctx: MarshallingContext): ReferencedCatalogObject = {
    table match {
      // Delegates to the catalog-table overload without a relation, so an empty catalog schema is
      // not replaced.
      case deltaTable: DeltaTableV2 if deltaTable.catalogTable.isDefined =>
        // Delta table backed by a catalog table.
        collectTable(deltaTable.catalogTable.get, ctx)
      case _ =>
        // Fallback using V2 APIs.
        val builder = ReferencedCatalogObject.newBuilder
        val tblBuilder = ReferencedTable.newBuilder
          .setIdentifier(ctx.toProto(table.name, ctx.noRedactor))
          .setSchema(ctx.toProto(table.schema.toDDL, ctx.noRedactor))
          .setProvider(ctx.toProto(table.getClass.getName, ctx.noRedactor))
        builder.setTable(tblBuilder).build()
    }
  }

  /**
   * Collect metadata from a view reference.
   * @param view The view returned by [[View]]
   * @param conf SQL configurations.
   * @param ctx marshalling context.
   * @return View Metadata
   */
  private def collectView(
      view: View,
      conf: SQLConf,
      ctx: MarshallingContext): ReferencedCatalogObject = {
    val builder = ReferencedCatalogObject.newBuilder

    // Views without view text are reported as unsupported.
    if (view.desc.viewText.isEmpty) {
      val unsupportedBuilder = UnsupportedObject.newBuilder
        .setIdentifier(ctx.toProto(view.desc.identifier.quotedString, ctx.noRedactor))
        .setReason(NO_VIEW_TEXT)
      builder.setUnsupported(unsupportedBuilder)
      return builder.build()
    }

    // Only persist the view text when its length is within the configured maximum.
    val maxSqlTextLength = conf.getConf(QUERY_PROFILE_LOGGING_LOG_QUERY_METADATA_SQL_TEXT_MAX_LENGTH)
    // The comparison is strict: with a maximum of 1000, a 1000-character view text is kept and a
    // 1001-character one is rejected with its length in the details.
    if (view.desc.viewText.get.length > maxSqlTextLength) {
      val unsupportedBuilder = UnsupportedObject.newBuilder
        .setIdentifier(ctx.toProto(view.desc.identifier.quotedString, ctx.noRedactor))
        .setReason(VIEW_TEXT_TOO_LARGE)
        .setDetails(StringMapMarshaller.toProto(
          Map("text_length" -> view.desc.viewText.get.length.toString),
          ctx))
      builder.setUnsupported(unsupportedBuilder)
      return builder.build()
    }

    val viewBuilder = ReferencedView.newBuilder
      .setIdentifier(ctx.toProto(view.desc.identifier.quotedString, ctx.noRedactor))
      .setSchema(ctx.toProto(view.desc.schema.toDDL, ctx.noRedactor))
      .setIsTemp(view.isTempView)
      .setProperties(StringMapMarshaller.toProto(view.desc.properties, ctx))

    // If redaction yields None, the view is still reported with its schema and properties but
    // without view text.
    RedactedSql.tryRedactSql(view.desc.viewText.get, conf).foreach { v =>
      viewBuilder.setViewText(ctx.toProto(v, ctx.noRedactor))
    }
    builder.setView(viewBuilder)
    builder.build()
  }

  /**
   * Collect metadata from a SQL UDF reference.
   * @param func The function catalog entry
   * @return Function Metadata
   */
  private def collectSQLFunction(
      func: SQLFunction,
      conf: SQLConf,
      ctx: MarshallingContext): ReferencedCatalogObject = {
    val builder = ReferencedCatalogObject.newBuilder
    val maxSqlTextLength = conf.getConf(QUERY_PROFILE_LOGGING_LOG_QUERY_METADATA_SQL_TEXT_MAX_LENGTH)
    // Query text is checked before expression text, so a function with both oversized reports only
    // the query reason; a missing text never triggers rejection because exists on None is false.
    if (func.queryText.exists(_.length > maxSqlTextLength)) {
      val unsupportedBuilder = UnsupportedObject.newBuilder
        .setIdentifier(ctx.toProto(func.name.quotedString, ctx.noRedactor))
        .setReason(SQL_UDF_QUERY_TEXT_TOO_LARGE)
        .setDetails(StringMapMarshaller.toProto(
          Map("text_length" -> func.queryText.get.length.toString),
          ctx))
      builder.setUnsupported(unsupportedBuilder)
      return builder.build()
    }

    if (func.exprText.exists(_.length > maxSqlTextLength)) {
      val unsupportedBuilder = UnsupportedObject.newBuilder
        .setIdentifier(ctx.toProto(func.name.quotedString, ctx.noRedactor))
        .setReason(SQL_UDF_EXPR_TEXT_TOO_LARGE)
        .setDetails(StringMapMarshaller.toProto(
          Map("text_length" -> func.exprText.get.length.toString),
          ctx))
      builder.setUnsupported(unsupportedBuilder)
      return builder.build()
    }

    // A scalar function records its data type's SQL form, and a table function records its output
    // columns as DDL.
    val returnType = func.returnType match {
      case Left(dataType) => dataType.sql
      case Right(columns) => columns.toDDL
    }

    // Text that fails redaction becomes None and is then left unset on the builder, not stored
    // unredacted.
    val redactedQueryText = func.queryText.flatMap(RedactedSql.tryRedactSql(_, conf))
    val redactedExprText = func.exprText.flatMap(RedactedSql.tryRedactExpr(_, conf))
    val funcBuilder = ReferencedSQLFunction.newBuilder
      .setIdentifier(ctx.toProto(func.name.quotedString, ctx.noRedactor))
      .setReturnType(ctx.toProto(returnType, ctx.noRedactor))
      .setIsTableFunc(func.isTableFunc)
      .setProperties(StringMapMarshaller.toProto(func.properties, ctx))
    func.inputParam.foreach { i =>
      funcBuilder.setInputParam(ctx.toProto(i.toDDL, ctx.noRedactor))
    }
    redactedQueryText.foreach { q =>
      funcBuilder.setQueryText(ctx.toProto(q, ctx.noRedactor))
    }
    redactedExprText.foreach { e =>
      funcBuilder.setExprText(ctx.toProto(e, ctx.noRedactor))
    }
    builder.setSqlFunc(funcBuilder)
    builder.build()
  }

  /**
   * Queries, CTAS and write commands are supported; all other commands are not.
   */
  private def isSupportedQuery(logicalPlan: LogicalPlan): Boolean = logicalPlan match {
    case _: CreateTableAsSelect => true
    case _: CreateDataSourceTableAsSelectCommand => true
    case _: AppendData => true
    case _: V1WriteCommand => true
    case _: InsertIntoDataSourceCommand => true
    case _: Command => false
    case _ => true
  }

  /**
   * Extract the modifiable SQL configurations that are in the allow list.
   */
  private def extractSQLConf(conf: SQLConf): Map[String, String] = {
    val configAllowList = Seq(
      SQLConf.CASE_SENSITIVE.key,
      SQLConf.ORDER_BY_ORDINAL.key,
      SQLConf.GROUP_BY_ORDINAL.key,
      SQLConf.GROUP_BY_ALIASES.key,
      SQLConf.LATERAL_COLUMN_ALIAS_IMPLICIT_ENABLED.key)
    // Only keys present in getAllConfs that are both session-modifiable and on the allow list are
    // exported.
    conf.getAllConfs
      .filter { case (k, _) => conf.isModifiable(k) && configAllowList.contains(k) }
  }

  /**
   * Returns None only when logging is disabled; otherwise it always returns a record, either with
   * an unsupported reason or with full metadata.
   */
  def collectQueryMetadata(qe: QueryExecution): Option[QueryMetadata] = {
    // Analysis must have succeeded, because the checks below read qe.analyzed.
    qe.assertAnalyzed()

    val random = ThreadLocalRandom.current()
    val builder = QueryMetadata.newBuilder
    val ctx = new MarshallingContextImpl(true, false)
    val conf = qe.sparkSession.sessionState.conf
    val catalogManager = qe.sparkSession.sessionState.catalogManager

    val sampleRate = conf.getConf(QUERY_PROFILE_LOGGING_LOG_QUERY_METADATA_SAMPLE_RATE)
    if (!conf.getConf(QUERY_PROFILE_LOGGING_LOG_QUERY_METADATA_ENABLED)) {
      return None
    }
    // A rate of 0 disables sampling, so every query is marked NOT_SAMPLED; otherwise nextInt(n) ==
    // 0 holds with probability 1/n, so a rate of 100 samples about one query in 100.
    if (sampleRate != 0 && random.nextInt(sampleRate) == 0) {
      // Missing redacted SQL is checked before query support, so a query failing both checks
      // reports NO_REDACTED_SQL_TEXT.
      if (qe.redactedSql.isEmpty) {
        builder.setUnsupportedReason(UnsupportedReason.NO_REDACTED_SQL_TEXT)
        return Some(builder.build())
      }
      if (!isSupportedQuery(qe.analyzed)) {
        builder.setUnsupportedReason(UnsupportedReason.UNSUPPORTED_QUERY)
        builder.setUnsupportedDetails(
          StringMapMarshaller.toProto(Map("node_name" -> qe.analyzed.nodeName), ctx))
        return Some(builder.build())
      }
      // The SQL service version is added only when the gateway flag is on.
      if (conf.getConf(DatabricksStaticSQLConf.SQLGATEWAY_ENABLED)) {
        Option(conf.getConfString("spark.databricks.sqlservice.dbsqlVersion")).foreach(v =>
          builder.setDbsqlVersion(ctx.toProto(v, ctx.noRedactor)))
      }

      builder.setCurrentCatalog(ctx.toProto(catalogManager.currentCatalog.name, ctx.noRedactor))
      // Namespace parts are joined with dots; for example, Seq("a", "b") becomes "a.b".
      builder.setCurrentNamespace(
        ctx.toProto(catalogManager.currentNamespace.mkString("."), ctx.noRedactor))
      builder.setAnalyzedOutput(ctx.toProto(qe.analyzed.schema.toDDL, ctx.noRedactor))

      builder.setSqlConfs(StringMapMarshaller.toProto(extractSQLConf(conf), ctx))
      builder.addAllReferencedObjects(collectReferences(qe.analyzed, conf, ctx).asJava)
      return Some(builder.build())
    }

    // Unsampled queries still produce a record, which carries only this reason.
    builder.setUnsupportedReason(UnsupportedReason.NOT_SAMPLED)
    Some(builder.build())
  }

  /**
   * Records a UDF as unsupported, keeping only its name and implementing class name, never its
   * body.
   */
  private def collectUnsupportedUDF(
    name: String,
    className: String,
    ctx: MarshallingContext
  ): ReferencedCatalogObject = {
    val builder = ReferencedCatalogObject.newBuilder

    val unsupportedBuilder = UnsupportedObject.newBuilder
      .setIdentifier(ctx.toProto(name, ctx.noRedactor))
      .setReason(UDF)
      .setDetails(StringMapMarshaller.toProto(Map("class_name" -> className), ctx))

    builder.setUnsupported(unsupportedBuilder)
    builder.build()
  }

  /**
   * Traverse a logical plan and collect all referred catalog objects.
   * - Catalog tables and views
   * - Catalog functions
   */
  def collectReferences(
      plan: LogicalPlan,
      conf: SQLConf,
      ctx: MarshallingContext): Seq[ReferencedCatalogObject] = {
    // foreachUp visits children before parents, so entries come out bottom-up; duplicates are
    // kept, so a table read twice yields two entries.
    val objects = mutable.ArrayBuffer.empty[ReferencedCatalogObject]
    plan.foreachUp {
      // DataSource V1 table.
      case l: LogicalRelation if l.catalogTable.isDefined =>
        objects.append(collectTable(l.catalogTable.get, ctx, Some(l.relation)))

      // Path-based Delta table without a catalog entry.
      case LogicalRelation(r: HadoopFsRelation, _, None, _)
          // Only file relations indexed by the Delta log are reported as path-based; other
          // catalog-less file relations fall through to the expression scan.
          if r.location.isInstanceOf[TahoeLogFileIndex] =>
        val index = r.location.asInstanceOf[TahoeLogFileIndex]
        objects.append(
          collectPathBasedTable(
            index.path,
            r.schema.toDDL,
            ctx))
      // DataSource V2 table.
      case r: DataSourceV2Relation =>
        objects.append(collectTable(r.table, ctx))

      // View.
      case v: View =>
        objects.append(collectView(v, conf, ctx))

      // SQL function.
      case node: SQLFunctionNode =>
        objects.append(collectSQLFunction(node.function, conf, ctx))

      case c: CreateDataSourceTableAsSelectCommand =>
        // The query is walked by a separate recursive call, and its results are appended at this
        // node's position in the bottom-up order.
        objects.appendAll(collectReferences(c.query, conf, ctx))

      // Collect references from both the query and the target relation.
      case c: InsertIntoDataSourceCommand =>
        // Query references are appended before the target relation's references.
        objects.appendAll(collectReferences(c.query, conf, ctx))
        objects.appendAll(collectReferences(c.logicalRelation, conf, ctx))

      // A Hadoop file insert reports its target only when a catalog table is attached, and no
      // relation is passed for schema fallback.
      case c: InsertIntoHadoopFsRelationCommand if c.catalogTable.isDefined =>
        objects.append(collectTable(c.catalogTable.get, ctx))

      // Only the target table of AppendData is recorded here; its source plan is reached as a
      // child by foreachUp.
      case a: AppendData if a.table.isInstanceOf[DataSourceV2Relation] =>
        objects.append(collectTable(a.table.asInstanceOf[DataSourceV2Relation].table, ctx))

      // Nodes matched by an earlier case skip this expression scan, so UDFs or subqueries inside
      // their expressions are not collected.
      case p =>
        p.expressions.foreach(_.foreachUp {
          case e: SQLScalarFunction =>
            objects.append(collectSQLFunction(e.function, conf, ctx))

          // Subquery plans sit inside expressions rather than among plan children, so they need an
          // explicit recursive walk.
          case s: SubqueryExpression =>
            objects.appendAll(collectReferences(s.plan, conf, ctx))

          // This is checked before the generic UserDefinedExpression case so the record carries
          // the function's quoted name and class.
          case u: sql.analyzer.ExternalUDFExpression =>
            objects.append(
              collectUnsupportedUDF(
                u.function.name.quotedString, u.function.getClass.getName, ctx))

          case u: UserDefinedExpression =>
            objects.append(collectUnsupportedUDF(u.name, u.getClass.getName, ctx))

          case _ =>
        })
    }
    // The mutable buffer itself is returned as the Seq.
    objects
  }
}
