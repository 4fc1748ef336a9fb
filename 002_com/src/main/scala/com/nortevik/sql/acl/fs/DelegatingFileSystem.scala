package com.nortevik.sql.acl.fs

import java.net.URI

import com.nortevik.spark.DatabricksSparkConf
import com.nortevik.sql.DatabricksStaticSQLConf
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs._
import org.apache.hadoop.fs.permission.FsPermission
import org.apache.hadoop.util.Progressable

import org.apache.spark.SparkConfEdge.SparkConfEdgeOps
import org.apache.spark.{SparkConf, SparkEnv}
import org.apache.spark.deploy.{SparkHadoopUtilEdge => SparkHadoopUtil}

/**
 * A [[DelegatingFileSystem]] wraps an [[FileSystem]] with an injected id.
 * It exposes the wrapped [[FileSystem]] both as 'read delegate' and 'write
 * delegate' variants, to allow different credentials for either action.
 */
trait DelegatingFileSystem extends FileSystem with DelegatingFileSystemHelper {
  /**
   * Read at construction, so a `SparkEnv` must already exist when this file system is
   * instantiated.
   */
  protected val sparkConf = SparkEnv.get.conf

  protected var uri: URI
  protected var resource: DelegatingFileSystemResource
  /**
   * Must be null until `initialize`, which uses null here to detect a second initialization.
   */
  protected var readDelegate: Lazy[FileSystem]
  protected var writeDelegate: Lazy[FileSystem]
  protected var hadoopConf: Configuration

  /**
   * Every path handed to an operation must resolve to the resource recorded at `initialize`.
   * Otherwise an `AssertionError` is thrown before any delegate is touched.
   */
  private def assertId(_resource: DelegatingFileSystemResource) = {
    assert(
      _resource == resource,
      s"Path injected ${_resource} should be the same as the one recorded in file system $resource")
  }

  private[fs] def getReadDelegate = readDelegate()

  private[fs] def getWriteDelegate = writeDelegate()

  /**
   * The by-name argument is wrapped unevaluated, so the delegate is built on first use.
   */
  private[fs] def setReadDelegate(f: => FileSystem) = {
    readDelegate = new Lazy[FileSystem](f)
  }

  private[fs] def setWriteDelegate(f: => FileSystem) = {
    writeDelegate = new Lazy[FileSystem](f)
  }

  private[fs] def getResource = resource

  // Extracts the original path from the give qualified path and generate an id from it.
  protected def resolveResourcePath(path: Path): (Path, DelegatingFileSystemResource) = {
    // Subclasses must override this method if they expect this method to be called.
    throw new UnsupportedOperationException
  }

  /**
   * `initialize` always calls this, so any subclass that is initialized must override it.
   */
  protected def resolveUri(uri: URI): (URI, DelegatingFileSystemResource) = {
    // Subclasses must override this method if they expect this method to be called.
    throw new UnsupportedOperationException
  }

  /**
   * Unity Catalog specific hadoop configurations to set.
   *
   * @param conf Spark conf.
   * @param hadoopConf Hadoop conf to set.
   */
  protected def setUnityCatalogConf(conf: SparkConf, hadoopConf: Configuration): Unit = {
    // Clear credential scope configurations for this scheme from the hadoop conf.
    SparkHadoopUtil.undoUnityCredentialsScopeConfigurations(hadoopConf, Option(uri.getScheme))
    hadoopConf.set("fs.azure.account.auth.type", "SAS")
    hadoopConf.set("fs.azure.account.hns.enabled", "true")
    hadoopConf.set("fs.s3a.credentialsType", "Custom")
    // Requires `resource` to be a `DelegatingFileSystemResourcePath`; any other resource fails
    // this cast with `ClassCastException`.
    hadoopConf.set(DFS_RESOURCE_ID, resource.asInstanceOf[DelegatingFileSystemResourcePath].toString)
    hadoopConf.set(
      DFS_RESOURCE_TYPE,
      resource.asInstanceOf[DelegatingFileSystemResourcePath].idType)
    hadoopConf.set("databricks.s3.amazonS3Client.cache.enabled", "false")
    hadoopConf.set(
      DFS_IS_PERMISSION_ENFORCING_CLIENT,
      conf.get(DatabricksStaticSQLConf.UNITY_CATALOG_ENFORCE_PERMISSIONS).toString
    )
    hadoopConf.set("fs.azure.readaheadqueue.depth", "0")
    hadoopConf.set(
      "fs.s3a.threadPoolExecutor.factory.class",
      conf.get(DatabricksSparkConf.PythonSecurity.S3A_CREDENTIAL_PASSTHROUGH_THREAD_POOL_EXECUTOR_FACTORY_CLASS_NAME)
    )
  }

