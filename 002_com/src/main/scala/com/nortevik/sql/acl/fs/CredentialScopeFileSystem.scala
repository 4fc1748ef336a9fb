package com.nortevik.sql.acl.fs

import java.net.URI
import java.nio.file.AccessDeniedException
import java.util.concurrent.{CompletableFuture, ConcurrentHashMap}

import com.amazonaws.services.s3.model.AmazonS3Exception
import com.nortevik.sql.managedcatalog.{PathOperation, ReadPathOperation, WritePathOperation}
import com.nortevik.unity.{ClusterDefaultSAM, Operation, Read, SAM, SAMRegistry, Write}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs._
import org.apache.hadoop.fs.impl.OpenFileParameters
import org.apache.hadoop.fs.permission.FsPermission
import org.apache.hadoop.util.{LambdaUtils, Progressable}

object CredentialScopeFileSystem {
  val MKDIRS_TMP_FILE = ".databricks_tmp_ucs_mkdirs"
}

/**
 * FileSystem implementation that routes operations to delegates created with read-scoped or
 * write-scoped credentials: those registered for the path operated on, else those of the root path
 * of this filesystem.
 *
 * Separate lazily created delegates are kept for plain and globbed paths, with operations
 * being routed to the correct delegate at runtime.
 */
class CredentialScopeFileSystem extends FileSystem {

  /**
   * Set only by initialize; until it runs these are null and every operation below fails.
   */
  private var uri: URI = _
  private var readDelegate: Lazy[FileSystem] = _
  private var writeDelegate: Lazy[FileSystem] = _
  private var globReadDelegate: Lazy[FileSystem] = _
  private var globWriteDelegate: Lazy[FileSystem] = _
  private var rootPathIsGlob: Boolean = _
  // Delegates for the paths registered below the root, by operation, registered path and SAM.
  private val pathDelegates = new ConcurrentHashMap[(Operation, Path, SAM), FileSystem]()

  /**
   * Create a `FileSystem` instance through the given SAM for the given operation.
   */
  protected[sql] def createDelegate(sam: SAM,
                                    path: Path,
                                    cacheKey: Path,
                                    conf: Configuration,
                                    operation: PathOperation): FileSystem =
    sam.createDelegate(path, cacheKey, conf, operation)

  protected[sql] def getGlobReadDelegate(): FileSystem = globReadDelegate()

  protected[sql] def getGlobWriteDelegate(): FileSystem = globWriteDelegate()

  def getReadDelegate(path: Path): FileSystem = getPathDelegate(Read, path).getOrElse {
    // A concrete absolute path under a globbed root goes to the delegate built for the root's
    // non-glob prefix. Relative paths and paths that still contain globs use the root delegate.
    if (rootPathIsGlob && path.isAbsolute && !isGlobPath(path)) {
      globReadDelegate()
    } else {
      readDelegate()
    }
  }
  def getWriteDelegate(path: Path): FileSystem = getPathDelegate(Write, path).getOrElse {
    if (rootPathIsGlob && path.isAbsolute && !isGlobPath(path)) {
      globWriteDelegate()
    } else {
      writeDelegate()
    }
  }

  /**
   * The delegate of the SAM registered for an absolute path (its non-glob prefix), at it or at an
   * ancestor other than the root; built once for each registration. None: the root's delegates.
   */
  private def getPathDelegate(operation: Operation, path: Path): Option[FileSystem] = {
    val lookupPath = if (path.isAbsolute) Some(unglobPath(path.makeQualified(uri, null))) else None
    lookupPath.flatMap(SAMRegistry.getSAMOpt(operation, _)).filter(_._1 != new Path(uri)).map {
      case (resolvedPath, sam) =>
        val pathOperation = if (operation == Read) ReadPathOperation else WritePathOperation
        pathDelegates.computeIfAbsent((operation, resolvedPath, sam),
          _ => createDelegate(sam, resolvedPath, resolvedPath, getConf, pathOperation))
    }
  }

  // Delegates for the root path, regardless of the path being accessed.
  protected[sql] def getReadDelegate(): FileSystem = readDelegate()

  protected[sql] def getWriteDelegate(): FileSystem = writeDelegate()

  private def unglobPath(path: Path): Path = {
    var prefixPath = path
    while (prefixPath != null) {
      if (!isGlobPath(prefixPath)) {
        return prefixPath
      }
      prefixPath = prefixPath.getParent()
    }
    path
  }

  /**
   * Return true if a path has any wildcard characters and thus should be treated as a glob path.
   */
  private def isGlobPath(pattern: Path): Boolean = {
    // The whole string is scanned, scheme and authority included, and a backslash counts as a glob
    // character.
    val Glob_Chars: Set[Char] = "{}[]*?\\".toSet
    pattern.toString.exists(Glob_Chars.contains)
  }

  private def setDelegates(conf: Configuration): Unit = {
    // The given URI is the root of the FileSystem, not necessarily the first actual path to be
    // resolved in this filesystem.
    val initialPath = new Path(uri)
    rootPathIsGlob = isGlobPath(initialPath)

    // SAM lookup runs eagerly during initialize; only the delegate creation below waits until
    // first use.
    val (resolvedReadPath, readSam) = SAMRegistry.getSAM(Read, initialPath)
    val (resolvedWritePath, writeSam) = SAMRegistry.getSAM(Write, initialPath)

    readDelegate = Lazy(createDelegate(readSam, initialPath, resolvedReadPath, conf, ReadPathOperation))
    globReadDelegate = Lazy(createDelegate(readSam, unglobPath(initialPath), unglobPath(resolvedReadPath), conf, ReadPathOperation))
    // With the cluster default SAM for both operations, the write delegates share the read ones.
    if (isClusterConfSAM(readSam) && isClusterConfSAM(writeSam)) {
      // These are the same Lazy instances, so one underlying filesystem serves both reads and
      // writes.
      writeDelegate = readDelegate
      globWriteDelegate = globReadDelegate
    } else {
      writeDelegate = Lazy(createDelegate(writeSam, initialPath, resolvedWritePath, conf, WritePathOperation))
      globWriteDelegate = Lazy(createDelegate(writeSam, unglobPath(initialPath), unglobPath(resolvedWritePath), conf, WritePathOperation))
    }
  }

