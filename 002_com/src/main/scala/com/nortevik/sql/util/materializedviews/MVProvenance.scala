/*
 * Records and reads provenance for materialized views stored as Delta tables. The provenance holds
 * a runtime version, input table versions and a query-text fingerprint. It is serialized to JSON
 * and written into a side folder under the table's data path, in a file named by the write time in
 * milliseconds. commitMVProvenance writes that file first, then commits a SetTransaction for
 * ENZYME_APP_ID whose version is that timestamp, so the table log points at the file.
 * getMVProvenance reverses this: it reads that app version from a snapshot and loads the file with
 * that name.
 */
package com.nortevik.sql.util.materializedviews

import scala.util.Failure
import scala.util.Success
import scala.util.Try

import com.nortevik.sql.util.JsonUtils
import org.apache.hadoop.fs.FileAlreadyExistsException
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import com.nortevik.sql.transaction.tahoe.actions.Action
import com.nortevik.sql.transaction.tahoe.actions.SetTransaction
import com.nortevik.sql.transaction.tahoe.DeltaLog
import com.nortevik.sql.transaction.tahoe.DeltaOperations
import com.nortevik.sql.transaction.tahoe.files.TahoeLogFileIndex
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.OptimisticTransaction
import org.apache.spark.sql.execution.datasources.HadoopFsRelation
import org.apache.spark.sql.execution.datasources.LogicalRelation

// scalastyle:off
object MVProvenance extends DeltaLogging {
  val ENZYME_FOLDER = "_enzyme_log"
  val ENZYME_APP_ID = "com.nortevik.pipelines.execution.enzyme.provenance"
  val materializationProvenanceSerializationVersion = 1
  val queryFingerprintSerializationVersion = 1

  def createVersionedMaterializationProvenance(
      runtimeVersion: RuntimeVersion,
      inputVersions: Seq[InputDeltaVersion],
      queryFingerprint: QueryFingerprint): MaterializationProvenance = {
    MaterializationProvenance(
      serializationVersion = Option[Integer](materializationProvenanceSerializationVersion),
      runtimeVersion = Option(runtimeVersion),
      inputVersions = inputVersions,
      queryFingerprint = Option(queryFingerprint)
    )
  }

  /**
   * Keeps only relations whose file index is a TahoeLogFileIndex and maps each log's data path to
   * its latest version from update(), not the version pinned in the plan. If two relations share a
   * path, toMap keeps the last one.
   */
  def getInputVersionsFromPlan(logicalPlan: LogicalPlan): Map[String, Long] = {
    logicalPlan
      .collect {
        case l: LogicalRelation => l.relation
      }
      .collect {
        case p: HadoopFsRelation => p.location
      }
      .collect {
        case t: TahoeLogFileIndex =>
          t.deltaLog.dataPath.toString -> t.deltaLog.update().version
      }
      .toMap
  }

  /**
   * Same walk as getInputVersionsFromPlan, but keyed by the log's tableId instead of its data
   * path.
   */
  def getTableVersionsFromPlan(logicalPlan: LogicalPlan): Map[String, Long] = {
    logicalPlan
      .collect {
        case l: LogicalRelation => l.relation
      }
      .collect {
        case p: HadoopFsRelation => p.location
      }
      .collect {
        case t: TahoeLogFileIndex =>
          t.deltaLog.tableId -> t.deltaLog.update().version
      }
      .toMap
  }

  def createInitialMVProvenance(
      materializationNameWithInputVersions: String,
      deltaLog: DeltaLog): MaterializationProvenance = {
    // The pattern needs exactly two parts, so a separator that is missing or appears twice throws
    // a MatchError. String.split treats the separator as a regular expression.
    val Array(materializationName, strInputVersions) =
      materializationNameWithInputVersions.split(GetQueryIfMaterializedView.MAT_INPUT_VERSION_SEPARATOR)
    val inputVersionMap = JsonUtils.fromJson[Map[String, Long]](strInputVersions)
    createMVProvenance(materializationName, inputVersionMap, deltaLog)
  }

