package com.nortevik.sql.acl.fs.volumes

import java.util.Locale

import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.UnityCatalog
import com.nortevik.sql.managedcatalog.acl.UnauthorizedAccessException
import com.nortevik.sql.managedcatalog.volumes.WriteVolumeOperation
import com.nortevik.sql.managedcatalog.VolumeId
import com.nortevik.unity.{PermissionDeniedSAM, Read, SAMRegistry, VolumeSAM, Write}
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps
import org.apache.hadoop.fs.Path

/**
 * Represents either:
 * - full path to the file inside volume
 * - partial path that refers to the volume itself
 *
 * Ex:
 * dbfs:/Volumes/ -> [[isRootVolumesPath]] is true
 * dbfs:/Volumes/catalog -> [[isCatalogVolumePath]] is true
 * dbfs:/Volumes/catalog/myschema -> [[isSchemaVolumePath]] is true
 * dbfs:/Volumes/catalog/myschema/volume -> [[isFullVolumePath]] is true
 * dbfs:/Volumes/catalog/myschema/volume/file.txt -> [[isFullVolumePath]] is true
 */
case class VolumePath private(catalog: Option[String],
                              schema: Option[String],
                              volName: Option[String],
                              volPath: Option[String]) {
  // Runs on every construction, including copy, so no VolumePath can break the invariants.
  validatePath()
  def isRootVolumesPath: Boolean = catalog.isEmpty

  def isCatalogVolumePath: Boolean = schema.isEmpty && catalog.isDefined

  def isSchemaVolumePath: Boolean = volName.isEmpty && schema.isDefined

  def isFullVolumePath: Boolean = volName.isDefined

  /**
   * @return VolumePath that refers to root of the volume specified in this path
   */
  def volumeRootPath: VolumePath = {
    copy(volPath = None)
  }

  private def toHadoopPath(scheme: String): Path = {
    List(catalog, schema, volName, volPath).flatten.foldLeft(new Path(s"$scheme:/Volumes")) { (res, component) =>
      VolumePath.mergePathsSafely(res, component)
    }
  }

  def toPublicHadoopPath(): Path = toHadoopPath(VolumePath.PUBLIC_SCHEME)

  def toInternalHadoopPath(): Path = toHadoopPath(VolumePath.INTERNAL_SCHEME)

  /**
   * Generate real filesystem path from volume root path (usually obtained from Unity Catalog APIs)
   */
  def toCloudPath(volumeCloudPath: Path): Path = {
    require(isFullVolumePath)
    volPath.map { v =>
      VolumePath.mergePathsSafely(volumeCloudPath, v)
    }.getOrElse(volumeCloudPath)
  }

  /**
   * Check if arguments passed to constructor represent valid VolumePath
   */
  private def validatePath(): Unit = {
    // Each component requires all enclosing ones, so the Options are always filled as a prefix.
    assert(schema.isEmpty || catalog.isDefined)
    assert(volName.isEmpty || schema.isDefined)
    assert(volPath.isEmpty || volName.isDefined)

    // Sanity check for path component names
    val invalidComponents = List(catalog, schema, volName)
      .flatten.filter(_.contains("/"))
    // A "/" inside a name would shift the components when the path is rendered and parsed back.
    assert(invalidComponents.isEmpty)

    // volPath must be relative
    assert(volPath.forall(!_.startsWith("/")))
  }
}

object VolumePath {
  val PUBLIC_SCHEME = "dbfs"
  val INTERNAL_SCHEME = "uc-volumes"

  /**
   * Accepts paths with user-facing scheme only, i.e., dbfs:/Volumes
   */
  def fromPublicHadoopPath(path: Path): VolumePath = fromHadoopPath(path, PUBLIC_SCHEME)

  /**
   * Accepts paths with internal-only scheme, i.e., uc-volumes:/Volumes
   */
  def fromInternalHadoopPath(path: Path): VolumePath = fromHadoopPath(path, INTERNAL_SCHEME)

  private def fromHadoopPath(path: Path, allowedScheme: String): VolumePath = {
    val uri = path.toUri
    val volPathScheme = uri.getScheme
    // A null scheme is accepted, so scheme-less "/Volumes/..." paths parse under either scheme.
    assert(volPathScheme == null || volPathScheme.toLowerCase(Locale.ROOT) == allowedScheme,
      s"Can't parse non-volume path '$path'. allowed scheme is: $allowedScheme")
    val pathWithoutScheme = Path.getPathWithoutSchemeAndAuthority(path)
    // getParent returns null above the root, which ends the iteration.
    val parentPaths = Iterator.iterate(pathWithoutScheme)(_.getParent)
      .takeWhile(_ != null).toSeq.reverse
    // parentPaths runs root first, e.g. "/", "/Volumes", "/Volumes/c", "/Volumes/c/s", ... so
    // index 1 must be "/Volumes". getName of "/" is "", so parts(2..4) are catalog, schema and
    // volume name.
    if (parentPaths.size >= 2 && parentPaths(1).toString == "/Volumes") {
      val parts = parentPaths.map(_.getName)
      // Components past index 4 form volPath: "/Volumes/c/s/v/a/b" gives 7 parts, takeRight(2)
      // yields "a/b" once the leading "/" is stripped.
      val volPathOpt = if (parts.size > 5) {
        Some(parts.takeRight(parts.size - 5)
          .foldLeft(new Path("/")) { (res, component) => mergePathsSafely(res, component) }
          .toString.stripPrefix("/"))
      } else {
        None
      }
      new VolumePath(parts.lift(2), parts.lift(3), parts.lift(4), volPathOpt)
    } else {
      throw new IllegalArgumentException(s"Invalid volume path. " +
        s"Correct format is $allowedScheme:/Volumes/[catalog]/[schema]/[volume]/[path_inside_volume]")
    }
  }

