package com.nortevik.unity

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import com.nortevik.sql.acl.fs.CredentialScopeFileSystem
import com.nortevik.sql.managedcatalog.PathOperation
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}

/**
 * A Storage Access Manager: what a path was registered with for reads or writes, and how a
 * `FileSystem` for that path is built.
 */
trait SAM {

  /**
   * Create the `FileSystem` that serves `path` for `operation`. `cacheKey` is the path the SAM
   * was registered at.
   */
  def createDelegate(
      path: Path,
      cacheKey: Path,
      conf: Configuration,
      operation: PathOperation): FileSystem

  /**
   * The file system of the store under `path`, built anew for its owner to close. A scheme mapped
   * to the credential scope file system itself is served by the scheme's own implementation, so
   * the delegate never routes back to the file system that asked for it.
   */
  protected def underlyingFileSystem(path: Path, conf: Configuration): FileSystem = {
    val key = s"fs.${path.toUri.getScheme}.impl"
    val scoped = Option(conf.getClass(key, null)).exists(
      classOf[CredentialScopeFileSystem].isAssignableFrom)
    val delegateConf = if (scoped) {
      val c = new Configuration(conf)
      c.unset(key)
      c
    } else {
      conf
    }
    FileSystem.newInstance(path.toUri, delegateConf)
  }
}

/** The cluster's own storage configuration, used where no catalog credential applies. */
case object ClusterDefaultSAM extends SAM {
  override def createDelegate(
      path: Path,
      cacheKey: Path,
      conf: Configuration,
      operation: PathOperation): FileSystem = underlyingFileSystem(path, conf)
}

/** A SAM that Unity Catalog registered for a table; path access must not replace it. */
trait ImmutableTableSAM extends SAM

/**
 * Access to a table's storage, granted by the catalog when the table was resolved. `parentId`
 * is the view or function the table is read through.
 */
case class TableSAM(
    tableId: UUID,
    parentId: Option[DependentId],
    accessPoint: Option[String],
    encryptionDetails: Option[EncryptionDetails]) extends ImmutableTableSAM {
  override def createDelegate(
      path: Path,
      cacheKey: Path,
      conf: Configuration,
      operation: PathOperation): FileSystem = underlyingFileSystem(path, conf)
}

/**
 * Access to a path under an external location, checked with the catalog when it was registered.
 * `isCreateTable` tells it was registered for creating a table at the path.
 */
case class ExternalLocationSAM(
    isCreateTable: Boolean,
    accessPoint: Option[String],
    encryptionDetails: Option[EncryptionDetails]) extends SAM {
  override def createDelegate(
      path: Path,
      cacheKey: Path,
      conf: Configuration,
      operation: PathOperation): FileSystem =
    underlyingFileSystem(path, conf)
}

/**
 * Access to a path through the storage credential `credentialId` (`WITH CREDENTIAL`).
 * `isCreateTable` tells it was registered for creating a table at the path.
 */
case class CredentialSAM(credentialId: UUID, isCreateTable: Boolean) extends SAM {
  override def createDelegate(
      path: Path,
      cacheKey: Path,
      conf: Configuration,
      operation: PathOperation): FileSystem = underlyingFileSystem(path, conf)
}

/**
 * Access to a volume. Volume paths map to the cloud storage under `volumeRootLocation`, so the
 * delegate is the file system of that location.
 */
class VolumeSAM(
    val volumeId: UUID,
    val volumeRootLocation: Path,
    val accessPoint: Option[String],
    val encryptionDetails: Option[EncryptionDetails]) extends SAM {
  override def createDelegate(
      path: Path,
      cacheKey: Path,
      conf: Configuration,
      operation: PathOperation): FileSystem = underlyingFileSystem(volumeRootLocation, conf)
}

/** Access that was denied when the path was registered: using it throws that denial. */
class PermissionDeniedSAM(val exception: Throwable) extends SAM {
  override def createDelegate(
      path: Path,
      cacheKey: Path,
      conf: Configuration,
      operation: PathOperation): FileSystem = throw exception
}

/**
 * The SAMs registered for paths, per operation. A path is served by the SAM registered at it or
 * at its nearest ancestor.
 */
object SAMRegistry {

  private val registry = Map[Operation, ConcurrentHashMap[Path, SAM]](
    Read -> new ConcurrentHashMap[Path, SAM](),
    Write -> new ConcurrentHashMap[Path, SAM]())

  /** Registers `sam` for `operation` on `path` and everything under it, replacing any before. */
  def registerSAM(operation: Operation, path: Path, sam: SAM): Unit =
    registry(operation).put(path, sam)

  /** Registers the cluster default for reads and writes on `path`. */
  def registerDefaultSAM(path: Path): Unit = {
    registerSAM(Read, path, ClusterDefaultSAM)
    registerSAM(Write, path, ClusterDefaultSAM)
  }

  /** The registered path serving `path` for `operation` and its SAM, if any. */
  def getSAMOpt(operation: Operation, path: Path): Option[(Path, SAM)] = {
    val sams = registry(operation)
    var p = path
    while (p != null) {
      val sam = sams.get(p)
      if (sam != null) return Some((p, sam))
      p = p.getParent
    }
    None
  }

  /** As `getSAMOpt`; an unregistered path is served by the cluster default at the path. */
  def getSAM(operation: Operation, path: Path): (Path, SAM) =
    getSAMOpt(operation, path).getOrElse((path, ClusterDefaultSAM))

  /** Whether reads or writes on `path` go through a SAM other than the cluster default. */
  def isNonDefaultSAMRegistered(path: Path): Boolean =
    Seq(Read, Write).exists(op => getSAMOpt(op, path).exists(_._2 != ClusterDefaultSAM))
}
