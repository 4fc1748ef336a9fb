/*
 * Decides which storage access modes (SAMs) to record in SAMRegistry, one for reading and one for
 * writing, when a path is accessed directly, used as a table location or opened as a Delta log.
 * The public entry points all go through register, which picks a route from the access reason and
 * the optional credential id. Unity Catalog routes vend temporary path credentials through the
 * shared managed catalog, first for write access and then, if that is refused, for read access.
 * Other routes check file ACLs for Select and then Modify. A refused write is recorded as a
 * PermissionDeniedSAM rather than failing, while a refused read propagates to the caller.
 */
package com.nortevik.unity

import java.net.URI
import java.util.{Locale, UUID}

import com.nortevik.spark.DatabricksSparkConf
import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.acl.fs.volumes.VolumePath
import com.nortevik.sql.managedcatalog._
import com.nortevik.sql.managedcatalog.acl.UnauthorizedAccessException
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps
import org.apache.hadoop.fs.Path

import org.apache.spark.SparkConfEdge.SparkConfEdgeOps
import org.apache.spark.SparkException
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.analysis.{AnalysisContext, NoParentExternalLocationForPathException}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.internal.SharedStateEdge.SharedStateConfEdgeOps
import org.apache.spark.util.{UtilsEdge => Utils}

object CredentialScopeSQLHelper {

  /**
   * Stores the read and write SAMs under the same path key, then records Unity Catalog metastore
   * usage on the session catalog; callers pass either the same SAM twice or a denied SAM for
   * writes.
   */
  private def registerSAMForUC(
      spark: SparkSession,
      path: Path,
      readSAM: SAM,
      writeSAM: SAM): Unit = {
    SAMRegistry.registerSAM(Read, path, readSAM)
    SAMRegistry.registerSAM(Write, path, writeSAM)
    spark.sessionState.managedCatalogSessionCatalog
      .recordMetastoreUsage(ManagedCatalogSessionCatalog.UnityCatalog)
  }

  /**
   * Given a credential, check if it is authorized on the given path for the given operation.
   * If yes, return the access point and encryption details of the vended credentials, if any,
   * otherwise throw.
   */
  private def checkPathOperations(
      spark: SparkSession,
      uri: URI,
      operation: PathOperation,
      credsId: Option[UUID]): (Option[String], Option[EncryptionDetails]) = {
    // Vend temp creds and extract AP/EncryptionDetails if any
    val credentials =
      // Any exception from vending propagates unchanged, which is how callers learn that the
      // operation is not authorized. Only AWS credentials yield an access point or encryption
      // details; every other credential type maps to (None, None).
      spark.sharedState.managedCatalog
        .generateTemporaryPathCredentials(uri, operation, credsId, Some(true))
    credentials match {
      case c: TempAWSCredentials =>
        (c.accessPoint, c.encryptionDetails)
      case _ =>
        (None, None)
    }
  }

  /**
   * Selects which branch of register runs: plain path access or a table location, split by Unity
   * Catalog versus Hive.
   */
  sealed private trait AccessReason
  private case object PathAccess extends AccessReason
  private case object CreateUnityCatalogTable extends AccessReason
  private case object CreateHiveTable extends AccessReason

  private[unity] def register(
      path: Path,
      accessReason: AccessReason,
      credentialId: Option[UUID]): Unit = {
    // With credential scoping disabled, no route registers anything, whatever the reason or
    // credential.
    if (!UnityCredentialScope.isEnabled) return

    val spark = SparkSession.active
    (accessReason, credentialId) match {
      // A credential id can only be combined with Unity Catalog tables; a Hive table with one
      // throws before anything is registered.
      case (CreateHiveTable, Some(_)) =>
        throw new RuntimeException("Only Unity Catalog tables can be created " +
          "with credentials.")
      case (CreateHiveTable, None) =>
        checkAnyFilePermissionAndRegisterDefaultSAM(spark, path)
      case (CreateUnityCatalogTable, Some(id)) =>
        // The check runs before registration, so an unauthorized location throws and leaves the
        // registry untouched for this path.
        checkPathOperations(spark, path.toUri, CreateTablePathOperation, Some(id))
        registerSAMForUC(spark, path, CredentialSAM(id, true), CredentialSAM(id, true))
      case (CreateUnityCatalogTable, None) =>
        val (accessPoint, encryptionDetails) =
          checkPathOperations(
            spark, path.toUri, CreateTablePathOperation, None)
        registerSAMForUC(
          spark,
          path,
          ExternalLocationSAM(true, accessPoint, encryptionDetails),
          ExternalLocationSAM(true, accessPoint, encryptionDetails))
      case (PathAccess, _) =>
        val isPotentialUCExternalLocationPath =
          if (path.toUri.getScheme == null) {
            false
          }
          else {
            spark.sparkContext.getConf
              .get(DatabricksSparkConf.UnityCatalog.CREDENTIAL_SCOPE_FILE_SCHEMES)
              .contains(path.toUri.getScheme.toLowerCase(Locale.ROOT))
          }
        // In tests, scheme-less paths and schemes from the assertion list also go through the
        // external-location route.
        val isUCSTestPath = Utils.isTesting && (
            path.toUri.getScheme == null ||
              spark.sparkContext.getConf
                .get(DatabricksSparkConf.UnityCatalog.UCS_ASSERTION_FILE_SCHEMES)
                .contains(path.toUri.getScheme.toLowerCase(Locale.ROOT)))
        // Volume paths are handed to VolumePath.registerSAM only when volumes are enabled; with
        // volumes disabled they are treated like any other path.
        if (!spark.sparkContext.getConf
            .get(DatabricksSparkConf.UnityCatalog.UNITY_CATALOG_VOLUMES_ENABLED)
            || !VolumePath.isVolumePath(path)) {
          // Paths matching neither condition get no SAM here.
          if (isPotentialUCExternalLocationPath || isUCSTestPath) {
            registerExternalLocationPath(path, credentialId)
          } else {
            // it was neither a UC external location nor a volume path
          }
        } else {
          VolumePath.registerSAM(path)
        }
    }
  }

