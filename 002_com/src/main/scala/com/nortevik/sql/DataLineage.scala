/*
 * Turns a resolved Spark logical plan into table- and column-level lineage and reports it as usage
 * events. recordCommandLineage handles write commands through computeLineage, and
 * recordReadLineage handles non-command plans through computeReadLineage. Both walk the plan with
 * computeTableAndColumnLineage, which traces each output column back to relation columns by
 * attribute id. Both then pass the result to recordAndTrimLineage, which serializes it to base64
 * protobuf and drops column detail when the size limit is exceeded. Both entry points also emit a
 * join record per conditioned join. The companion holds the record types, their protobuf
 * marshallers, a per-thread switch that suppresses command lineage, and a JVM-wide cache that
 * deduplicates streaming lineage per run id.
 */
package com.nortevik.sql

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.control.NonFatal

import com.nortevik.spark.util.{MetricDefinition, TagDefinition, UsageLogging}
import com.nortevik.spark.util.MetricDefinitions.{EVENT_DATA_LINEAGE, EVENT_JOIN_INFO, EVENT_READ_DATA_LINEAGE}
import com.nortevik.spark.util.TagDefinitions._
import com.nortevik.sql.DataLineage._
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog
import com.nortevik.sql.serialization.marshalling._
import com.nortevik.sql.serialization.protobuf
import com.nortevik.sql.serialization.protobuf.Lineage.{ErrorType, TableType}
import com.nortevik.sql.streaming.perf.AlreadyPlanned
import com.nortevik.sql.transaction.tahoe.DeltaFullTable
import com.nortevik.sql.transaction.tahoe.catalog.DeltaTableV2
import com.nortevik.sql.transaction.tahoe.commands.{CloneTableCommand, ConvertToDeltaCommandEdge, CreateDeltaTableCommand, MergeIntoCommandEdge, UpdateCommandEdge}
import com.nortevik.sql.transaction.tahoe.commands.copy.CopyIntoCommandEdge
import com.nortevik.sql.transaction.tahoe.files.TahoeFileIndex
import com.nortevik.sql.transaction.tahoe.sources.{DeltaDataSource, DeltaSink}
import com.nortevik.sql.transaction.tahoe.util.JsonUtils
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.{ClassTagExtensions, DefaultScalaModule}
import com.google.common.io.BaseEncoding
import com.google.protobuf.CodedInputStream
import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.lang3.StringUtils

import org.apache.spark.SparkContext
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.{PersistedView, ResolvedIdentifier}
import org.apache.spark.sql.catalyst.catalog.{HiveTableRelation, SessionCatalog}
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.catalyst.plans.logical.WindowEdge.WindowEdgeOps
import org.apache.spark.sql.connector.catalog.{Identifier, TableCatalog}
import org.apache.spark.sql.connector.catalog.CatalogV2ImplicitsEdge._
import org.apache.spark.sql.execution.LogicalRDD
import org.apache.spark.sql.execution.LogicalRDDEdge.LogicalRDDObjectEdgeOps
import org.apache.spark.sql.execution.command.{CreateDataSourceTableAsSelectCommand, CreateDataSourceTableCommand, CreateTableCommand, CreateTableLikeCommand, CreateViewCommand, CreateViewCommandWithResult, InsertIntoDataSourceDirCommand, LoadDataCommand}
import org.apache.spark.sql.execution.command.CreateViewCommandEdge._
import org.apache.spark.sql.execution.datasources.{CreateTempViewUsing, HadoopFsRelation, InsertIntoDataSourceCommand, InsertIntoHadoopFsRelationCommand, LogicalRelation, SaveIntoDataSourceCommand}
import org.apache.spark.sql.execution.datasources.v2.{DataSourceV2Relation, DataSourceV2ScanRelation, StreamingDataSourceV2Relation}
import org.apache.spark.sql.execution.streaming.{FileStreamSink, StreamExecution}
import org.apache.spark.sql.execution.streaming.StreamExecutionEdge._
import org.apache.spark.sql.execution.streaming.sources.{WriteToMicroBatchDataSource, WriteToMicroBatchDataSourceV1}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.util.ClockEdge.{Clock, SystemClock}
import org.apache.spark.SparkContextEdge._

/**
 * Extract data lineage from root Command logical node of a query plan.
 *
 * For each supported Command, we try to extract column dependency by comparing attribute id in
 * each query plan operator. Column dependencies to subquery constructs are discarded; only the
 * tables read by subqueries are kept as sources.
 */