  private def apply(catalog: Option[String], schema: Option[String],
                    volName: Option[String], volPath: Option[String]): VolumePath = {
    new VolumePath(catalog, schema, volName, volPath)
  }

  /**
   * Builds a VolumePath directly from its components.
   */
  def unsafeCreate(catalog: Option[String] = None, schema: Option[String] = None,
                   volName: Option[String] = None, volPath: Option[String] = None): VolumePath = {
    apply(catalog, schema, volName, volPath)
  }

  /**
   * @return true if both paths refer to the same volume
   */
  def refersSameVolume(volA: VolumePath, volB: VolumePath): Boolean = {
    volA.catalog.equals(volB.catalog) &&
      volA.schema.equals(volB.schema) &&
      volA.volName.equals(volB.volName)
  }

  /**
   * Builds a VolumePath for a cloud path located under the volume's cloud root
   */
  def fromCloudPath(fullCloudPath: Path, volumeRootCloudPath: Path, volumePath: VolumePath): VolumePath = {
    val normalizedFullCloudPath = new Path(fullCloudPath.toString.stripSuffix("/"))
    val normalizedVolumeRootCloudPath = new Path(volumeRootCloudPath.toString.stripSuffix("/"))
    // URI.relativize returns the full URI unchanged when the root is not a prefix, which the
    // assert below rejects; trailing slashes are stripped first so both sides compare alike.
    val volPath = new Path(
      normalizedVolumeRootCloudPath.toUri.relativize(normalizedFullCloudPath.toUri))
    assert(!volPath.isAbsolute)
    // An empty relative path means the cloud path is the volume root itself, so the given path is
    // returned unchanged.
    if (volPath.toString.isEmpty) {
      volumePath
    } else {
      volumePath.copy(volPath = Some(volPath.toString))
    }
  }

  /**
   * @return If given path goes through Volumes extension
   */
  def isVolumePath(path: Path): Boolean = {
    // Without an active session, scheme-less paths are qualified with the public scheme
    val pathWithScheme = try {
      org.apache.spark.sql.SparkSession.active.sharedState.unityCatalogUtils.normalizePath(path)
    } catch {
      // SparkSession.active throws IllegalStateException when no session exists; scheme-less paths
      // are then resolved against "dbfs:/".
      case _ : IllegalStateException if path.toUri.getScheme == null =>
        new Path(PUBLIC_SCHEME + ":/", path).toString
      case _ : IllegalStateException => path
    }

    // Matching "/Volumes" exactly or with a trailing "/" keeps siblings such as "/VolumesX" out.
    pathWithScheme.toString == s"$PUBLIC_SCHEME:/Volumes" ||
      pathWithScheme.toString.startsWith(s"$PUBLIC_SCHEME:/Volumes/")
  }

  /**
   * Registers read and write SAMs for the volume the given path belongs to
   */
  def registerSAM(path: Path): Unit = {
    val volumePath = fromPublicHadoopPath(path)
    // SAMs are keyed by the volume root, so every file in one volume shares the same registration.
    val samPath = volumePath.volumeRootPath.toPublicHadoopPath()

    // Only do SAM registration for full volume paths (not just catalog/schema)
    if (volumePath.isFullVolumePath) {
      val spark = org.apache.spark.sql.SparkSession.active
      val managedCatalog = spark.sharedState.managedCatalog

      // The .get calls hold because a volume name implies schema and catalog, enforced by
      // validatePath.
      val volumeInfo = managedCatalog.getVolume(
        volumePath.catalog.get, volumePath.schema.get, volumePath.volName.get)

      val sam = new VolumeSAM(
        volumeInfo.volumeId,
        new Path(volumeInfo.storageLocation.get),
        volumeInfo.accessPoint,
        volumeInfo.encryptionDetails)

      // Register READ SAM
      SAMRegistry.registerSAM(Read, samPath, sam)

      // Record metastore usage
      spark.sessionState.managedCatalogSessionCatalog
        .recordMetastoreUsage(UnityCatalog)

      // Try to register WRITE SAM, but don't fail if write access is denied
      try {
        // Requesting write credentials probes write access; on denial a PermissionDeniedSAM is
        // registered so the failure surfaces on write, not here.
        spark.sharedState.managedCatalog
          .generateTemporaryVolumeCredentials(new VolumeId(volumeInfo.volumeId), WriteVolumeOperation)
        SAMRegistry.registerSAM(Write, samPath, sam)
      } catch {
        case e@(_: UnauthorizedAccessException | _: SecurityException) =>
          // Register a Write SAM that throws exception when used
          SAMRegistry.registerSAM(Write, samPath, new PermissionDeniedSAM(e))
      }
    }
  }

  def mergePathsSafely(leftPath: Path, rightPath: String): Path = {
    // The leading "/" makes mergePaths put a separator between the two parts.
    Path.mergePaths(leftPath, new Path("/" + rightPath))
  }
}
