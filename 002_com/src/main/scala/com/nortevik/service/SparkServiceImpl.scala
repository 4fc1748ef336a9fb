/*
 * Server side of the Spark Service RPCs. Each public method handles one kind of client request and
 * runs its body inside `record`, so the operation is logged under the RPC op type with the
 * request's tags, and its result or exception passes back through to the caller. Plan, schema and
 * RDD requests run on the session they are given. Catalog, session and table-schema requests use
 * `SparkSession.active`, so they act on whichever session is active on the calling thread. Proto
 * payloads are turned into catalog objects by a `ProtoSerializer` made per call, and results are
 * serialized back the same way.
 */
package com.nortevik.service

import java.util.UUID

import scala.collection.JavaConverters._

import com.nortevik.spark.util.{OpTypes, TagDefinition, UsageLogging}

import org.apache.spark.TaskContext
import org.apache.spark.SparkContextEdge._
import org.apache.spark.internal.Logging
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DatasetEdge => Dataset, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.plans.logical.common.InternalRows
import org.apache.spark.sql.catalyst.plans.logical.dbutils.{DbUtilsOperation, LibraryRequest}
import org.apache.spark.sql.catalyst.plans.logical.requests.{CatalogOperation, CatalogOperationV2, FileSystemOperation, SessionOperation}
import org.apache.spark.sql.connector.catalog.TableCatalog
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.util.{CaseInsensitiveStringMap, ProtoSerializer}
import org.apache.spark.util.CallSiteEdge.CallSite

/**
 * The operations of the Spark Service server, run by `SparkServiceRPCHandler` for the requests
 * of client sessions. Each operation is recorded with the tags of its request.
 */
object SparkServiceImpl extends UsageLogging with Logging {

  /** The id of this server JVM, sent to clients and checked on their requests. */
  @volatile var _thisJvmId: String = UUID.randomUUID().toString

  /**
   * Reads the volatile field, so a new id assigned from another thread is seen at once. Until it
   * is reassigned, it holds the random UUID drawn when the object first loads in this JVM.
   */
  def thisJvmId: String = _thisJvmId

  /**
   * Every operation below passes its body here, so all share the op type OP_TYPE_SPARK_SERVICE_RPC
   * and differ only by `opTarget`. `thunk` is by-name, so it runs inside `recordOperation` rather
   * than before it, and its exceptions are seen by the recording.
   */
  private def record[T](opTarget: String, tags: Map[TagDefinition, String])(thunk: => T): T = {
    recordOperation(OpTypes.OP_TYPE_SPARK_SERVICE_RPC, opTarget, tags)(thunk)
  }

  /** The schema of the analyzed `plan`, as JSON. */
  def getPlanInfo(
      session: SparkSession,
      plan: LogicalPlan,
      tags: Map[TagDefinition, String]): String = record("getPlanInfo", tags) {
    // Only the schema of the resulting Dataset is used; its rows are not collected here.
    Dataset.ofRows(session, plan).schema.json
  }

  /** Runs `plan` and returns its result rows. */
  def executePlan(
      session: SparkSession,
      plan: LogicalPlan,
      tags: Map[TagDefinition, String]): InternalRows = record("executePlan", tags) {
    // `executeCollect` on the physical plan yields `InternalRow`s directly, without converting
    // them to external rows. The whole result sits in driver memory before it is serialized.
    val rows = Dataset.ofRows(session, plan).queryExecution.executedPlan.executeCollect()
    ProtoSerializer.newInstance().serializeInternalRows(rows)
  }

  /** Runs `func` on the given partitions of `rdd` and returns the results by partition. */
  def executeRDD(
      session: SparkSession,
      rdd: RDD[_],
      func: (TaskContext, Iterator[_]) => Any,
      partitions: Seq[Int],
      callSite: CallSite,
      tags: Map[TagDefinition, String]): Seq[(Int, Any)] = record("executeRDD", tags) {
    val sc = session.sparkContext
    // The client's call site is set on the context first, so the job started by `runJob` is
    // labelled with it.
    sc.setCallSite(callSite)
    // The casts only line up the wildcard types with `runJob`'s type parameters. `runJob` returns
    // one result per requested partition, in the order of `partitions`.
    val results = sc.runJob(
      rdd.asInstanceOf[RDD[Any]], func.asInstanceOf[(TaskContext, Iterator[Any]) => Any],
      partitions)
    // Pairs each requested index with its result. For example, partitions Seq(3, 7) with results
    // Array(a, b) give Seq((3, a), (7, b)).
    partitions.zip(results)
  }