case class DataLineage(
    catalog: SessionCatalog, sparkContext: SparkContext) extends UsageLogging with Logging {

  /**
   * Records a serialized lineage in one of three shapes. The first is the full blob. The second is
   * a blob whose Lineage entries all have empty column maps, with size stats in TAG_ERROR_MESSAGE.
   * The third has no blob at all, plus failure tags with extra stats. The size check counts tag
   * text too, so each attempt is checked together with the tags it will be sent with.
   */
  private def recordAndTrimLineage(
      metric: MetricDefinition,
      tags: Map[TagDefinition, String],
      lineage: Any): Unit = {
    // Serialization of the full blob happens outside the try, so a failure here, or a value that
    // is neither type (MatchError), reaches the caller's NonFatal handler and is recorded as a
    // plain failure.
    val fullBlob = lineage match {
      case l: ReadLineage => ReadLineage.toProtoBase64(l)
      case l: CommandLineage => CommandLineage.toProtoBase64(l)
    }
    try {
      // Fast path: if the full blob fits the limit, good
      if (DataLineage.isWithinLengthLimit(fullBlob, tags)) {
        recordLineage(metric, tags, blob = fullBlob)
      } else {
        // Slow path: need to trim the lineage
        val (trimmedBlob, fullLineages, target) = lineage match {
          case l: ReadLineage =>
            // Only the column maps are cleared; targets, sources and errors stay, so table-level
            // lineage survives trimming.
            val trimmed = l.copy(lineages = l.lineages.map { x =>
              x.copy(columns = Map.empty) })
            (ReadLineage.toProtoBase64(trimmed), l.lineages, None)
          case l: CommandLineage =>
            val trimmed = l.copy(lineages = l.lineages.map { x =>
              x.copy(columns = Map.empty) })
            (CommandLineage.toProtoBase64(trimmed), l.lineages, Some(l.table))
        }
        // Sizes are measured on the untrimmed lineage. For example, column maps {a -> [x, y]} and
        // {b -> [z], c -> []} give targetColumns 3 and sourceColumns 3.
        val stats = Map(
          "fullSize" -> fullBlob.length,
          "targetColumns" -> fullLineages.map(_.columns.size).sum,
          "sourceColumns" -> fullLineages.map(_.columns.values.map(_.size).sum).sum)
        // Status stays "success" because the table lineage is still delivered; the error tags only
        // mark that columns were dropped.
        val newTags = tags ++ Map(
            // No columns now
            TAG_STATUS -> "success",
            TAG_ERROR -> "Trimming Success",
            TAG_ERROR_MESSAGE -> JsonUtils.toJson(stats)
          )
        // The trimmed blob is checked against newTags, which are longer than the original tags
        // because of the JSON stats.
        if (DataLineage.isWithinLengthLimit(trimmedBlob, newTags)) {
          recordLineage(metric, newTags, blob = trimmedBlob)
        } else {
          // Columns were trimmed and still it didn't fit!
          // Include extra stats about the size of the lineage
          val errorStats = stats ++ Map(
            "trimmedSize" -> trimmedBlob.length,
            "targetTables" -> fullLineages.size,
            "sourceTables" -> fullLineages.map(_.sources.size).sum,
            "tempViews" -> fullLineages.count(_.target.tableType == TableType.TEMP_VIEW),
            "target" -> target.map(_.name).orNull
          )
          // Later keys in ++ win, so these entries replace the "success" status and "Trimming
          // Success" error set in newTags.
          val errorTags = newTags ++ Map(
            TAG_STATUS -> "failure",
            TAG_ERROR -> "Trimming Error",
            TAG_ERROR_MESSAGE -> JsonUtils.toJson(errorStats)
          )
          // The blob is left out
          recordLineage(metric, errorTags)
        }
      }
    } catch {
      // This handler also covers exceptions thrown by recordLineage inside the try. In that case
      // the full blob is recorded again under "Trimming Failure" tags.
      case NonFatal(e2) =>
        // Slow path errored, report the original blob.
        // TAG_STATUS is "success", since the overall operation did succeed. The trimming did not.
        val errorTags = tags ++ Map(
          TAG_STATUS -> "success",
          TAG_ERROR -> "Trimming Failure",
          TAG_ERROR_MESSAGE -> s"${e2.getClass.getName}: ${e2.getMessage}")
        // The full blob is sent here regardless of the limit, since there is no trimmed result to
        // fall back on.
        recordLineage(metric, errorTags, blob = fullBlob)
    }
  }

  /**
   * Record command lineage for commands with target table specified.
   *
   * @param command Command logical plan.
   */
  def recordCommandLineage(command: LogicalPlan): Unit = {
    // Command lineage needs both the SQL config flag and the per-thread switch that
    // DataLineage.skipLineage turns off.
    val dataLineageEnabled = SQLConf.get.getConf(
      com.nortevik.sql.DatabricksSQLConf.DATA_LINEAGE_ENABLED)
    // When either gate is off, only the join info below is still recorded.
    if (dataLineageEnabled && DataLineage.shouldRecordLineage) {
      try {
        computeLineage(command).foreach { lineage =>
          // In a streaming run the same command is planned for each micro-batch. The shared cache
          // passes it through only the first time per run id, and again once its earlier
          // registration is older than the expiry window.
          if (isStreamingQuery) {
            // isStreamingQuery has just verified that this property is non-null.
            val runId = sparkContext.getLocalProperty(StreamExecution.RUN_ID_KEY)
            val newLineage = DataLineageStreamingQueryCache.registerCommandLineage(
              runId,
              lineage)
            // record this command only if the runId has not been
            // used for the same command, table, and lineage.
            if (newLineage) {
              // Reached only for the first matching registration, or for a re-registration after
              // expiry.
              recordAndTrimLineage(
                EVENT_DATA_LINEAGE,
                getTags("success", command.nodeName, e = None),
                lineage)
            }
          } else {
            recordAndTrimLineage(
              EVENT_DATA_LINEAGE,
              getTags("success", command.nodeName, e = None),
              lineage)
          }
        }
      } catch {
        // Failures in computeLineage, including the MERGE target check and assertions inside the
        // column trace, end up here and are recorded without a blob.
        case NonFatal(e) =>
          recordLineage(
            EVENT_DATA_LINEAGE,
            getTags("failure", command.nodeName, Some(e))
          )
      }
    }
    // Runs outside the config and thread-local checks, so join records are emitted even when
    // lineage is disabled or skipped.
    recordJoinInfoSafe(command)
  }

  /**
   * Read lineage is gated only by the config flag and is skipped for streaming queries. The
   * skipLineage switch does not affect it.
   */
  def recordReadLineage(lp: LogicalPlan): Unit = {
    // computeReadLineage returns None for commands, so a command plan yields only join info from
    // this method.
    if (SQLConf.get.getConf(
      com.nortevik.sql.DatabricksSQLConf.DATA_LINEAGE_ENABLED) && !isStreamingQuery) {
      try {
        computeReadLineage(lp).foreach { lineage =>
          // The target of a read lineage is the fixed Table built in computeReadLineage.
          recordAndTrimLineage(
            EVENT_READ_DATA_LINEAGE,
            getTags("success", lp.nodeName, None),
            lineage)
        }
      } catch {
        // Trace failures are recorded with failure tags and no blob.
        case NonFatal(e) =>
          recordLineage(
            EVENT_READ_DATA_LINEAGE,
            getTags("failure", lp.nodeName, Some(e))
          )
      }
    }
    // As in recordCommandLineage, join info is recorded even when the config flag is off.
    recordJoinInfoSafe(lp)
  }

  /**
   * Emits one EVENT_JOIN_INFO per Join in the whole tree that has a condition; joins without a
   * condition produce nothing. All records are built before any is sent, so an exception while
   * building them sends only one error event. Parse-error events for unnamed sides are emitted
   * during the build.
   */
  def recordJoinInfoSafe(node: LogicalPlan): Unit = {
    try {
      // collect visits nested joins too, so a three-way join produces two records.
      node.collect { case j: Join => j }.flatMap { join =>
        join.condition match {
          case Some(condition) =>
            (getJoinTable(join.left), getJoinTable(join.right)) match {
              case (Some((leftTable, leftAlias)), Some((rightTable, rightAlias))) =>
                // A condition that is not a pure conjunction of qualified attribute equalities
                // yields None, and the record is still sent with an empty key list.
                Seq(JoinRecord(
                  leftTable,
                  rightTable,
                  join.joinType.toString,
                  getJoinConditions(condition, leftTable, leftAlias, rightTable, rightAlias)
                    .getOrElse(Nil)))
              case _ =>
                // Raised when either side has no SubqueryAlias, for example a side that is a
                // derived relation without an alias node.
                recordJoinInfo(error = Some(("Parse Error",
                  "Could not get table name from logical plan")))
                Nil
            }
          case None => Nil
        }
      }.foreach { joinRecord =>
        // Each record is sent as base64 protobuf with success tags.
        recordJoinInfo(JoinRecord.toProtoBase64(joinRecord))
      }
    } catch {
      // getMessage may be null, so the error-message tag may be null; isWithinLengthLimit counts
      // null values as zero.
      case NonFatal(e) =>
        recordJoinInfo(error = Some((
          e.getClass.getName,
          e.getMessage)))
    }
  }

  /**
   * blob defaults to null for error events, so only tags are recorded. Both shapes carry the join
   * info version.
   */
  private def recordJoinInfo(blob: String = null, error: Option[(String, String)] = None): Unit = {
    val tags = error match {
      case Some((tpe, message)) =>
        Map(
          TAG_STATUS -> "failure",
          TAG_ERROR -> tpe,
          TAG_ERROR_MESSAGE -> message,
          TAG_JOIN_INFO_VERSION -> DataLineage.TOP_JOINS_INFO_VERSION.toString)
      case None =>
        Map(
          TAG_STATUS -> "success",
          TAG_JOIN_INFO_VERSION -> DataLineage.TOP_JOINS_INFO_VERSION.toString)
    }
    recordLineage(EVENT_JOIN_INFO, tags, blob)
  }

  /**
   * collectFirst walks pre-order, so the topmost SubqueryAlias on that side wins. Two directly
   * nested aliases are read as an alias over a table name. For example, SubqueryAlias(a,
   * SubqueryAlias(t, rel)) yields the inner identifier string with Some of the outer one as alias,
   * while a single alias yields its string with no alias.
   */
  private def getJoinTable(node: LogicalPlan): Option[(String, Option[String])] = {
    node.collectFirst {
      case SubqueryAlias(outer, SubqueryAlias(inner, _)) =>
        (inner.toString(), Some(outer.toString()))
      case SubqueryAlias(ident, _) =>
        (ident.toString(), None)
    }
  }

  /**
   * Returns keys only when every conjunct is an equality of two attribute references whose
   * qualifiers match the two sides. Any other conjunct, such as an Or or a comparison with a
   * literal, makes the whole result None.
   */
  private def getJoinConditions(
      exp: Expression,
      leftTable: String,
      leftAlias: Option[String],
      rightTable: String,
      rightAlias: Option[String]): Option[Seq[JoinKey]] = {
    exp match {
      // Both halves must succeed, and their keys are concatenated in order; one None makes the
      // whole conjunction None.
      case And(l, r) =>
        for {
          l <- getJoinConditions(l, leftTable, leftAlias, rightTable, rightAlias)
          r <- getJoinConditions(r, leftTable, leftAlias, rightTable, rightAlias)
        } yield { l ++ r }
      case EqualTo(l: AttributeReference, r: AttributeReference) =>
        // An alias takes precedence over the table name when matching qualifiers.
        val left = leftAlias.getOrElse(leftTable)
        val right = rightAlias.getOrElse(rightTable)
        // The qualifier parts are joined with dots. For example, qualifier Seq("a") gives "a",
        // which matches a side aliased "a".
        val leftQualifier = l.qualifier.mkString(".")
        val rightQualifier = r.qualifier.mkString(".")

        // Keys are normalised so that leftColumn always comes from the join's left side. For
        // example, with left alias a and right alias b, both a.id = b.tid and b.tid = a.id produce
        // JoinKey("id", "tid").
        if (left == leftQualifier && right == rightQualifier) {
          Some(Seq(JoinKey(l.name, r.name)))
        } else if (left == rightQualifier && right == leftQualifier) {
          Some(Seq(JoinKey(r.name, l.name)))
        } else {
          // Neither orientation matched, for example an equality of two columns from the same
          // side.
          None
        }
      case _ => None
    }
  }

  /** Check Spark local properties to see if this is launched via Structured Streaming. */
  private def isStreamingQuery: Boolean = {
    // StreamExecution sets both properties on the query thread; getLocalProperty returns null when
    // a property is unset.
    val queryId = sparkContext.getLocalProperty(StreamExecution.QUERY_ID_KEY)
    val runId = sparkContext.getLocalProperty(StreamExecution.RUN_ID_KEY)
    // Only when both queryId and runId are present, this is a streaming query.
    queryId != null && runId != null
  }

  /**
   * Builds optional tags from SparkContext local properties. The user id is copied as is. The
   * query source is a base64-encoded JSON object, and only four known keys are lifted from it. A
   * decode or parse failure adds TAG_ERROR with the exception class and continues. The SQL text
   * hash is added only when a query-source property is present.
   */
  private def getExtraTags: Map[TagDefinition, String] = {
    val sqlGatewayQuerySource = sparkContext.getLocalProperty(
      SparkContext.DATABRICKS_SQL_GATEWAY_QUERY_SOURCE)
    val sqlGatewayUserId = sparkContext.getLocalProperty(
      SparkContext.DATABRICKS_SQL_GATEWAY_USER_ID)

    val tags = mutable.Map[TagDefinition, String]()
    if (sqlGatewayUserId != null) {
      // Later entries in getTags override these keys, so the user id tag can be replaced only by
      // TAG_CLASS_NAME, TAG_STATUS, TAG_ERROR or TAG_ERROR_MESSAGE.
      tags += TAG_USER_ID -> sqlGatewayUserId
    }
    if (sqlGatewayQuerySource != null) {
      try {
        val decodedSqlGatewayQuerySource =
          // Guava's base64 decoder throws IllegalArgumentException on malformed input, which the
          // NonFatal case below turns into a TAG_ERROR entry.
          BaseEncoding.base64().decode(sqlGatewayQuerySource)
        // A new mapper is built on each call. Registering DefaultScalaModule lets Jackson
        // deserialize into a Scala Map.
        val mapper = new ObjectMapper with ClassTagExtensions
        mapper.registerModule(DefaultScalaModule)
        val querySources =
          mapper.readValue(decodedSqlGatewayQuerySource, classOf[Map[String, String]])

        // Keys missing from the JSON simply produce no tag; the other keys in the object are
        // ignored.
        if (querySources.contains("dashboard_id")) {
          tags += TAG_SQL_DASHBOARD_ID -> querySources("dashboard_id")
        }

        if (querySources.contains("source_query_id")) {
          tags += TAG_SQL_SOURCE_QUERY_ID -> querySources("source_query_id")
        }

        if (querySources.contains("job_id")) {
          tags += TAG_JOB_ID -> querySources("job_id")
        }

        if (querySources.contains("run_id")) {
          tags += TAG_RUN_ID -> querySources("run_id")
        }
      } catch {
        case NonFatal(e) =>
          // Only the exception class is kept, and tag entries added before the failure remain in
          // the map.
          tags += TAG_ERROR -> e.getClass.getName
      }
      // The job description is used as the SQL text and is sent only as a hash.
      val sqlStatement = sparkContext.getLocalProperty(SparkContext.SPARK_JOB_DESCRIPTION)
      if (sqlStatement != null) {
        // md5Hex always gives 32 lowercase hex characters, whatever the statement length.
        val sqlStatementHash = DigestUtils.md5Hex(sqlStatement)
        tags += TAG_SQL_QUERY_HASH -> sqlStatementHash
      }
    }
    tags.toMap
  }

  /**
   * Builds event tags on top of getExtraTags, which are placed first so these fixed keys replace
   * any extra tag with the same key. On failure TAG_ERROR is overwritten with the exception class,
   * for example replacing a query-source parse error. Any status other than "success" requires e
   * to be Some, because e.get would otherwise throw.
   */
  private def getTags(
      status: String,
      className: String,
      e: Option[Throwable]): Map[TagDefinition, String] = {
    val extraTags = getExtraTags
    if (status == "success") {
      extraTags ++ Map(
        TAG_CLASS_NAME -> className,
        TAG_STATUS -> "success")
    } else {
      extraTags ++ Map(
        TAG_CLASS_NAME -> className,
        TAG_STATUS -> "failure",
        TAG_ERROR -> e.get.getClass.getName,
        TAG_ERROR_MESSAGE -> e.get.getMessage)
    }
  }

  /**
   * Lets the session catalog fill in the missing parts of the identifier, then renders it
   * unquoted, so the same table gets one name whether or not the query wrote the database.
   */
  private def getQualifiedName(identifier: TableIdentifier): String = {
    catalog.qualifyIdentifier(identifier).unquotedString
  }

  private def getQualifiedName(catalog: TableCatalog, identifier: Identifier): String = {
    // Renders the catalog name followed by the identifier's own string form.
    s"${catalog.name}.$identifier"
  }

  /**
   * A relation without an identifier yields "", which getTableType maps to PATH. A missing catalog
   * is reported under the legacy session catalog name.
   */
  private def getQualifiedName(r: DataSourceV2Relation): String = (r.catalog, r.identifier) match {
    case (catalog, Some(identifier)) =>
      val catalogName =
        catalog.map(_.name()).getOrElse(ManagedCatalogSessionCatalog.LEGACY_SESSION_CATALOG_NAME)
      s"$catalogName.$identifier"
    case _ => ""
  }

  /** Extract read lineage from a general logical plan */
  private def computeReadLineage(p: LogicalPlan): Option[ReadLineage] = p match {
    // Exit early for commands, as computeLineage is responsible for them instead
    case _: CommandResult => None
    // Commands are handled only by computeLineage; returning None here keeps a command from being
    // reported as a read as well.
    case _: Command => None
    case _ =>
      // A read has no destination, so the root lineage entry is keyed by a Table whose name is the
      // literal string "None", with type TABLE.
      val target = Table("None")
      val lineage = computeTableAndColumnLineage(target, p)
      // The Map-taking apply keeps only the map's values, so the root and any view lineages become
      // one flat list.
      Some(ReadLineage(p.nodeName, lineage))
  }

  /** Extract command lineage from a general logical plan */
  private def computeLineage(cmd: LogicalPlan): Option[CommandLineage] = cmd match {
    // Has no query, so the record carries the target only, with an empty lineage list.
    case c: CreateTableCommand =>
      // This doesn't have sources so we just include the target. No column level lineage as well.
      val location = c.table.storage.locationUri.map(_.toString)
      val target = Table(getQualifiedName(c.table.identifier), location)
      Some(CommandLineage(target, c.nodeName))

    case c: CreateTableLikeCommand =>
      // The location comes from the requested storage format, not from the source table.
      val location = c.fileFormat.locationUri.map(_.toString)
      val target = Table(getQualifiedName(c.targetTable), location)
      // Only table-level lineage is recorded, because a LIKE copies schema and no rows.
      val source = Table(getQualifiedName(c.sourceTable))
      val lineage = Lineage(target, Seq(source))
      Some(CommandLineage(target, c.nodeName, lineage))

    // This case comes before the PersistedView one, so a materialized view is always typed
    // MATERIALIZED_VIEW whatever its viewType.
    case c: CreateViewCommand if c.materialized =>
      val target = Table(
        getQualifiedName(c.name),
        tableType = TableType.MATERIALIZED_VIEW)
      // The view's declared column names, if any, replace the query's output names as column
      // lineage keys.
      val lineage = computeTableAndColumnLineage(target, c.plan,
        c.userSpecifiedColumns.map(_._1))
      Some(CommandLineage(target, c.nodeName, lineage))

    // Temporary CreateViewCommand instances match neither this case nor the one above.
    case c: CreateViewCommand if c.viewType == PersistedView =>
      val target = Table(
        getQualifiedName(c.name),
        tableType = TableType.PERSISTED_VIEW)
      val lineage = computeTableAndColumnLineage(target, c.plan,
        c.userSpecifiedColumns.map(_._1))
      Some(CommandLineage(target, c.nodeName, lineage))

    // The command returns None here, so no lineage is recorded for it.
    case _: CreateViewCommandWithResult => None

    case _: CreateTempViewUsing =>
      None

    // Creates a table without a query, so only the target is recorded.
    case c: CreateDataSourceTableCommand =>
      val location = c.table.storage.locationUri.map(_.toString)
      val target = Table(getQualifiedName(c.table.identifier), location)
      Some(CommandLineage(target, c.nodeName))

    // outputColumnNames names the target columns, which may differ from the query's output names.
    case c: CreateDataSourceTableAsSelectCommand =>
      val location = c.table.storage.locationUri.map(_.toString)
      val target = Table(getQualifiedName(c.table.identifier), location)
      val lineage = computeTableAndColumnLineage(target, c.query, c.outputColumnNames)
      Some(CommandLineage(target, c.nodeName, lineage))

    // Without a catalog table the name is "", so the target is recorded as a PATH with no
    // location.
    case c: InsertIntoDataSourceCommand =>
      val catalogTable = c.logicalRelation.catalogTable
      val name = catalogTable.map(t => getQualifiedName(t.identifier)).getOrElse("")
      val location = catalogTable.flatMap(_.storage.locationUri.map(_.toString))
      val target = Table(name, location, tableType = getTableType(name))
      val lineage = computeTableAndColumnLineage(target, c.query)
      Some(CommandLineage(target, c.nodeName, lineage))

    // Only the output directory is recorded; the query's sources are not traced.
    case c: InsertIntoDataSourceDirCommand =>
      val location = c.storage.locationUri.map(_.toString)
      val target = Table(location = location, tableType = TableType.PATH)
      Some(CommandLineage(target, c.nodeName))

    case c: InsertIntoHadoopFsRelationCommand =>
      // outputPath is always present, so the target always has a location, even when it also has a
      // name.
      val location = c.outputPath.toString
      val name = c.catalogTable.map(t => getQualifiedName(t.identifier)).getOrElse("")
      val target = Table(name, Some(location), tableType = getTableType(name))
      val lineage = computeTableAndColumnLineage(target, c.query, c.outputColumnNames)
      Some(CommandLineage(target, c.nodeName, lineage))

    // Only the "path" option identifies the target. When it is absent, the target has neither name
    // nor location but is still typed PATH.
    case c: SaveIntoDataSourceCommand if c.dataSource.isInstanceOf[DeltaDataSource] =>
      // Handle the Delta case. Some table lineage is lost.
      val target = Table(location = c.options.get("path"), tableType = TableType.PATH)
      val lineage = computeTableAndColumnLineage(target, c.query)
      Some(CommandLineage(target, c.nodeName, lineage))

    case _: SaveIntoDataSourceCommand =>
      // We only handle DeltaDataSource now.
      None

    // The source is the loaded path and the target is a named table, and no column mapping is
    // attempted.
    case c: LoadDataCommand =>
      // This only has table as sink, so we ignore column level lineage.
      val target = Table(getQualifiedName(c.table))
      val source = Table(location = Some(c.path), tableType = TableType.PATH)
      val lineage = Lineage(target, Seq(source))
      Some(CommandLineage(target, c.nodeName, lineage))

    // Only resolved identifiers are handled; unresolved names fall through and produce None. This
    // case records a fixed command name instead of nodeName.
    case v: CreateTable if v.name.isInstanceOf[ResolvedIdentifier] =>
      val ident = v.name.asInstanceOf[ResolvedIdentifier]
      val target = Table(
        getQualifiedName(ident.catalog.asTableCatalog, ident.identifier), v.tableSpec.location)
      Some(CommandLineage(target, "CreateV2Table"))

    // The target name is the catalog name followed by the identifier, and the location comes from
    // the table spec.
    case v: CreateTableAsSelect if v.name.isInstanceOf[ResolvedIdentifier] =>
      val ident = v.name.asInstanceOf[ResolvedIdentifier]
      val target = Table(
        getQualifiedName(ident.catalog.asTableCatalog, ident.identifier), v.tableSpec.location)
      val lineage = computeTableAndColumnLineage(target, v.query)
      Some(CommandLineage(target, v.nodeName, lineage))

    // Has no query, so only the target is recorded.
    case v: ReplaceTable if v.name.isInstanceOf[ResolvedIdentifier] =>
      val ident = v.name.asInstanceOf[ResolvedIdentifier]
      val target = Table(
        getQualifiedName(ident.catalog.asTableCatalog, ident.identifier), v.tableSpec.location)
      Some(CommandLineage(target, v.nodeName))

    // Like CreateTableAsSelect, but replaces an existing table.
    case v: ReplaceTableAsSelect if v.name.isInstanceOf[ResolvedIdentifier] =>
      val ident = v.name.asInstanceOf[ResolvedIdentifier]
      val target = Table(
        getQualifiedName(ident.catalog.asTableCatalog, ident.identifier), v.tableSpec.location)
      val lineage = computeTableAndColumnLineage(target, v.query)
      Some(CommandLineage(target, v.nodeName, lineage))

    // Covers V2 writes whose table is a DataSourceV2Relation. Only a DeltaTableV2 contributes a
    // location.
    case c: V2WriteCommand if c.table.isInstanceOf[DataSourceV2Relation] =>
      val r = c.table.asInstanceOf[DataSourceV2Relation]
      val location = r.table match {
        case tbl: DeltaTableV2 => Some(tbl.path.toString)
        case _ => None
      }
      // An empty name here makes getTableType return PATH.
      val name = getQualifiedName(r)
      val target = Table(name, location, tableType = getTableType(name))
      val lineage = computeTableAndColumnLineage(target, c.query)
      Some(CommandLineage(target, c.nodeName, lineage))

    // The name is built only when both catalog and identifier are present. Otherwise it is "", and
    // Table's default type TABLE is kept, unlike the getTableType callers.
    case w: WriteToMicroBatchDataSource =>
      val tableName = w.relation.map { rel =>
        (rel.catalog, rel.identifier) match {
          case (Some(catalog: TableCatalog), Some(ident)) =>
            getQualifiedName(catalog, ident)
          case _ => ""
        }
      }.getOrElse("")
      val target = Table(tableName)
      val lineage = computeTableAndColumnLineage(target, w.query)
      Some(CommandLineage(target, w.nodeName, lineage))

    // The V1 micro-batch write traces w.child, and the name and location come from the catalog
    // table when there is one.
    case w: WriteToMicroBatchDataSourceV1 =>
      val (tableName, locationOpt0) = w.catalogTable.map { tbl =>
        (getQualifiedName(tbl.identifier), tbl.storage.locationUri.map(_.toString))
      }.getOrElse(("", None))

      // The sink is read only when there is neither a name nor a location.
      val locationOpt = if (StringUtils.isEmpty(tableName) && locationOpt0.isEmpty) {
        // Last resort: take the location from the sink's description
        w.sink match {
          case f: FileStreamSink =>
            // Strips the wrapper from the sink's string form. For example, "FileSink[/data/out]"
            // gives "/data/out"; a string without the wrapper is kept whole.
            Some(f.toString.stripPrefix("FileSink[").stripSuffix("]"))
          case d: DeltaSink =>
            Some(d.toString.stripPrefix("DeltaSink[").stripSuffix("]"))
          case _ =>
            Option.empty
        }
      } else {
        locationOpt0
      }
      val target = Table(tableName, locationOpt, tableType = getTableType(tableName))
      val lineage = computeTableAndColumnLineage(target, w.child)
      Some(CommandLineage(target, w.nodeName, lineage))

    // With no query the record has the target only. With a plain query, that query is traced into
    // the target.
    case c: CreateDeltaTableCommand =>
      val location = c.table.storage.locationUri.map(_.toString)
      val target = Table(getQualifiedName(c.table.identifier), location)
      c.query match {
        // A nested command is sent as its own event through recordCommandLineage, which applies
        // its own gates and dedup, and this command records nothing itself.
        case Some(cmd: Command) =>
          recordCommandLineage(cmd)
          None
        case Some(query) =>
          val lineage = computeTableAndColumnLineage(target, query)
          Some(CommandLineage(target, c.nodeName, lineage))
        case None =>
          Some(CommandLineage(target, c.nodeName))
      }

    // The source keeps its data path and table id so that clones of the same table can be matched.
    case c: CloneTableCommand =>
      val target = Table(
        getQualifiedName(c.targetIdent),
        Some(c.targetPath.toString))
      val sourceName = c.sourceTable.catalogTable
          .map(t => getQualifiedName(t.identifier))
          .getOrElse(c.sourceTable.name)
      // A source without a catalog entry uses the relation's own name, and an empty name makes it
      // a PATH.
      val source = Table(sourceName,
        Some(c.sourceTable.dataPath.toString), Some(c.sourceTable.metadata.id),
        getTableType(sourceName))
      val lineage = Lineage(target, Seq(source))
      Some(CommandLineage(target, c.nodeName, lineage))

    case c: ConvertToDeltaCommandEdge =>
      // Source and target share a name, but only the target carries the resulting delta path.
      val tableName = getQualifiedName(c.tableIdentifier)
      val target = Table(tableName, c.deltaPath, tableType = getTableType(tableName))
      val source = Table(tableName)
      val lineage = Lineage(target, Seq(source))
      Some(CommandLineage(target, c.nodeName, lineage))

    // A COPY INTO that has a validation size skips this case and records nothing here.
    case c: CopyIntoCommandEdge
        if c.validationSize.isEmpty => // It is a regular COPY INTO command
      // The source files are identified only by the location string, with no column lineage.
      val target = Table(getQualifiedName(c.targetDeltaRelation))
      val source = Table(
        location = Some(c.source),
        tableType = TableType.PATH)
      val lineage = Lineage(target, Seq(source))
      Some(CommandLineage(target, c.nodeName, lineage))

    // UPDATE commands produce no lineage.
    case _: UpdateCommandEdge =>
      None

    // The target plan must hold exactly one SubqueryAlias directly over a DeltaFullTable. That
    // Table takes the alias string as its name, plus the log's path and table id. Column lineage
    // is traced from the source plan, so its keys are the source's output names.
    case c: MergeIntoCommandEdge =>
      val tables = c.target.collect {
        case SubqueryAlias(ident, DeltaFullTable(index)) =>
          Table(ident.toString, Some(index.path.toString), Some(index.deltaLog.tableId))
      }
      if (tables.size != 1) {
        // The exception reaches recordCommandLineage's NonFatal handler, which records a failure
        // event.
        throw new org.apache.spark.SparkExceptionEdge.SparkUnsupportedOperationException(
          errorClass = "_LEGACY_ERROR_TEMP_DBR_0182",
          messageParameters = Map(
            "cmd" -> s"$c",
            "target" -> s"${c.target}",
            "source" -> s"${c.source}"))
      }
      val target = tables.head
      val lineage = computeTableAndColumnLineage(target, c.source)
      Some(CommandLineage(target, c.nodeName, lineage))

    // The target, the query and the output names must all be present. The trait's default
    // toLineageInfo returns None, which yields no lineage.
    case c: SupportsLineage =>
      c.toLineageInfo(catalog) match {
        case Some((target, Some(query), Some(outputColumnNames))) =>
          val lineage = computeTableAndColumnLineage(target, query, outputColumnNames)
          Some(CommandLineage(target, c.nodeName, lineage))
        case _ => None
      }

    // Any other plan produces no command lineage.
    case _ => None
  }

  /**
   * StringUtils.isEmpty is null-safe, so both null and "" give PATH and any other name gives
   * TABLE.
   */
  private def getTableType(tableName: String): TableType = {
    if (StringUtils.isEmpty(tableName)) {
      TableType.PATH
    } else {
      TableType.TABLE
    }
  }

  /**
   * Get the ordinal lookup for a list of `attrs`.
   *
   * @param attr The attribute to look up ordinal for.
   * @param attrs The underlying seq of attributes to lookup position
   * @return the found ordinal or -1.
   */
  private def getOrdinal(attr: Attribute, attrs: AttributeSeq): Int = {
    // Matches by expression id alone, so a renamed attribute with the same id is still found, and
    // an absent id gives -1.
    attrs.indexOf(attr.exprId)
  }

  /**
   * Find every input expression in 'expressions' that contribute to attributes 'outputAttrs'.
   *
   * @param outputAttrs Attributes to track back to the input.
   * @param expressions A list of named expressions (such as those in a projection list) upon
   *                    which can contain attributes in 'outputAttrs'.
   * @return The named expressions in 'expressions' whose output attribute is in 'outputAttrs'.
   */
  private def collectInputExpressions(
      outputAttrs: AttributeSet, expressions: Seq[NamedExpression]): Seq[Expression] = {
    // Takes the output attribute of each projected expression so that list positions line up with
    // expressions.
    val output = expressions.map(_.toAttribute)
    val outputSet = AttributeSet(output)
    // Intersecting first keeps attributes of the wanted set that this list does not produce, such
    // as those from other sources, from being looked up.
    val attrs = outputAttrs.intersect(outputSet)
    attrs.map {
      attr =>
        // For example, with outputAttrs {b#2} and list [a#1, (x#5 + 1) AS b#2], output is [a#1,
        // b#2] and ordinal 1 returns the alias expression.
        val ordinal = getOrdinal(attr, output)
        // The intersection above guarantees that each attribute has a position in output.
        assert(0 <= ordinal && ordinal < expressions.size)
        expressions(ordinal)
    }.toSeq
  }

  /**
   * Merge the table and column dependencies of child nodes. The column lists of all children
   * must have the same size; columns across different lists are merged based on their index.
   *
   * @param lineages A sequence of table lineage and column lineage tuples from children nodes.
   * @return The merged table and column lineages.
   */
  private def mergeLineages(lineages: Seq[(TableLineage, ColumnLineage)])
    : (TableLineage, ColumnLineage) = {
    // Tables are concatenated here without dedup; duplicates are removed once, at the root.
    val (tables, columns) = lineages.unzip
    // forall on an empty list is true, so a node with no children gives (Nil, Nil) without
    // touching head.
    assert(columns.forall(_.size == columns.head.size))
    val mergedTables = tables.reduceOption(_ ++ _).getOrElse(Nil)
    // Merges sets position by position. For example, children [[{a}, {c}], [{b}, {}]] give [{a,
    // b}, {c}].
    val mergedCols = columns.transpose.map { sets =>
      sets.reduceOption(_ ++ _).getOrElse(Set.empty)
    }
    (mergedTables, mergedCols)
  }

  /** Maps each set of references within `outputSet` to columns of `table`. */
  private def generateColumnLineage(
      columns: Seq[AttributeSet],
      table: Table,
      outputSet: AttributeSet): Seq[Set[Column]] = {
    // References from other relations are dropped by the outputSet filter. Each remaining
    // attribute becomes a Column named after it and tied to this table.
    columns.map { references =>
      references.filter(outputSet.contains).map(attr => Column(attr.name, table)).toSet
    }
  }

  /**
   * Plans of these types are still traversed, but each one adds an error to the lineage to mark
   * that its column mapping is not tracked.
   */
  private def isColumnLineageUnsupported(p: LogicalPlan): Boolean = p match {
    case _: Expand => true
    case _: LateralJoin => true
    case _ => false
  }

  /**
   * Recurse through a resolved query plan to extract column lineage.
   *
   * @param table The output table which will receive the query result.
   * @param plan Original resolved spark plan.
   * @param outputColumnNames Optional output column names, if they're renamed by the root command.
   * @return Lineage generated for the output and all tables.
   */
  private def computeTableAndColumnLineage(
      table: Table,
      plan: LogicalPlan,
      outputColumnNames: Seq[String] = Nil): Map[Table, Lineage] = {
    // Shared by every recursion step, so view lineages found deep in the plan land in the same
    // result map as the root.
    val lineages = mutable.HashMap[Table, Lineage]()
    // Errors found in the main trace and in subquery traces are all attached to the root lineage.
    val errors = mutable.ArrayBuffer[Error]()

    /**
     * Recurse through a query plan and all its children to extract table and column lineage.
     *
     * @param columns Array of set of columns (as in project list) for the given plan.
     * @param p LogicalPlan to build lineage.
     * @return Table level lineage.
     */
    def recurse(columns: Seq[AttributeSet], p: LogicalPlan): (TableLineage, ColumnLineage) =
      // Position i of columns always holds the attributes of p that feed the root's i-th output
      // column. Each case rewrites these sets into the child's attributes, until a relation turns
      // them into Columns.
      p match {
      // Each wanted output attribute is replaced by the attributes its projected expression
      // references.
      case Project(projectList, child) =>
        val inputExprs = columns.map { columnSet =>
          collectInputExpressions(columnSet, projectList)
        }
        // AttributeSet over expressions gathers their references. For example, (x#5 + 1) AS b#2
        // becomes {x#5}.
        val newColumns = inputExprs.map(exprs => AttributeSet(exprs))
        recurse(newColumns, child)

      // Only the aggregate list is traced, so grouping-only expressions add no column
      // dependencies.
      case Aggregate(_, aggregateExpressions, child) =>
        val inputExprs = columns.map { columnSet =>
          collectInputExpressions(columnSet, aggregateExpressions)
        }
        val newColumns = inputExprs.map(exprs => AttributeSet(exprs))
        recurse(newColumns, child)

      // The window's project list holds the child output plus the window expressions, so a
      // passed-through column maps to itself.
      case w: Window =>
        val inputExprs = columns.map { columnSet =>
          collectInputExpressions(columnSet, w.projectList)
        }
        val newColumns = inputExprs.map(exprs => AttributeSet(exprs))
        recurse(newColumns, w.child)

      // For example, with required child output {id#1, arr#2} and generator output {v#3}, a column
      // set {v#3} becomes {id#1, arr#2}, while {id#1} stays {id#1}.
      case g: Generate =>
        // Columns referring to generator output depend on all required child output;
        // other columns keep their own references.
        val childOutput = AttributeSet(g.requiredChildOutput)
        val generatorOutput = AttributeSet(g.generatorOutput)
        val newColumns = columns.map { references =>
          if (references.intersect(generatorOutput).nonEmpty) {
            childOutput
          } else {
            references.intersect(childOutput)
          }
        }
        recurse(newColumns, g.child)

      // Union output columns match child columns by position, so each wanted attribute expands to
      // the attributes at the same position in every child.
      case Union(children, _, _) =>
        val newColumns = {
          // After transpose, element k lists the k-th output attribute of each child. For example,
          // children [a#1] and [b#7] give [[a#1, b#7]].
          val childrenOutput = children.map(_.output).transpose
          columns.map { references =>
            val attrs = references.intersect(p.outputSet)
            AttributeSet(attrs.flatMap { attr =>
              // The intersection with outputSet keeps this ordinal within range.
              val ordinal = getOrdinal(attr, p.output)
              childrenOutput(ordinal)
            })
          }
        }
        // Every child receives the same expanded sets; later steps in each child ignore attributes
        // that belong to the other children.
        val childLineages = children.map(recurse(newColumns, _))
        mergeLineages(childLineages)

      // A view is reported as a source in its own right: column lineage stops at the view's
      // columns, and the view's query is traced into a separate Lineage whose target is the view.
      case v: View =>
        val desc = v.desc
        // Temporary views keep their unquoted name without catalog qualification, while the other
        // kinds are qualified through the session catalog.
        val (viewName, viewType) = if (v.isTempView) {
          (desc.identifier.unquotedString, TableType.TEMP_VIEW)
        } else if (desc.isMaterializedView) {
          (getQualifiedName(desc.identifier), TableType.MATERIALIZED_VIEW)
        } else if (desc.isStreamingTable) {
          (getQualifiedName(desc.identifier), TableType.STREAMING_LIVE_TABLE)
        } else {
          (getQualifiedName(desc.identifier), TableType.PERSISTED_VIEW)
        }
        val view = Table(
          viewName,
          tableType = viewType)

        val columnLineage = generateColumnLineage(columns, view, v.outputSet)
        // The view's own lineage is computed once per view name and type.
        if (!lineages.contains(view)) {
          // The nested call returns its own map, holding the view's lineage plus any views nested
          // inside it.
          val viewLineages = computeTableAndColumnLineage(view, v.child)
          lineages ++= viewLineages
        }
        (Seq(view), columnLineage)

      // A Delta file index is matched before the generic LogicalRelation case, so its path and log
      // table id are recorded.
      case l @ LogicalRelation(HadoopFsRelation(index: TahoeFileIndex, _, _, _, _, _), _, _, _) =>
        val name = l.catalogTable
          .map(t => getQualifiedName(t.identifier)).getOrElse("")
        val table = Table(
          name, Some(index.path.toString), Some(index.deltaLog.tableId), getTableType(name))
        (Seq(table), generateColumnLineage(columns, table, l.outputSet))

      // A relation with a catalog name or location is typed TABLE even when the name is empty.
      // Otherwise the path comes from the basePath option, then path, then "".
      case l: LogicalRelation =>
        val name = l.catalogTable.map(t => getQualifiedName(t.identifier)).getOrElse("")
        val location = l.catalogTable.flatMap(_.storage.locationUri.map(_.toString))
        if (StringUtils.isNotEmpty(name) || location.isDefined) {
          // If it is a regular table.
          val table = Table(name, location)
          (Seq(table), generateColumnLineage(columns, table, l.outputSet))
        } else {
          // If it is a datasource table.
          val path = l.relation match {
            case fileRelation: HadoopFsRelation =>
              fileRelation.options.getOrElse("basePath",
                fileRelation.options.getOrElse("path", ""))
            case _ => ""
          }
          val table = Table(
            location = Some(path),
            tableType = TableType.PATH)
          (Seq(table), generateColumnLineage(columns, table, l.outputSet))
        }

      // An RDD-based plan that carries its analyzed origin plan is traced through that plan
      // instead of being treated as a leaf.
      case r: LogicalRDD if r.getTagValue(LogicalRDD.ORIGIN_ANALYZED_PLAN).nonEmpty =>
        // Follow the analyzed plan the RDD was created from.
        recurse(columns = columns, r.getTagValue(LogicalRDD.ORIGIN_ANALYZED_PLAN).get)

      // Follow the original logical plan of an AlreadyPlanned node.
      case a: AlreadyPlanned => recurse(columns = columns, a.originLogicalPlan)

      // The name may be "" when the relation has no identifier, and the type stays TABLE.
      case d: DataSourceV2Relation =>
        val table = Table(getQualifiedName(d))
        (Seq(table), generateColumnLineage(columns, table, d.outputSet))

      // A scan relation is named after the relation it wraps.
      case s: DataSourceV2ScanRelation =>
        val table = Table(getQualifiedName(s.relation))
        (Seq(table), generateColumnLineage(columns, table, s.outputSet))

      // As with the micro-batch writes, the name is built only from a TableCatalog and an
      // identifier, and otherwise it is "".
      case s: StreamingDataSourceV2Relation =>
        val tableName = (s.catalog, s.identifier) match {
          case (Some(catalog: TableCatalog), Some(ident)) =>
            getQualifiedName(catalog, ident)
          case _ => ""
        }
        val table = Table(tableName)
        (Seq(table), generateColumnLineage(columns, table, s.outputSet))

      // Hive tables use their catalog metadata for both name and location.
      case h: HiveTableRelation =>
        val name = getQualifiedName(h.tableMeta.identifier)
        val location = h.tableMeta.storage.locationUri.map(_.toString)
        val table = Table(name, location, tableType = getTableType(name))
        (Seq(table), generateColumnLineage(columns, table, h.outputSet))

      // Any other leaf, such as a LocalRelation, contributes no tables. It adds an error and keeps
      // one empty set per column, so positions stay aligned.
      case _: LeafNode =>
        errors.append(Error(ErrorType.UNSUPPORTED_OPERATOR, p.nodeName))
        (Nil, columns.map(_ => Set.empty[Column]))

      // Other operators, such as Filter, Sort and Join, do not rename columns, so every child gets
      // the same sets and the results are merged by position.
      case _ =>
        if (isColumnLineageUnsupported(p)) {
          errors.append(Error(ErrorType.UNSUPPORTED_OPERATOR_COLUMN, p.nodeName))
        }
        val childLineages = p.children.map(recurse(columns, _))
        mergeLineages(childLineages)
    }

    // Each output column starts as a set holding only its own attribute.
    val initialColumns = plan.output.map(a => AttributeSet(a))
    val (sourceTables, columns) = recurse(initialColumns, plan)

    // Our current column lineages do not traverse through expressions, dropping lineages in
    // the sub-query expressions. We capture them by traversing all sub-queries contained in the
    // query and merging the lineages to the top level lineage's source tables so that we do not
    // lose table lineage.
    val subquerySourceTables =
      // Subqueries are traced with no column positions, so only their tables and errors are kept.
      plan.subqueriesAll.map(recurse(Nil, _)).flatMap(_._1)

    // In case where the root command includes a list of output columns, use them
    // as the key for the resulting column lineage map.
    val outputColumns = {
      // A non-empty outputColumnNames replaces the plan's output names as keys. For example, a
      // CTAS with output [x#1] and names ["total"] gives the key "total".
      if (outputColumnNames.nonEmpty) {
        outputColumnNames
      } else {
        plan.output.map(_.name)
      }
    }
    // A count mismatch throws here, and the caller records it as a failure.
    assert(columns.size == outputColumns.size)
    // toMap keeps the last entry when two output columns share a name.
    val columnLineage: Map[String, Seq[Column]] = outputColumns.zip(columns).map {
      case (targetColName, sourceCols) => targetColName -> sourceCols.toSeq
    }.toMap

    // Duplicates are removed here, after subquery tables have been appended after the main ones.
    val tableLineage = (sourceTables ++ subquerySourceTables).distinct
    val lineage = Lineage(table, tableLineage, columnLineage, errors)
    // The root must not also appear as a view lineage. If the traced plan contains a view equal to
    // the target Table, this assertion throws.
    assert(!lineages.contains(table), s"Lineage should not contain the root table $table")
    // The root is added last, after the recursion has filled in any view lineages.
    lineages(table) = lineage
    lineages.toMap
  }
}

