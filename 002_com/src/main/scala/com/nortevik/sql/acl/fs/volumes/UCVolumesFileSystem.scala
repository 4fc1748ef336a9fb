/*
 * Every path-taking call first binds the instance to a volume through initializeVolumePath, then
 * maps its path argument to cloud storage with resolve and hands the call to the read or write
 * delegate. FileStatus results come back through unresolveFileStatus, so callers see volume paths
 * again. initialize only stores the URI and configuration. The volume, its cloud root and both
 * delegates are fixed by the first successful binding and shared by all later calls, which must
 * name the same volume. open, openFileWithOptions, listStatus, globStatus and getFileStatus use
 * the read delegate, and create, append, rename, delete and mkdirs use the write delegate.
 */
package com.nortevik.sql.acl.fs.volumes

import java.net.URI
import java.util.concurrent.CompletableFuture

import com.nortevik.sql.acl.fs.Lazy
import com.nortevik.sql.managedcatalog.{PathOperation, ReadPathOperation, WritePathOperation}
import com.nortevik.unity.{Read, SAM, SAMRegistry, VolumeSAM, Write}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.impl.OpenFileParameters
import org.apache.hadoop.fs.permission.FsPermission
import org.apache.hadoop.fs.{FSDataInputStream, FSDataOutputStream, FileStatus, FileSystem, Path, PathFilter}
import org.apache.hadoop.util.{LambdaUtils, Progressable}

/**
 * Maps volume paths to cloud paths and forwards each call to a read or write delegate. The
 * instance binds to the volume of the first path that it initializes from without error.
 */
class UCVolumesFileSystem extends FileSystem {
  /**
   * Set by initialize and returned by getUri; path mapping never reads it.
   */
  private var uri: URI = _

  private var volumeRootUCPath: Path = _
  private var volumeRootCloudPath: Path = _
  private var parsedVolumeRootPath: VolumePath = _

  /**
   * Lazy wrappers, so the delegate filesystems are not built until a call first needs them.
   */
  private var readDelegate: Lazy[FileSystem] = _
  private var writeDelegate: Lazy[FileSystem] = _

  /**
   * Overridable hook for delegate creation, so a subclass can supply its own delegates.
   */
  protected def createDelegate(
      sam: SAM,
      path: Path,
      cacheKey: Path,
      conf: Configuration,
      operation: PathOperation): FileSystem =
    sam.createDelegate(path, cacheKey, conf, operation)

  /**
   * No volume is bound here; that waits for the first path that a call receives.
   */
  override def initialize(_uri: URI, _conf: Configuration): Unit = {
    uri = _uri
    setConf(_conf)
  }

  // Initializes the volume from a full volume path; other paths are rejected.
  private def initializeVolumePath(inputPath: Path): Unit = synchronized {
    // Under the instance lock, concurrent first calls bind once and later calls return at once.
    if (isInitialized) return
    val qual = VolumePath.fromInternalHadoopPath(inputPath)
    // Dropping volPath keeps only the volume root, so a file path such as a subdirectory inside
    // the volume binds to that volume as a whole.
    parsedVolumeRootPath = qual.copy(volPath = None)
    volumeRootUCPath = parsedVolumeRootPath.toInternalHadoopPath()
    // The root fields above are already set when this throws, but writeDelegate stays null, so the
    // next call tries again.
    if (!parsedVolumeRootPath.isFullVolumePath) {
      throw new IllegalArgumentException(s"The input path $inputPath is not a full volume path.")
    }
    

    val samPath = parsedVolumeRootPath.toPublicHadoopPath()
    // Both lookups use the public form of the volume root, and each is asserted below to resolve
    // to exactly that root.
    val (resolvedReadPath, readSam) = SAMRegistry.getSAM(Read, samPath)
    val (resolvedWritePath, writeSam) = SAMRegistry.getSAM(Write, samPath)
    
    // Only the read SAM is checked for being a VolumeSAM, because its volumeRootLocation supplies
    // the cloud root below.
    if (!(readSam.isInstanceOf[VolumeSAM])) {
      throw new IllegalArgumentException(
        s"Cannot access the UC Volume path from this location. Path was $inputPath"
      )
    }

    assert(
      resolvedReadPath == samPath,
      s"Registered path ${resolvedReadPath}. Filesystem initialization path $samPath"
    )

    assert(
      resolvedWritePath == samPath,
      s"Registered path ${resolvedReadPath}. Filesystem initialization path $samPath"
    )

    volumeRootCloudPath =
      readSam.asInstanceOf[VolumeSAM].volumeRootLocation
    // The delegate is built for the path that triggered binding, while the resolved root path
    // serves as its cache key.
    readDelegate =
      new Lazy(createDelegate(readSam, inputPath, resolvedReadPath, getConf, ReadPathOperation))
    writeDelegate = new Lazy(
      createDelegate(writeSam, inputPath, resolvedWritePath, getConf, WritePathOperation)
    )
  }

  /**
   * A non-null write delegate, the last field that a successful init sets, doubles as the
   * initialized flag; an init that threw is run again by the next call.
   */
  private def isInitialized: Boolean = writeDelegate != null