  /*
   * Creates a materialization provenance from the given input versions.
   * */
  def createMVProvenance(
      matName: String,
      inputVersionMap: Map[String, Long],
      deltaLog: DeltaLog,
      catalogTableOpt: Option[CatalogTable] = None)
  : MaterializationProvenance = {
    val runtimeVersion = MVProvenance.getRuntimeVersion()
    // One identifier is built here and shared by every input entry below, as is logId, which is
    // the tableId of the log passed in rather than of each input.
    val tableIdentifier = if (catalogTableOpt.isDefined) {
      val ct = catalogTableOpt.get
      Some(
        CatalogTableIdentifier(
          table = Some(ct.identifier.table),
          database = ct.identifier.database,
          catalog = ct.identifier.catalog
        )
      )
    } else None
    val inputVersions = inputVersionMap.map { case (path, version) =>
      InputDeltaVersion(
        path = Some(path),
        catalogTableId = tableIdentifier,
        logId = Some(deltaLog.tableId),
        version = Some(version)
      )
    }.toSeq
    // The materialization name itself becomes the fingerprint text.
    val fingerPrint = QueryFingerprint(
      serializationVersion = Some[Integer](MVProvenance.queryFingerprintSerializationVersion),
      stringText = Some(matName)
    )

    MVProvenance.createVersionedMaterializationProvenance(
      runtimeVersion = runtimeVersion,
      inputVersions = inputVersions,
      queryFingerprint = fingerPrint
    )
  }

  def createVersionedQueryFingerprint(text: String): QueryFingerprint = {
    QueryFingerprint(Option[Integer](queryFingerprintSerializationVersion), Option(text))
  }

  // Runs fn up to n times, sleeping waitMs between failed attempts.
  @scala.annotation.tailrec
  private def retry[T](n: Int, waitMs: Long = 5)(fn: => T): Try[T] = {
    Try { fn } match {
      case r @ Success(_) => r
      // n counts total attempts: retry(5) with the default wait makes at most five calls with four
      // 5 ms sleeps, and n <= 1 returns the first failure as is.
      case _ if n > 1 =>
        Thread.sleep(waitMs);
        retry(n - 1, waitMs)(fn)
      case f @ Failure(_) => f
    }
  }

  def saveMVProvenance(
      deltaLog: DeltaLog,
      provenance: MaterializationProvenance): Long = {
    createEnzymeLogFolder(deltaLog)
    val provenanceContent = JsonUtils.toJson(provenance)
    val logStore = deltaLog.store
    // Each attempt takes a fresh timestamp, so a retry writes a new file name. Because overwrite
    // is true, two saves on one table in the same millisecond replace each other. The timestamp
    // returned becomes the SetTransaction version.
    retry(5) {
      val currentTimeMillis = System.currentTimeMillis()
      val provenanceFilePath = getProvenanceFilePath(deltaLog, currentTimeMillis.toString)
      logStore.write(provenanceFilePath, Iterator(provenanceContent), overwrite = true,
        deltaLog.newDeltaHadoopConf())
      currentTimeMillis
    } match {
      case Success(version) => version
      // Only the last attempt's exception is logged and rethrown to the caller.
      case Failure(ex) => logError(
        s"Error occurred while saving MVProvenance for ${getDeltaLogInfoForLogging(deltaLog)}. " +
          s"provenance:$provenance", ex)
        throw ex
    }
  }

  private def createEnzymeLogFolder(deltaLog: DeltaLog): Unit = {
    val spark = SparkSession.active
    val enzymeLogFolder = getEnzymeFolderPath(deltaLog)
    val fs = enzymeLogFolder.getFileSystem(spark.sessionState.newHadoopConf())
    // Another writer can create the folder between the exists check and mkdirs, which is why
    // FileAlreadyExistsException is ignored.
    if (!fs.exists(enzymeLogFolder)) {
      try {
        fs.mkdirs(enzymeLogFolder)
      } catch {
        case e: FileAlreadyExistsException =>
        // do nothing
      }
    }
  }

  private def getEnzymeFolderPath(deltaLog: DeltaLog): Path = {
    new Path(deltaLog.dataPath, ENZYME_FOLDER)
  }

  private def getProvenanceFilePath(deltaLog: DeltaLog, fileName: String): Path = {
    new Path(getEnzymeFolderPath(deltaLog), fileName)
  }