/**
 * Holds the data model, the protobuf conversion, a per-thread recording switch and the streaming
 * dedup cache.
 */
object DataLineage {

  // Use to skip a class of command lineage from being tracked.
  private val recordLineageEnabled = new ThreadLocal[Boolean] {
    // Each thread starts with recording on until skipLineage turns it off.
    override def initialValue: Boolean = true
  }

  /**
   * Read by recordCommandLineage, so a false value stops command lineage on this thread only.
   */
  private[nortevik] def shouldRecordLineage: Boolean = {
    recordLineageEnabled.get
  }

  // Runs `block` without recording command lineage on the current thread.
  def skipLineage[T](block: => T): T = {
    // Saving and restoring the previous value lets nested skipLineage calls work. The finally
    // block restores it even when block throws.
    val prev = recordLineageEnabled.get
    recordLineageEnabled.set(false)
    try {
      block
    } finally {
      recordLineageEnabled.set(prev)
    }
  }

  /**
   * Set the local property for the SQL gateway query source.
   */
  def setSqlGatewayQuerySource(sparkContext: SparkContext, querySource: String): Unit = {
    // getExtraTags expects this value to be base64-encoded JSON with string entries.
    sparkContext.setLocalProperty(
      SparkContext.DATABRICKS_SQL_GATEWAY_QUERY_SOURCE, querySource)
  }