  /**
   * Initializes this {@link DelegatingFileSystem}.
   *
   * @param _uri the URI for this FileSystem
   * @param _conf optional configuration to access to this FileSystem
   * @throws IOException
   */
  @throws[java.io.IOException]
  override def initialize(_uri: URI, _conf: Configuration): Unit = {
    // `readDelegate` doubles as the "already initialized" flag.
    if (readDelegate != null) {
      throw new IllegalStateException("File system should not be initialized multiple times")
    }

    // `uri` and `resource` must be set before `setUnityCatalogConf`, which reads both.
    hadoopConf = _conf
    uri = _uri
    val (originalUri, _resource) = resolveUri(_uri)
    resource = _resource

    // Copy, so the settings below never leak into the caller's `_conf`.
    val readConf = new Configuration(_conf)
    // A URI without a scheme yields null here; in that case no cache keys are written.
    Option(originalUri.getScheme).foreach { scheme =>
      // With Hadoop's per-scheme cache disabled, `FileSystem.get` builds a fresh instance from
      // this conf. It does not return a cached one created with other settings, and the read and
      // write delegates stay distinct.
      readConf.set(s"fs.$scheme.impl.disable.cache", "true")
      readConf.set(s"fs.$scheme.impl.disable.cache.original", "true")
      readConf.set(s"fs.$scheme.impl.disable.cache.old", "true")
      readConf.set("databricks.s3.amazonS3Client.cache.enabled", "false")
    }
    setUnityCatalogConf(sparkConf, readConf)
    readConf.set(DFS_OPERATION, DFS_OPERATION_READ)
    readDelegate = new Lazy[FileSystem](FileSystem.get(originalUri, readConf))

    // Copied after all shared settings are applied, so both delegates see identical config except
    // `DFS_OPERATION`.
    val writeConf = new Configuration(readConf)
    writeConf.set(DFS_OPERATION, DFS_OPERATION_WRITE)
    writeDelegate = new Lazy[FileSystem](FileSystem.get(originalUri, writeConf))
  }

  /** Returns a URI whose scheme and authority identify this FileSystem. */
  override def getUri: URI = uri

  /** Returns the scheme of this FileSystem's URI. */
  override def getScheme: String = uri.getScheme

  /**
   * Opens an FSDataInputStream at the indicated Path.
   *
   * @param f the file name to open
   * @param bufferSize the size of the buffer to be used.
   */
  @throws[java.io.IOException]
  override def open(f: Path, bufferSize: Int): FSDataInputStream = {
    // Maps the wrapper path to the underlying path and checks it belongs to this file system's
    // resource.
    val (_f, _id) = resolveResourcePath(f)
    assertId(_id)
    // Read operations use the delegate whose conf carries `DFS_OPERATION = read`.
    readDelegate().open(_f, bufferSize)
  }