  /**
   * A credential id takes precedence, and any access point or encryption details are then ignored.
   */
  private def SAMFromCredentialId(
      credentialId: Option[UUID],
      accessPoint: Option[String],
      encryptionDetails: Option[EncryptionDetails]): SAM = {
    credentialId match {
      case Some(id) => CredentialSAM(id, false)
      case None => ExternalLocationSAM(false, accessPoint, encryptionDetails)
    }
  }

  private def registerExternalLocationPath(
      path: Path,
      credentialId: Option[UUID]): Unit = {
    val spark = SparkSession.active
    // Try getting a token with full access
    try {
      val (accessPoint, encryptionDetails) =
        // Write access is probed first; when granted, the same SAM serves both reads and writes.
        checkPathOperations(spark, path.toUri, WritePathOperation, credentialId)
      val sam = SAMFromCredentialId(credentialId, accessPoint, encryptionDetails)
      registerSAMForUC(spark, path, sam, sam)
    } catch {
      // With no external location above the path, it falls back to the file ACL checks. The assert
      // records that this case is expected only when no credential id was given.
      case _: NoParentExternalLocationForPathException =>
        assert(credentialId.isEmpty)
        checkAnyFilePermissionAndRegisterDefaultSAM(spark, path)

      case e @ (_: UnauthorizedAccessException | _: SecurityException) =>
        // Fall back to a token with read access only
        val (accessPoint, encryptionDetails) =
          // If read access is also refused, this exception propagates. Otherwise writes get a
          // PermissionDeniedSAM that carries the original refusal.
          checkPathOperations(spark, path.toUri, ReadPathOperation, credentialId)
        val sam = SAMFromCredentialId(credentialId, accessPoint, encryptionDetails)
        registerSAMForUC(spark, path, sam, new PermissionDeniedSAM(e))
    }
  }

  /**
   * Try to remove as many glob patterns as possible, until we hit the first path that does not
   * contain any globs. For example:
   * dbfs:/a/b*c/d -> dbfs:/a
   * dbfs:/a/b?c/d -> dbfs:/a
   * dbfs:/a/b[cde]/d -> dbfs:/a
   * dbfs:/a/b{c,d,e}/d -> dbfs:/a
   * dbfs:/a/b\?c/d -> dbfs:/a
   * dbfs:/another/path -> dbfs:/another/path
   */
  private def unglobPath(path: Path): Path = {
    // Walks up through the parents while the full string still contains a special character. For
    // dbfs:/a/b*c/d, both dbfs:/a/b*c/d and dbfs:/a/b*c match, and dbfs:/a stops the loop. If the
    // root is passed and getParent returns null, the input path is returned unchanged.
    var prefixPath = path
    while ((prefixPath != null) && isPotentialGlobPath(prefixPath)) {
      prefixPath = prefixPath.getParent
    }
    if (prefixPath == null) path else prefixPath
  }

  /**
   * Whether a path is a potential glob pattern. A path that contains any of the chars
   * {}[]*?\ is considered a potential glob pattern.
   */
  private def isPotentialGlobPath(pattern: Path): Boolean = {
    // The backslash is included, so escaped characters still count as globs, as in dbfs:/a/b\?c.
    val specialChars: Set[Char] = "{}[]*?\\".toSet
    pattern.toString.exists(elem => specialChars.contains(elem))
  }