  /**
   * Set the local property for data lineage Spark Job Tag for user id.
   */
  def setSqlGatewayUserId(sparkContext: SparkContext, userId: String): Unit = {
    // getExtraTags copies this value into TAG_USER_ID as is.
    sparkContext.setLocalProperty(SparkContext.DATABRICKS_SQL_GATEWAY_USER_ID, userId)
  }

  /**
   * Source tables found for a plan; duplicates are allowed until the root removes them.
   */
  type TableLineage = Seq[Table]
  /**
   * Element i holds the source Columns of the i-th output column of the traced plan.
   */
  type ColumnLineage = Seq[Set[Column]]
  /**
   * Target table, query and output column names returned by SupportsLineage; all three must be
   * defined for lineage to be built.
   */
  type LineageInfo = (Table, Option[LogicalPlan], Option[Seq[String]])
  /**
   * A character limit covering the blob plus every tag's name and value.
   */
  private val LINEAGE_LOG_LENGTH_LIMIT = 750000

  /**
   * Null blobs, keys, names or values count as zero, and the total must be strictly below the
   * limit. For example, a 749,990-character blob plus one tag whose 6-character name and
   * 7-character value add 13 gives 750,003, which is rejected.
   */
  def isWithinLengthLimit(
      blob: String,
      tags: Map[TagDefinition, String]): Boolean = {
    val tagsLengths = tags.map { kv =>
      if ((kv._1 == null || kv._1.name == null) || kv._2 == null) 0
      else kv._1.name.length + kv._2.length
    }
    // The tags count towards the limit as well.
    (if (blob == null) 0 else blob.length) + tagsLengths.sum < LINEAGE_LOG_LENGTH_LIMIT
  }