  override def initialize(_uri: URI, _conf: Configuration): Unit = {
    uri = _uri
    setDelegates(_conf)
  }

  // Do the delegates represent the privileged SAM, or an underlying one?
  private def isClusterConfSAM(sam: SAM): Boolean = ClusterDefaultSAM == sam

  override def getUri: URI = uri

  override def getScheme: String = uri.getScheme

  override def open(f: Path, bufferSize: Int): FSDataInputStream =
    getReadDelegate(f).open(f, bufferSize)

  /**
   * Open an FSDataInputStream at the indicated Path using
   * the `openFileWithOptions` call.
   * @param path the file path to open
   * @param parameters open file parameters from the builder.
   * @return a future which will evaluate to the opened file.
   */
  override def openFileWithOptions(
    path: Path,
    parameters: OpenFileParameters): CompletableFuture[FSDataInputStream] = {
    // A supplied status is handed to the builder so the delegate can reuse it rather than look it
    // up again.
    if (parameters.getStatus != null) {
      getReadDelegate(path).openFile(path).withFileStatus(parameters.getStatus).build()
    }
    else {
      // no status: use a lambda expression to invoke the open() call.
      LambdaUtils.eval(
        new CompletableFuture[FSDataInputStream](), () => getReadDelegate(path).open(path))
    }
  }

  override def create(f: Path,
                      permission: FsPermission,
                      overwrite: Boolean,
                      bufferSize: Int,
                      replication: Short,
                      blockSize: Long,
                      progress: Progressable): FSDataOutputStream =
    getWriteDelegate(f).create(f, permission, overwrite, bufferSize, replication, blockSize,
      progress)

  override def append(f: Path, bufferSize: Int, progress: Progressable): FSDataOutputStream =
      getWriteDelegate(f).append(f, bufferSize, progress)

  /**
   * Routing uses src only, so dst must be reachable through the same delegate.
   */
  override def rename(src: Path, dst: Path): Boolean =
    getWriteDelegate(src).rename(src, dst)

  override def delete(f: Path, recursive: Boolean): Boolean =
    getWriteDelegate(f).delete(f, recursive)

  override def listStatus(f: Path): Array[FileStatus] =
    getReadDelegate(f).listStatus(f)

  /**
   * Uses the delegate registered for the pattern's non-glob prefix, else the glob read delegate,
   * whether or not the root or the pattern contains glob characters.
   */
  override def globStatus(pathPattern: Path): Array[FileStatus] =
    getPathDelegate(Read, pathPattern).getOrElse(globReadDelegate()).globStatus(pathPattern)

  override def globStatus(pathPattern: Path, filter: PathFilter): Array[FileStatus] =
    getPathDelegate(Read, pathPattern).getOrElse(globReadDelegate()).globStatus(pathPattern, filter)

  // Sets the directory on the read and write delegates and on every other delegate already created.
  override def setWorkingDirectory(new_dir: Path): Unit = {
    // This forces the read delegate to be created, since getWorkingDirectory reads only from it.
    readDelegate().setWorkingDirectory(new_dir)
    // Relative writes resolve through the write delegate, so one not created yet takes the
    // directory when it is created.
    writeDelegate.getOption() match {
      case Some(d) => d.setWorkingDirectory(new_dir)
      case None =>
        val pending = writeDelegate
        writeDelegate = Lazy {
          val d = pending()
          d.setWorkingDirectory(new_dir)
          d
        }
    }
    globReadDelegate.getOption().foreach(d => d.setWorkingDirectory(new_dir))
    globWriteDelegate.getOption().foreach(d => d.setWorkingDirectory(new_dir))
  }

  override def getWorkingDirectory: Path = readDelegate().getWorkingDirectory

  override def mkdirs(f: Path, permission: FsPermission): Boolean = {
    // An S3 access denied error is not taken as final: if a file can be created under the
    // directory, the directory is treated as created.
    try {
      getWriteDelegate(f).mkdirs(f, permission)
    } catch {
      // Only an access-denied error caused by S3 triggers the probe. Other errors, and any failure
      // of the probe create, propagate.
      case e: AccessDeniedException
          if e.getCause.isInstanceOf[AmazonS3Exception] =>
        // Overwrite is on, so a probe file left behind earlier does not block creation.
        getWriteDelegate(f)
          .create(new Path(f, CredentialScopeFileSystem.MKDIRS_TMP_FILE), true)
          .close()
        // Creation worked, so clean up the temporary file now.
        delete(new Path(f, CredentialScopeFileSystem.MKDIRS_TMP_FILE), false)
        // The delete result is ignored; success of the create alone decides the result.
        true
    }
  }

  override def getFileStatus(f: Path): FileStatus =
    getReadDelegate(f).getFileStatus(f)

  override def close(): Unit = {
    // Only delegates already created are closed, so closing never triggers credential-scoped
    // creation.
    readDelegate.getOption().foreach(d => d.close())
    writeDelegate.getOption().foreach(d => d.close())
    globReadDelegate.getOption().foreach(d => d.close())
    globWriteDelegate.getOption().foreach(d => d.close())
    pathDelegates.values().forEach(d => d.close())

    super.close()
  }
}