  /**
   * Opens an FSDataOutputStream at the indicated Path.
   *
   * @param f the file to create
   * @param permission the permission to set.
   * @param overwrite if a file with this name already exists, then if true,
   *   the file will be overwritten, and if false an error will be thrown.
   * @param bufferSize the size of the buffer to be used.
   * @param replication required block replication for the file.
   * @param blockSize the block size.
   * @param progress the progress reporter.
   * @throws IOException
   */
  @throws[java.io.IOException]
  override def create(
      f: Path,
      permission: FsPermission,
      overwrite: Boolean,
      bufferSize: Int,
      replication: Short,
      blockSize: Long,
      progress: Progressable): FSDataOutputStream = {
    val (_f, _id) = resolveResourcePath(f)
    assertId(_id)
    // Write operations use the delegate whose conf carries `DFS_OPERATION = write`.
    writeDelegate().create(
      _f,
      permission,
      overwrite,
      bufferSize,
      replication,
      blockSize,
      progress)
  }

  /**
   * Appends to an existing file (optional operation).
   *
   * @param f the existing file to be appended.
   * @param bufferSize the size of the buffer to be used.
   * @param progress for reporting progress if it is not null.
   * @throws IOException
   */
  @throws[java.io.IOException]
  override def append(
      f: Path,
      bufferSize: Int,
      progress: Progressable): FSDataOutputStream = {
    val (_f, _id) = resolveResourcePath(f)
    assertId(_id)
    writeDelegate().append(_f, bufferSize, progress)
  }

  /**
   * Renames Path src to Path dst.  Can take place on local fs
   * or remote DFS.
   *
   * @param src path to be renamed
   * @param dst new path after rename
   * @throws IOException on failure
   */
  @throws[java.io.IOException]
  override def rename(src: Path, dst: Path): Boolean = {
    // Both ends must resolve to the same resource, so renames across resources fail the assertion.
    val (_src, srcId) = resolveResourcePath(src)
    assertId(srcId)
    val (_dst, dstId) = resolveResourcePath(dst)
    assertId(dstId)
    writeDelegate().rename(_src, _dst)
  }

  /**
   * Delete a file
   *
   * @param f the path to delete.
   * @param recursive if path is a directory and set to
   * true, the directory is deleted else throws an exception. In
   * case of a file the recursive can be set to either true or false.
   * @throws IOException
   */
  @throws[java.io.IOException]
  override def delete(f: Path, recursive: Boolean): Boolean = {
    val (_f, _id) = resolveResourcePath(f)
    assertId(_id)
    writeDelegate().delete(_f, recursive)
  }

  /**
   * Set the current working directory for the given file system. All relative
   * paths will be resolved relative to it.
   *
   * @param newDir the new working directory
   */
  override def setWorkingDirectory(newDir: Path): Unit = {
    // Applied to both delegates so relative paths resolve the same way for reads and writes. This
    // forces both delegates to be created.
    val (_dir, _id) = resolveResourcePath(newDir)
    assertId(_id)
    readDelegate().setWorkingDirectory(_dir)
    writeDelegate().setWorkingDirectory(_dir)
  }

  /**
   * Make the given file and all non-existent parents into directories. Has
   * the semantics of Unix 'mkdir -p'. Existence of the directory hierarchy is
   * not an error.
   *
   * @param f path to create
   * @param permission to apply to f
   */
  @throws[java.io.IOException]
  override def mkdirs(f: Path, permission: FsPermission): Boolean = {
    val (_f, _id) = resolveResourcePath(f)
    assertId(_id)
    writeDelegate().mkdirs(_f, permission)
  }

  /** Return the current working directory for the given file system.
   *
   * @return the directory pathname
   */
  override def getWorkingDirectory: Path = {
    // Qualified by the read delegate, so the result carries the underlying file system's scheme
    // and authority rather than this wrapper's URI.
    readDelegate().makeQualified(readDelegate().getWorkingDirectory)
  }

  /**
   * List the statuses of the files/directories in the given path if the path is
   * a directory.
   *
   * @param f given path
   * @return the statuses of the files/directories in the given path
   * @throws IOException
   */
  @throws[java.io.IOException]
  override def listStatus(f: Path): Array[FileStatus] = {
    val (_f, _id) = resolveResourcePath(f)
    assertId(_id)
    readDelegate().listStatus(_f)
  }