  private def getDeltaLogInfoForLogging(deltaLog: DeltaLog): String = {
    s"deltaLogId:${deltaLog.tableId} path:${deltaLog.dataPath}"
  }

  def commitMVProvenance(
       deltaLog: DeltaLog,
       provenance: MaterializationProvenance,
       txn: OptimisticTransaction,
       actions: Seq[Action],
       operation: DeltaOperations.Operation): Unit = {
    // The provenance file is placed under deltaLog while the commit goes through txn, so both must
    // refer to the same log for the link to resolve.
    assert(txn.deltaLog == deltaLog)
    // The file is written before the commit. If the commit then fails, the file stays in the
    // folder but no SetTransaction refers to it, so readers never see it.
    val commitFileVersion = MVProvenance.saveMVProvenance(deltaLog, provenance)
    val setTransaction =
      SetTransaction(ENZYME_APP_ID, commitFileVersion, Option(commitFileVersion))
    // The SetTransaction is placed ahead of the caller's actions and committed atomically with
    // them.
    val actionsWithSetTransaction = setTransaction +: actions
    txn.commit(actionsWithSetTransaction, operation)
  }

  /**
   * When the cluster id key is set, the Spark version setting is read with get, which throws if it
   * is absent. Without the cluster id the version is "0.0.0".
   */
  def getRuntimeVersion(): RuntimeVersion = {
    RuntimeVersion(
      Some(org.apache.spark.SparkEnv.get.conf
        .getOption(com.nortevik.spark.DatabricksSparkConf.Profiler.CLUSTER_ID.key)
        .map(_ => org.apache.spark.SparkEnv.get.conf.get("spark.databricks.clusterUsageTags.sparkVersion"))
        .getOrElse("0.0.0")))
  }

  def getMVProvenanceForTable(
       tableId: TableIdentifier,
       session: SparkSession): Option[MVProvenanceWithDeltaLog] = {
    val catalog = session.sessionState.catalog
    // A path-style identifier is resolved directly from its path before any catalog lookup. A name
    // that is neither a path nor a catalog table yields None.
    if (com.nortevik.sql.transaction.tahoe.DeltaTableIdentifier.isDeltaPath(session, tableId)) {
      val deltaLog = DeltaLog.forTable(session, new Path(tableId.table))
      MVProvenance.getMVProvenance(deltaLog)
    } else if (catalog.tableExists(tableId)) {
      val catalogTable = session.sessionState.catalog.getTableMetadata(tableId)
      val deltaLog =
        DeltaLog.forTable(session, catalogTable)
      MVProvenance.getMVProvenance(deltaLog, catalogTableOpt = Some(catalogTable))
    } else None
  }

  def getMVProvenance(
      deltaLog: DeltaLog,
      versionOpt: Option[Long] = None,
      catalogTableOpt: Option[CatalogTable] = None)
  : Option[MVProvenanceWithDeltaLog] = {
    // Without versionOpt the log is refreshed and its newest version is used. The same version is
    // reported in the result.
    val deltaLogVersion = versionOpt.getOrElse(deltaLog.update().version)
    val snapshot = deltaLog.getSnapshotAt(deltaLogVersion)
    snapshot
      .transactions
      .get(ENZYME_APP_ID)
      .filter(_ > 0)
      .flatMap { appVersion =>
        val mvProvenanceFileName = appVersion.toString
        val mvProvenanceFilePath = getProvenanceFilePath(deltaLog, mvProvenanceFileName)
        Try {
          val logStore = deltaLog.store

          val contentSeq = logStore.read(mvProvenanceFilePath, deltaLog.newDeltaHadoopConf())
          // Only the first line is parsed. An empty file makes head throw, which is caught below.
          val jsonMVProvenance = contentSeq.head
          val provenance = JsonUtils.fromJson[MaterializationProvenance](jsonMVProvenance)
          MVProvenanceWithDeltaLog(provenance, deltaLog, deltaLogVersion, catalogTableOpt)
        } match {
          case Success(value) => Option(value)
          // Read and parse failures, including a file that is gone, are logged and reported as
          // None, which a caller cannot tell apart from a table without provenance.
          case Failure(exception) =>
            logError(s"Error occurred while getting provenance for " +
              s"path:$mvProvenanceFilePath",
              exception
            )
            None
        }
      }
  }
}