  /**
   * All four fields take part in equality, which makes Table a map key in
   * computeTableAndColumnLineage. The streaming cache compares tables more loosely, in
   * compareTable.
   */
  case class Table(
      name: String = "",
      location: Option[String] = None,
      tableId: Option[String] = None,
      tableType: TableType = TableType.TABLE)

  /**
   * A Column is identified by its attribute name together with its owning Table.
   */
  case class Column(name: String, table: Table)

  /**
   * errorType says which operator check failed, and message holds the node name.
   */
  case class Error(errorType: ErrorType, message: String = "")

  /**
   * columns maps each target column name to its source Columns; a trimmed lineage keeps sources
   * but has an empty map.
   */
  case class Lineage(
      target: Table,
      sources: Seq[Table] = Nil,
      columns: Map[String, Seq[Column]] = Map.empty,
      errors: Seq[Error] = Nil)

  /**
   * An empty lineages list means only the target table is reported.
   */
  case class CommandLineage(table: Table, command: String, lineages: Seq[Lineage] = Nil)

  /**
   * rootOperator is the node name of the plan the read lineage was taken from.
   */
  case class ReadLineage(rootOperator: String, lineages: Seq[Lineage] = Nil)

  /**
   * leftColumn always comes from the join's left side, since getJoinConditions swaps reversed
   * equalities.
   */
  case class JoinKey(leftColumn: String, rightColumn: String)