  /** Closes both delegates, if created, and then this file system. */
  @throws[java.io.IOException]
  override def close(): Unit = {
    // The `finally` closes the write delegate even if closing the read delegate throws.
    // `super.close()` runs only if neither throws.
    try {
      // `getOption` avoids creating a delegate just to close it.
      readDelegate.getOption.map(_.close())
    } finally {
      writeDelegate.getOption.map(_.close())
    }
    super.close()
  }

  /**
   * Return a file status object that represents the path.
   *
   * @param f The path we want information from
   * @return a FileStatus object
   */
  @throws[java.io.IOException]
  override def getFileStatus(f: Path): FileStatus = {
    val (_f, _id) = resolveResourcePath(f)
    assertId(_id)
    readDelegate().getFileStatus(_f)
  }

  /**
   * Set access time of a file.
   *
   * @param f The path
   * @param mtime Set the modification time of this file.
   *              The number of milliseconds since Jan 1, 1970.
   *              A value of -1 means that this call should not set modification time.
   * @param atime Set the access time of this file.
   *              The number of milliseconds since Jan 1, 1970.
   *              A value of -1 means that this call should not set access time.
   */
  @throws[java.io.IOException]
  override def setTimes(f: Path, mtime: Long, atime: Long): Unit = {
    val (_f, _id) = resolveResourcePath(f)
    assertId(_id)
    writeDelegate().setTimes(_f, mtime, atime)
  }

  /**
   * Truncate the file in the indicated path to the indicated size.
   * <ul>
   *   <li>Fails if path is a directory.</li>
   *   <li>Fails if path does not exist.</li>
   *   <li>Fails if path is not closed.</li>
   *   <li>Fails if new size is greater than current size.</li>
   * </ul>
   *
   * @param f The path to the file to be truncated
   * @param newLength The size the file is to be truncated to
   * @return <code>true</code> if the file has been truncated to the desired
   * <code>newLength</code> and is immediately available to be reused for
   * write operations such as <code>append</code>, or
   * <code>false</code> if a background process of adjusting the length of
   * the last block has been started, and clients should wait for it to
   * complete before proceeding with further file updates.
   * @throws IOException IO failure
   * @throws UnsupportedOperationException if the operation is unsupported
   *         (default).
   */
  @throws[java.io.IOException]
  override def truncate(f: Path, newLength: Long): Boolean = {
    val (_f, _id) = resolveResourcePath(f)
    assertId(_id)
    writeDelegate().truncate(_f, newLength)
  }

  /**
   * The src file is on the local disk.  Add it to FS at
   * the given dst name.
   *
   * delSrc indicates if the source should be removed
   *
   * @param delSrc whether to delete the src
   * @param overwrite whether to overwrite an existing file
   * @param src path
   * @param dst path
   */
  @throws[java.io.IOException]
  override def copyFromLocalFile(
      delSrc: Boolean,
      overwrite: Boolean,
      src: Path,
      dst: Path): Unit = {
    // Only `dst` is on this file system; `src` is a local path passed through unchanged.
    val (_dst, _id) = resolveResourcePath(dst)
    assertId(_id)
    writeDelegate().copyFromLocalFile(delSrc, overwrite, src, _dst)
  }

  /**
   * The src file is under FS, and the dst is on the local disk.
   * Copy it from FS control to the local dst name.
   *
   * delSrc indicates if the src will be removed or not.
   *
   * @param delSrc whether to delete the src
   * @param src path
   * @param dst path
   * @param useRawLocalFileSystem whether to use RawLocalFileSystem as local file system or not.
   */
  @throws[java.io.IOException]
  override def copyToLocalFile(
      delSrc: Boolean,
      src: Path,
      dst: Path,
      useRawLocalFileSystem: Boolean): Unit = {
    // Only `src` is on this file system; `dst` is a local path passed through unchanged.
    val (_src, _id) = resolveResourcePath(src)
    assertId(_id)
    readDelegate().copyToLocalFile(false, _src, dst, useRawLocalFileSystem)
    if (delSrc) {
      writeDelegate().delete(_src, true)
    }
  }
}