  /** The schema of the table `ident`, read with `options` and the time travel `tt`. */
  def resolveRelationSchema(
      ident: TableIdentifier,
      tt: Option[PlaceholderTimeTravelInfo],
      options: CaseInsensitiveStringMap,
      tags: Map[TagDefinition, String]): StructType = record("resolveRelation", tags) {
    // The reader starts from the active session with the client's options. The time travel options
    // below are added on top, so they replace any option of the same name.
    val reader = SparkSession.active.read.options(options)
    tt.foreach { t =>
      // Both options are set when both a version and a timestamp are present, and the table read
      // decides how to treat that.
      t.version.foreach(v => reader.option("versionAsOf", v))
      // The timestamp expression is evaluated with no input row, and its string form is passed on.
      t.timestamp.foreach(ts => reader.option("timestampAsOf", ts.eval().toString))
    }
    // `quotedString` backquotes the name parts, so names with dots or spaces resolve as a single
    // identifier.
    reader.table(ident.quotedString).schema
  }

  /** Cancels the jobs of the client session `sessionId`. */
  def sessionOperation(
      req: SessionOperation,
      sessionId: String,
      tags: Map[TagDefinition, String]): SessionOperation.Response = {
    record("sessionOperation", tags) {
      // Only a cancel request has an effect. Any other op kind returns the empty response without
      // doing anything.
      if (req.op.isCancelActiveJobs) {
        // Cancels only the jobs whose job group id equals `sessionId`.
        SparkSession.active.sparkContext.cancelJobGroup(sessionId)
      }
      SessionOperation.Response()
    }
  }

  /** File system operations carry no request: the client reads its file systems itself. */
  def fileSystemOperation(
      req: FileSystemOperation,
      tags: Map[TagDefinition, String]): FileSystemOperation.Response = {
    // The request is not read. The empty response is built inside `record` so the call is still
    // logged.
    record("fileSystemOperation", tags)(FileSystemOperation.Response())
  }

  /** Runs a library request on the server's dbutils. */
  def dbutilsOperation(
      dbutils: SparkServerDBUtilsV1Proxy,
      req: DbUtilsOperation,
      tags: Map[TagDefinition, String]): DbUtilsOperation.Response = record("dbutils", tags) {
    // Only library requests are handled. The variant is chosen by the checks below, in order.
    val libReq = req.getLibraryRequest
    val library = dbutils.library
    // Install takes a path. Install PyPI takes the package, version, repo and extras. List
    // converts the Java list it gets back into a Scala Seq.
    val resp = if (libReq.request.isInstall) {
      LibraryRequest.Response().withInstallResp(LibraryRequest.Install.Response(
        Some(library.install(libReq.getInstall.getPath))))
    } else if (libReq.request.isInstallPypi) {
      val p = libReq.getInstallPypi
      LibraryRequest.Response().withInstallPypiResp(LibraryRequest.InstallPyPI.Response(
        Some(library.installPyPI(p.getPypiPackage, p.getVersion, p.getRepo, p.getExtras))))
    } else if (libReq.request.isList) {
      LibraryRequest.Response().withListResp(
        LibraryRequest.List.Response(library.list().asScala.toSeq))
    } else {
      // Any other library variant fails here, and the exception propagates out through `record` to
      // the RPC handler.
      throw new UnsupportedOperationException
    }
    DbUtilsOperation.Response().withLibraryResponse(resp)
  }

  /** Runs a table listing or loading on the catalog that the request names. */
  def catalogOperationV2(
      req: CatalogOperationV2,
      tags: Map[TagDefinition, String]): CatalogOperationV2.Response = {
    record("catalogOperationV2", tags) {
      val serializer = ProtoSerializer.newInstance()
      // The catalog is looked up by name in the active session's catalog manager. A catalog that
      // does not implement `TableCatalog` fails this cast with a `ClassCastException`.
      val catalog = SparkSession.active.sessionState.catalogManager.catalog(req.getCatalogName)
        .asInstanceOf[TableCatalog]
      if (req.op.isListTables) {
        // The namespace parts are passed as an array, and each returned `Identifier` is serialized
        // separately.
        val idents = catalog.listTables(req.getListTables.namespace.toArray)
        CatalogOperationV2.Response().withListTablesResponse(
          CatalogOperationV2.ListTables.Response(idents.map(serializer.serializeIdentifier)))
      } else if (req.op.isLoadTable) {
        // The identifier is deserialized once, and that same value is used both to load the table
        // and to build its placeholder.
        val ident = serializer.deserializeIdentifier(req.getLoadTable.getIdentifier)
        CatalogOperationV2.Response().withLoadTableResponse(
          CatalogOperationV2.LoadTable.Response(
            Some(serializer.serializeV2TablePlaceholder(ident, catalog.loadTable(ident)))))
      } else {
        // Any V2 op other than list or load tables is rejected.
        throw new UnsupportedOperationException
      }
    }
  }