  /**
   * joinType holds the join type's string form, and joinKeys may be empty when the condition is
   * not a pure equi-join.
   */
  case class JoinRecord(
      leftTable: String,
      rightTable: String,
      joinType: String,
      joinKeys: Seq[JoinKey])

  // Version of the join info tag
  private val TOP_JOINS_INFO_VERSION = 1

  /**
   * Converts CommandLineage to and from protobuf, and to and from base64 text. The extra apply
   * overloads accept a lineage map or a single Lineage.
   */
  object CommandLineage extends Marshaller[CommandLineage, protobuf.CommandLineage] {

    /**
     * Only the map's values are kept; their order follows the map's iteration order.
     */
    def apply(table: Table, command: String, lineages: Map[Table, Lineage]): CommandLineage = {
      CommandLineage(table, command, lineages.values.toSeq)
    }

    def apply(table: Table, command: String, lineage: Lineage): CommandLineage = {
      CommandLineage(table, command, Seq(lineage))
    }

    /**
     * Every string goes through the context with noRedactor, so names and paths are written
     * unchanged.
     */
    def toProto(cl: CommandLineage, ctx: MarshallingContext): protobuf.CommandLineage = {
      protobuf.CommandLineage.newBuilder()
        .setTable(LineageMarshallerHelper.toProto(cl.table, ctx))
        .setCommand(ctx.toProto(cl.command, ctx.noRedactor))
        .addAllLineages(
          cl.lineages.map(LineageMarshallerHelper.toProto(_, ctx)).asJava)
        .build()
    }