  def getReadDelegate(path: Path): FileSystem = {
    initializeVolumePath(path)
    readDelegate()
  }

  def getWriteDelegate(path: Path): FileSystem = {
    initializeVolumePath(path)
    writeDelegate()
  }

  // Resolve the user input `path` that is relative to the UC Volume to cloud storage path.
  def resolve(path: Path): Path = {
    initializeVolumePath(path)
    // The path is parsed again, because the path that triggered binding may differ from this one.
    val inputVolumePath = VolumePath.fromInternalHadoopPath(path)
    
    // A path from another volume fails here instead of being mapped under the wrong cloud root.
    assert(
      VolumePath.refersSameVolume(parsedVolumeRootPath, inputVolumePath),
      s"""The filesystem was initialized with a different volume path than the input path.
         |FileSystem path: $volumeRootUCPath
         |Input path: $path""".stripMargin
    )

    inputVolumePath.toCloudPath(volumeRootCloudPath)
  }

  // Unresolve the cloud path to UC volume path.
  def unresolve(path: Path): Path = {
    // Inverse of resolve: the cloud path is read relative to the bound cloud root and rebuilt
    // under the bound volume.
    VolumePath.fromCloudPath(path, volumeRootCloudPath, parsedVolumeRootPath).toInternalHadoopPath()
  }

  def unresolveFileStatus(fs: FileStatus): FileStatus = {
    // Works on a copy, so the delegate's own FileStatus keeps its cloud path.
    val res = new FileStatus(fs)
    res.setPath(unresolve(fs.getPath))
    res
  }

  override def getUri(): URI = uri

  override def open(path: Path, bufferSize: Int): FSDataInputStream = {
    getReadDelegate(path).open(resolve(path), bufferSize)
  }

  override def openFileWithOptions(
      path: Path,
      parameters: OpenFileParameters): CompletableFuture[FSDataInputStream] = {
    // If the caller gave a status, its path is rewritten to the cloud path so that it matches the
    // resolved path passed to the delegate's openFile.
    if (parameters.getStatus ne null) {
      val fs: FileStatus = parameters.getStatus
      val fileStatus = new FileStatus(fs)
      fileStatus.setPath(resolve(fs.getPath))
      val delegate = getReadDelegate(path)
      delegate.openFile(resolve(path)).withFileStatus(fileStatus).build()
    } else {
      // Otherwise the open runs at once, and LambdaUtils.eval completes the future with the stream
      // or with the thrown exception.
      LambdaUtils.eval(
        new CompletableFuture[FSDataInputStream](), () => getReadDelegate(path).open(resolve(path))
      )
    }
  }

  override def create(
      path: Path,
      permission: FsPermission,
      overwrite: Boolean,
      bufferSize: Int,
      replication: Short,
      blockSize: Long,
      progress: Progressable): FSDataOutputStream = {
    getWriteDelegate(path)
      .create(resolve(path), permission, overwrite, bufferSize, replication, blockSize, progress)
  }

  override def append(
      path: Path,
      bufferSize: Int,
      progress: Progressable): FSDataOutputStream = {
    getWriteDelegate(path).append(resolve(path), bufferSize, progress)
  }

  override def rename(src: Path, dst: Path): Boolean = {
    // The delegate comes from src, and resolving dst asserts that it is in the same volume, so a
    // rename across volumes fails.
    getWriteDelegate(src).rename(resolve(src), resolve(dst))
  }

  override def delete(path: Path, recursive: Boolean): Boolean = {
    getWriteDelegate(path).delete(resolve(path), recursive)
  }

  override def listStatus(path: Path): Array[FileStatus] = {
    getReadDelegate(path).listStatus(resolve(path)).map(unresolveFileStatus)
  }

  // The delegate returns null for a missing path without a glob; that null is passed on.
  override def globStatus(pathPattern: Path): Array[FileStatus] = {
    Option(getReadDelegate(pathPattern).globStatus(resolve(pathPattern)))
      .map(_.map(unresolveFileStatus)).orNull
  }

  override def globStatus(pathPattern: Path, filter: PathFilter): Array[FileStatus] = {
    Option(getReadDelegate(pathPattern).globStatus(resolve(pathPattern), filter))
      .map(_.map(unresolveFileStatus)).orNull
  }

  override def setWorkingDirectory(path: Path): Unit = {
    // The working directory is fixed, as getWorkingDirectory below shows.
    throw new UnsupportedOperationException
  }

  override def getWorkingDirectory(): Path = new Path(s"${VolumePath.INTERNAL_SCHEME}:/Volumes")

  override def mkdirs(path: Path, fsPermission: FsPermission): Boolean = {
    getWriteDelegate(path).mkdirs(resolve(path), fsPermission)
  }

  override def getFileStatus(path: Path): FileStatus = {
    unresolveFileStatus(getReadDelegate(path).getFileStatus(resolve(path)))
  }

  override def close(): Unit = {
    // Delegates are only set once a volume path has been used.
    Option(readDelegate).foreach(_.getOption.foreach(_.close()))
    Option(writeDelegate).foreach(_.getOption.foreach(_.close()))
    super.close()
  }
}