  /** Runs a request on the external catalog of the session. */
  def catalogOperation(
      req: CatalogOperation,
      tags: Map[TagDefinition, String]): CatalogOperation.Response = {
    record("catalogOperation", tags) {
      val s = ProtoSerializer.newInstance()
      // Uses the shared external catalog directly, bypassing the session catalog. Temporary views
      // and the current database play no part here, so each request must name its database; the
      // client fills it in through `dbOf`.
      val catalog = SparkSession.active.sharedState.externalCatalog
      // Write operations return this message unchanged. Read operations return a copy of it with
      // the one response field set.
      val empty = CatalogOperation.Response()
      val op = req.op
      // The op kinds are tested in this order. The `.get` calls below are reached only after the
      // matching `is…` check has passed.
      if (op.isCreateDatabase) {
        val r = op.createDatabase.get
        catalog.createDatabase(s.deserializeCatalogDatabase(r.getDbDefinition), r.getIgnoreIfExists)
        empty
      } else if (op.isDropDatabase) {
        val r = op.dropDatabase.get
        catalog.dropDatabase(r.getDb, r.getIgnoreIfNotExists, r.getCascade)
        empty
      } else if (op.isAlterDatabase) {
        catalog.alterDatabase(s.deserializeCatalogDatabase(op.alterDatabase.get.getDbDefinition))
        empty
      } else if (op.isGetDatabase) {
        val db = catalog.getDatabase(op.getDatabase.get.getDb)
        empty.withGetDatabaseResponse(
          CatalogOperation.GetDatabase.Response(Some(s.serializeCatalogDatabase(db))))
      } else if (op.isDatabaseExists) {
        empty.withDatabaseExistsResponse(CatalogOperation.DatabaseExists.Response(
          Some(catalog.databaseExists(op.databaseExists.get.getDb))))
      } else if (op.isListDatabases) {
        // With a pattern, only the matching databases are listed; without one, all databases are
        // listed.
        val dbs = op.listDatabases.get.db match {
          case Some(pattern) => catalog.listDatabases(pattern)
          case None => catalog.listDatabases()
        }
        empty.withListDatabasesResponse(CatalogOperation.ListDatabases.Response(dbs))
      } else if (op.isCreateTable) {
        val r = op.createTable.get
        catalog.createTable(s.deserializeCatalogTable(r.getTableDefinition), r.getIgnoreIfExists)
        empty
      } else if (op.isDropTable) {
        val r = op.dropTable.get
        catalog.dropTable(r.getDb, r.getTable, r.getIgnoreIfNotExists, r.getPurge)
        empty
      } else if (op.isRenameTable) {
        val r = op.renameTable.get
        catalog.renameTable(r.getDb, r.getOldName, r.getNewName)
        empty
      } else if (op.isAlterTable) {
        catalog.alterTable(s.deserializeCatalogTable(op.alterTable.get.getTableDefinition))
        empty
      } else if (op.isAlterTableSchema) {
        val r = op.alterTableSchema.get
        catalog.alterTableDataSchema(r.getDb, r.getTable, s.deserializeStructType(r.getNewSchema))
        empty
      } else if (op.isAlterTableStats) {
        val r = op.alterTableStats.get
        // Statistics are optional, so passing None through leaves the table without statistics.
        catalog.alterTableStats(r.getDb, r.getTable, r.stats.map(s.deserializeStatistics))
        empty
      } else if (op.isGetTable) {
        val r = op.getTable.get
        empty.withGetTableResponse(CatalogOperation.GetTable.Response(
          Some(s.serializeCatalogTable(catalog.getTable(r.getDb, r.getTable)))))
      } else if (op.isGetTablesByName) {
        val r = op.getTablesByName.get
        empty.withGetTablesByNameResponse(CatalogOperation.GetTablesByName.Response(
          s.serializeCatalogTables(catalog.getTablesByName(r.getDb, r.tables))))
      } else if (op.isTableExists) {
        val r = op.tableExists.get
        empty.withTableExistsResponse(
          CatalogOperation.TableExists.Response(Some(catalog.tableExists(r.getDb, r.getTable))))
      } else if (op.isListTables) {
        val r = op.listTables.get
        val tables = r.pattern match {
          case Some(pattern) => catalog.listTables(r.getDb, pattern)
          case None => catalog.listTables(r.getDb)
        }
        empty.withListTablesResponse(CatalogOperation.ListTables.Response(tables))
      } else if (op.isListViews) {
        val r = op.listViews.get
        empty.withListViewsResponse(
          CatalogOperation.ListViews.Response(catalog.listViews(r.getDb, r.getPattern)))
      } else if (op.isCreatePartitions) {
        val r = op.createPartitions.get
        catalog.createPartitions(
          r.getDb, r.getTable, r.parts.map(s.deserializePartition), r.getIgnoreIfExists)
        empty
      } else if (op.isDropPartitions) {
        val r = op.dropPartitions.get
        catalog.dropPartitions(r.getDb, r.getTable, r.parts.map(s.deserializePartitionSpec),
          r.getIgnoreIfNotExists, r.getPurge, r.getRetainData)
        empty
      } else if (op.isRenamePartitions) {
        val r = op.renamePartitions.get
        catalog.renamePartitions(r.getDb, r.getTable, r.specs.map(s.deserializePartitionSpec),
          r.newSpecs.map(s.deserializePartitionSpec))
        empty
      } else if (op.isAlterPartitions) {
        val r = op.alterPartitions.get
        catalog.alterPartitions(r.getDb, r.getTable, r.parts.map(s.deserializePartition))
        empty
      } else if (op.isGetPartition) {
        val r = op.getPartition.get
        // A missing partition gives None rather than an error. `SparkClient.getPartition` turns
        // that None into a `NoSuchPartitionException` on the client.
        val part = catalog.getPartitionOption(
          r.getDb, r.getTable, s.deserializePartitionSpec(r.getSpec))
        empty.withGetPartitionResponse(
          CatalogOperation.GetPartition.Response(part.map(s.serializePartition(_))))
      } else if (op.isListPartitionNames) {
        val r = op.listPartitionNames.get
        empty.withListPartitionNamesResponse(CatalogOperation.ListPartitionNames.Response(
          catalog.listPartitionNames(r.getDb, r.getTable, r.spec.map(s.deserializePartitionSpec))))
      } else if (op.isListPartitions) {
        val r = op.listPartitions.get
        val parts = catalog.listPartitions(
          r.getDb, r.getTable, r.spec.map(s.deserializePartitionSpec))
        // Only a positive limit trims the result. For example, Some(2) over five partitions
        // returns the first two, while Some(0) or None returns all five.
        empty.withListPartitionsResponse(CatalogOperation.ListPartitions.Response(
          r.limit.filter(_ > 0).map(parts.take).getOrElse(parts).map(s.serializePartition(_))))
      } else if (op.isListPartitionsByFilter) {
        val r = op.listPartitionsByFilter.get
        val parts = catalog.listPartitionsByFilter(r.getDb, r.getTable,
          r.predicates.map(s.deserializeExpr), r.getDefaultTimeZoneId)
        // The filtered listing answers with the same ListPartitions response as the plain listing,
        // and applies the same limit rule.
        empty.withListPartitionsResponse(CatalogOperation.ListPartitions.Response(
          r.limit.filter(_ > 0).map(parts.take).getOrElse(parts).map(s.serializePartition(_))))
      } else if (op.isCreateFunction) {
        val r = op.createFunction.get
        catalog.createFunction(r.getDb, s.deserializeCatalogFunction(r.getFunc))
        empty
      } else if (op.isDropFunction) {
        val r = op.dropFunction.get
        catalog.dropFunction(r.getDb, r.getFuncName)
        empty
      } else if (op.isAlterFunction) {
        val r = op.alterFunction.get
        catalog.alterFunction(r.getDb, s.deserializeCatalogFunction(r.getFunc))
        empty
      } else if (op.isRenameFunction) {
        val r = op.renameFunction.get
        catalog.renameFunction(r.getDb, r.getOldName, r.getNewName)
        empty
      } else if (op.isGetFunction) {
        val r = op.getFunction.get
        empty.withGetFunctionResponse(CatalogOperation.GetFunction.Response(
          Some(s.serializeCatalogFunction(catalog.getFunction(r.getDb, r.getFuncName)))))
      } else if (op.isFunctionExists) {
        val r = op.functionExists.get
        empty.withFunctionExistsResponse(CatalogOperation.FunctionExists.Response(
          Some(catalog.functionExists(r.getDb, r.getFuncName))))
      } else if (op.isListFunctions) {
        val r = op.listFunctions.get
        empty.withListFunctionsResponse(
          CatalogOperation.ListFunctions.Response(catalog.listFunctions(r.getDb, r.getPattern)))
      } else {
        // Op kinds not matched above fail here.
        throw new UnsupportedOperationException
      }
    }
  }
}