    def fromProto(
        proto: protobuf.CommandLineage, ctx: MarshallingContext): CommandLineage = {
      CommandLineage(
        table = LineageMarshallerHelper.fromProto(proto.getTable, ctx),
        command = ctx.fromProto(proto.getCommand),
        lineages = proto.getLineagesList.asScala
          .map(LineageMarshallerHelper.fromProto(_, ctx)))
    }

    /**
     * Each call builds a fresh marshalling context, so concurrent calls share no context state.
     */
    def toProtoBase64(l: CommandLineage): String = {
      val ctx = new MarshallingContextImpl(true, false)
      ProtoUtils.toBase64(toProto(l, ctx))
    }

    def fromProtoBase64(a: String): CommandLineage = {
      val ctx = new MarshallingContextImpl(true, false)
      // Parses with the generated parseFrom on a CodedInputStream after base64 decoding.
      val proto = ProtoUtils.fromBase64(a, protobuf.CommandLineage.parseFrom(_: CodedInputStream))
      fromProto(proto, ctx)
    }
  }

  /**
   * Same conversion pattern as CommandLineage, but with a root operator name in place of a target
   * table.
   */
  object ReadLineage extends Marshaller[ReadLineage, protobuf.ReadLineage] {
    /**
     * Only the map's values are kept, in the map's iteration order.
     */
    def apply(rootOperator: String, lineages: Map[Table, Lineage]): ReadLineage = {
      ReadLineage(rootOperator, lineages.values.toSeq)
    }

    /**
     * The root operator name is written with noRedactor.
     */
    override def toProto(a: ReadLineage, ctx: MarshallingContext): protobuf.ReadLineage = {
      protobuf.ReadLineage.newBuilder()
        .setRootOperator(ctx.toProto(a.rootOperator, ctx.noRedactor))
        .addAllLineages(a.lineages.map(LineageMarshallerHelper.toProto(_, ctx)).asJava)
        .build()
    }

    override def fromProto(b: protobuf.ReadLineage, ctx: MarshallingContext): ReadLineage = {
      ReadLineage(
        rootOperator = ctx.fromProto(b.getRootOperator),
        lineages = b.getLineagesList.asScala
          .map(LineageMarshallerHelper.fromProto(_, ctx)))
    }

    /**
     * Used by recordAndTrimLineage for both the full blob and the trimmed blob.
     */
    def toProtoBase64(l: ReadLineage): String = {
      val ctx = new MarshallingContextImpl(true, false)
      ProtoUtils.toBase64(toProto(l, ctx))
    }

    def fromProtoBase64(a: String): ReadLineage = {
      val ctx = new MarshallingContextImpl(true, false)
      val proto = ProtoUtils.fromBase64(a, protobuf.ReadLineage.parseFrom(_: CodedInputStream))
      fromProto(proto, ctx)
    }
  }

  /**
   * Join fields are written straight onto the builder, without going through the marshalling
   * context.
   */
  object JoinRecord extends Marshaller[JoinRecord, protobuf.JoinRecord] {
    def toProto(jr: JoinRecord, ctx: MarshallingContext): protobuf.JoinRecord = {
      protobuf.JoinRecord.newBuilder()
        .setLeftTable(jr.leftTable)
        .setRightTable(jr.rightTable)
        .setJoinType(jr.joinType)
        .addAllJoinKeys(jr.joinKeys.map(LineageMarshallerHelper.toProto(_, ctx)).asJava)
        .build()
    }

    def fromProto(proto: protobuf.JoinRecord, ctx: MarshallingContext): JoinRecord = {
      JoinRecord(
        leftTable = proto.getLeftTable,
        rightTable = proto.getRightTable,
        joinType = proto.getJoinType,
        joinKeys = proto.getJoinKeysList.asScala
          .map(LineageMarshallerHelper.fromProto(_, ctx)))
    }

    /**
     * Produces the blob that recordJoinInfoSafe sends for each join.
     */
    def toProtoBase64(jr: JoinRecord): String = {
      val ctx = new MarshallingContextImpl(true, false)
      ProtoUtils.toBase64(toProto(jr, ctx))
    }

    def fromProtoBase64(a: String): JoinRecord = {
      val ctx = new MarshallingContextImpl(true, false)
      val proto = ProtoUtils.fromBase64(a, protobuf.JoinRecord.parseFrom(_: CodedInputStream))
      fromProto(proto, ctx)
    }
  }

  /**
   * Holds the overloaded proto conversions for each nested lineage type; Lineage conversion calls
   * the Table, Column and Error overloads.
   */
  object LineageMarshallerHelper {

    /**
     * Name and type are always set, while the optional fields follow below.
     */
    def toProto(t: Table, ctx: MarshallingContext): protobuf.Lineage.Table = {
      val bld = protobuf.Lineage.Table.newBuilder()
        .setName(ctx.toProto(t.name, ctx.noRedactor))
        .setTableType(t.tableType)
      // Optional fields are set only when defined, so fromProto can tell them apart by hasLocation
      // and hasTableId.
      t.location foreach { v => bld.setLocation(ctx.toProto(v, ctx.noRedactor)) }
      t.tableId foreach { v => bld.setTableId(ctx.toProto(v, ctx.noRedactor)) }
      bld.build()
    }

    /**
     * A missing location or table id is read back through the has checks.
     */
    def fromProto(proto: protobuf.Lineage.Table, ctx: MarshallingContext): Table = {
      Table(
        name = ctx.fromProto(proto.getName),
        location = when(proto.hasLocation, ctx.fromProto(proto.getLocation)),
        tableId = when(proto.hasTableId, ctx.fromProto(proto.getTableId)),
        tableType = proto.getTableType)
    }