  def registerPathAccess(
      path: Path,
      credentialOpt: Option[UUID] = None): Unit = {

    // Three cases. If Unity Catalog already placed ImmutableTableSAMs for both read and write,
    // nothing changes. In SAM-reuse mode the method only checks that a read SAM exists. Otherwise
    // it registers. getSAMOpt yields a pair whose second element is the SAM.
    if (UnityCredentialScope.isEnabled &&
      SAMRegistry.getSAMOpt(Read, path).exists(_._2.isInstanceOf[ImmutableTableSAM]) &&
      SAMRegistry.getSAMOpt(Write, path).exists(_._2.isInstanceOf[ImmutableTableSAM])) {
      // Unity Catalog already added our special UC SAMs, don't override them!
    } else if (AllowReusingSAMForPathAccess.allowSAMReuse) {
      if (UnityCredentialScope.isEnabled && SAMRegistry.getSAMOpt(Read, path).isEmpty) {
        throw new SparkException(
          "SAM reuse is enabled with AllowReusingSAMForPathAccess.allowSAMReuse "
            + "but no SAM exists. ")
      }
    } else {
      // Any failure registering the exact path propagates, and then the glob prefix is not
      // attempted.
      register(path, PathAccess, credentialOpt)
      val isVolumePath = SparkSession.active.sparkContext.getConf
        .get(DatabricksSparkConf.UnityCatalog.UNITY_CATALOG_VOLUMES_ENABLED) && VolumePath.isVolumePath(path)
      // Absolute, non-volume glob paths also register their unglobbed prefix, for example dbfs:/a
      // for dbfs:/a/b*c/d. An unauthorized prefix is marked denied for both read and write instead
      // of aborting.
      if (path.isAbsolute && !isVolumePath && isPotentialGlobPath(path)) {
        val parentPath = unglobPath(path)
        try {
          register(parentPath, PathAccess, credentialOpt)
        } catch {
          case e: UnauthorizedAccessException =>
            SAMRegistry.registerSAM(Read, parentPath, new PermissionDeniedSAM(e))
            SAMRegistry.registerSAM(Write, parentPath, new PermissionDeniedSAM(e))
        }
      }
    }
  }

  /**
   * The overloads chain together. Names become a TableIdentifier, the session catalog decides
   * whether it is a Unity Catalog table, and that flag picks the AccessReason passed to register.
   */
  def registerCreateTableAccess(
      path: Path,
      table: String,
      schema: String,
      catalog: String,
      credentialOpt: Option[UUID]): Unit = {
    registerCreateTableAccess(
      path,
      TableIdentifier(table, Some(schema), Some(catalog)),
      credentialOpt)
  }

  def registerCreateTableAccess(
      path: Path,
      tableIdentifier: TableIdentifier,
      credentialOpt: Option[UUID]): Unit = {
    val spark = SparkSession.active
    val isUc =
      spark.sessionState.managedCatalogSessionCatalog
        .isUnityCatalogTable(tableIdentifier)
    registerCreateTableAccess(path, isUc, credentialOpt)
  }

  def registerCreateTableAccess(
      path: Path,
      isUc: Boolean,
      credentialOpt: Option[UUID]): Unit = {
    register(
      path,
      if (isUc) CreateUnityCatalogTable
      else CreateHiveTable,
      credentialOpt)
  }
  def registerPathForDeltaLog(
      path: Path): Unit = {
    // When an analysis context is active and a read SAM already exists, it is reused. Otherwise
    // the path is registered as plain access with no credential.
    if (AnalysisContext.get != null &&
      SAMRegistry.getSAMOpt(Read, path).nonEmpty) {
      // Analysis context was set and a SAM has been found, so there is
      // no need to register a new one.
      return
    }

    registerPathAccess(path)
  }

  def checkAnyFilePermissionAndRegisterDefaultSAM(
      spark: SparkSession,
      path: Path): Unit = {
    // throws SecurityException if no permission
    val aclClient = spark.sharedState.aclClient
    val sparkConf = spark.sharedState.confEdge
    // A missing Select permission throws SecurityException out of this method, and nothing is
    // registered.
    com.nortevik.sql.acl.CheckPermissions
      .checkFilePermissions(() => aclClient, sparkConf, List(path.toString), Set(
        com.nortevik.sql.acl.Action.Select))
    try {
      com.nortevik.sql.acl.CheckPermissions
        .checkFilePermissions(() => aclClient, sparkConf, List(path.toString), Set(
          com.nortevik.sql.acl.Action.Modify))
      SAMRegistry.registerSAM(Read, path, ClusterDefaultSAM)
      SAMRegistry.registerSAM(Write, path, ClusterDefaultSAM)
    }
    catch {
      // Without Modify permission, reads keep the cluster default while writes are recorded as
      // denied with the caught exception.
      case se: SecurityException =>
        SAMRegistry.registerSAM(Read, path, ClusterDefaultSAM)
        SAMRegistry.registerSAM(Write, path, new PermissionDeniedSAM(se))
    }
  }

}