    /**
     * Each column embeds a full copy of its table, so the same table is repeated once per column
     * in the blob.
     */
    def toProto(c: Column, ctx: MarshallingContext): protobuf.Lineage.Column = {
      protobuf.Lineage.Column.newBuilder()
        .setName(ctx.toProto(c.name, ctx.noRedactor))
        .setTable(toProto(c.table, ctx))
        .build()
    }

    def fromProto(proto: protobuf.Lineage.Column, ctx: MarshallingContext): Column = {
      Column(
        name = ctx.fromProto(proto.getName),
        table = fromProto(proto.getTable, ctx))
    }

    /**
     * Error types map straight onto the proto enum, and the message goes through the context.
     */
    def toProto(e: Error, ctx: MarshallingContext): protobuf.Lineage.Error = {
      protobuf.Lineage.Error.newBuilder()
        .setErrorType(e.errorType)
        .setMessage(ctx.toProto(e.message, ctx.noRedactor))
        .build()
    }

    def fromProto(proto: protobuf.Lineage.Error, ctx: MarshallingContext): Error = {
      Error(
        errorType = proto.getErrorType,
        message = ctx.fromProto(proto.getMessage))
    }

    /**
     * The column map is written as repeated entries of a name plus a column list.
     */
    def toProto(l: Lineage, ctx: MarshallingContext): protobuf.Lineage = {
      val bld = protobuf.Lineage.newBuilder()
        .setTarget(toProto(l.target, ctx))
        .addAllSources(l.sources.map(toProto(_, ctx)).asJava)
        .addAllErrors(l.errors.map(toProto(_, ctx)).asJava)

      // Entry order follows the map's iteration order.
      l.columns.foreach { case (colName, columns) =>
        bld.addColumnsBuilder()
          .setName(ctx.toProto(colName, ctx.noRedactor))
          .addAllColumns(columns.map(toProto(_, ctx)).asJava)
      }

      bld.build()
    }

    /**
     * Repeated column entries become a Map again, where a later entry with the same name replaces
     * an earlier one.
     */
    def fromProto(proto: protobuf.Lineage, ctx: MarshallingContext): Lineage = {
      Lineage(
        target = fromProto(proto.getTarget, ctx),
        sources = proto.getSourcesList.asScala
          .map(fromProto(_, ctx)),
        columns = proto.getColumnsList.asScala.map { c =>
          // Each name is paired with its converted columns, keeping the order of the column list.
          ctx.fromProto(c.getName) -> c.getColumnsList.asScala.map(fromProto(_, ctx))
        }.toMap,
        errors = proto.getErrorsList.asScala
          .map(fromProto(_, ctx)))
    }

    /**
     * Both join columns are set as plain strings.
     */
    def toProto(k: JoinKey, ctx: MarshallingContext): protobuf.JoinKey = {
      protobuf.JoinKey.newBuilder()
        .setLeftColumn(k.leftColumn)
        .setRightColumn(k.rightColumn)
        .build()
    }

    /**
     * The context is not used when reading a join key.
     */
    def fromProto(proto: protobuf.JoinKey, ctx: MarshallingContext): JoinKey = {
      JoinKey(proto.getLeftColumn, proto.getRightColumn)
    }
  }

  /**
   * Remembers the command lineages already reported for each streaming run id, with their
   * registration time in clock milliseconds. Every public method synchronizes on the instance.
   * Entries are removed only by removeLineages or replaced after expiry, so a run id stays in
   * memory until it is removed.
   */
  class DataLineageStreamingQueryCache(clock: Clock, expireDurationMills: Long) {
    private val runIdToCommandLineages =
      new mutable.HashMap[String, mutable.ArrayBuffer[(CommandLineage, Long)]]()

    /** Returns true if the lineage is not a duplicate. */
    def registerCommandLineage(runId: String, lineage: CommandLineage): Boolean = synchronized {
      // The time is taken once and used both for the expiry check and as the new registration
      // time.
      val currTime = clock.getTimeMillis()
      val lineages = runIdToCommandLineages.getOrElseUpdate(
        runId, mutable.ArrayBuffer[(CommandLineage, Long)]())
      // A match needs the same command name, a matching target table, the same number of lineages,
      // and equal lineages in the same positions; lineage order therefore matters.
      val matching = lineages.find { case (existing, _) =>
        existing.command == lineage.command &&
            compareTable(existing.table, lineage.table) &&
            existing.lineages.size == lineage.lineages.size &&
            existing.lineages.zip(lineage.lineages).forall { case (l1, l2) =>
              lineageEquals(l1, l2)
            }
      }
      matching match {
        // For example, with a 24h window, a lineage first registered at 0h returns false at 1h. At
        // 25h the old entry is replaced, stamped 25h and true is returned.
        case Some((_, registerTime)) if currTime - registerTime > expireDurationMills =>
          lineages -= matching.get
          lineages.append((lineage, currTime))
          true

        // A duplicate inside the window leaves the stored timestamp unchanged, so expiry counts
        // from the first registration.
        case Some(_) => false

        // The first sighting for this run id is stored and reported.
        case None =>
          lineages.append((lineage, currTime))
          true
      }
    }

    /**
     * Drops every lineage held for the run id, so the next registration for it counts as new.
     */
    def removeLineages(runId: String): Unit = synchronized {
      runIdToCommandLineages.remove(runId)
    }

    /**
     * Returns a snapshot copy of the run ids, taken under the lock.
     */
    private[sql] def listQueryIds: Seq[String] = synchronized {
      runIdToCommandLineages.keys.toList
    }

    /**
     * Source lists are sorted by name and location and then compared with compareTable. Column
     * maps are sorted by key, and each list by column name, before comparison. The lazy vals mean
     * later checks run only when earlier ones pass.
     */
    private def lineageEquals(l1: Lineage, l2: Lineage): Boolean = {
      val targetEqual = compareTable(l1.target, l2.target)
      // The size check comes first because zip alone would ignore extra sources.
      lazy val sourcesEqual = {
        l1.sources.size == l2.sources.size &&
        l1.sources.sortBy(t => (t.name, t.location))
          .zip(l2.sources.sortBy(t => (t.name, t.location)))
          .forall { case (t1, t2) => compareTable(t1, t2) }
      }

      // zip stops at the shorter sequence, so only paired column entries and paired columns are
      // compared here.
      lazy val columnLineagesEqual = {
        sortColumnLineage(l1).zip(sortColumnLineage(l2)).forall {
          case ((name1, columns1), (name2, columns2)) =>
            name1 == name2 && columns1.zip(columns2).forall { case (c1, c2) =>
              c1.name == c2.name && compareTable(c1.table, c2.table)
            }
        }
      }

      targetEqual && sourcesEqual && columnLineagesEqual
    }

    /**
     * Sorting makes the comparison independent of map iteration order and of column order within a
     * list.
     */
    protected def sortColumnLineage(l: Lineage): Seq[(String, Seq[Column])] = {
      l.columns.toSeq.map { case (name, columns) =>
        name -> columns.sortBy(_.name)
      }.sortBy(_._1)
    }

    /**
     * When both names are empty, only location and type are compared, with a missing location
     * equal to "". Otherwise name, type and table id must all match, and locations are ignored.
     */
    protected def compareTable(table1: Table, table2: Table): Boolean = {
      // If the table name is not present, compare location and table type.
      // Otherwise compare name, table type and table id.
      if (StringUtils.isEmpty(table1.name) && StringUtils.isEmpty(table2.name)) {
        table1.location.getOrElse("") == table2.location.getOrElse("") &&
            table1.tableType == table2.tableType
      } else {
        table1.name == table2.name &&
            table1.tableType == table2.tableType &&
            table1.tableId == table2.tableId
      }
    }
  }

  /**
   * A single process-wide cache used by recordCommandLineage; every caller in the JVM shares its
   * state.
   */
  object DataLineageStreamingQueryCache {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
     */
    private val EXPIRE_DURATION_IN_MILLIS: Int = 24 * 60 * 60 * 1000

    /**
     * Uses the system clock, so expiry follows wall time.
     */
    private val INSTANCE = new DataLineageStreamingQueryCache(
      new SystemClock(), EXPIRE_DURATION_IN_MILLIS)

    /** Returns true if the lineage is not a duplicate. */
    def registerCommandLineage(runId: String, lineage: CommandLineage): Boolean = {
      // Delegates to the shared instance, which holds its lock for the whole check and update.
      INSTANCE.registerCommandLineage(runId, lineage)
    }

    /**
     * Frees the memory held for a finished run, because the cache never evicts run ids by itself.
     */
    def removeLineages(runId: String): Unit = {
      INSTANCE.removeLineages(runId)
    }

    /**
     * Lists the run ids currently held by the shared instance.
     */
    private[sql] def listQueryIds: Seq[String] = INSTANCE.listQueryIds
  }
}

/**
 * Commands opt into lineage by mixing in this trait and overriding toLineageInfo. computeLineage
 * checks this trait only after every built-in command case.
 */
trait SupportsLineage extends Command {
  /**
   * The default of None means a command that mixes this in without overriding it produces no
   * lineage.
   */
  def toLineageInfo(catalog: SessionCatalog): Option[DataLineage.LineageInfo] = None
}
