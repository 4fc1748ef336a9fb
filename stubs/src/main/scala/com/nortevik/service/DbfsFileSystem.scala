// Stand-in for the DBFS file system (`dbfs:`), a host that can't be had here. It serves only the
// volume paths, `dbfs:/Volumes/<catalog>/<schema>/<volume>/...`, which DBFS hands to the volumes
// file system (`uc-volumes:`); any other DBFS path is refused as not a volume path.
package com.nortevik.service

import java.net.URI
import java.util.concurrent.ConcurrentHashMap

import scala.collection.JavaConverters._

import com.nortevik.sql.acl.fs.volumes.VolumePath
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, FileSystem, FSDataInputStream, FSDataOutputStream, Path}
import org.apache.hadoop.fs.permission.FsPermission
import org.apache.hadoop.util.Progressable

/**
 * A Hadoop file system for `dbfs` whose volume paths are served by volumes file systems, one for
 * each volume, as a volumes file system binds to the first volume it is used for.
 */
class DbfsFileSystem extends FileSystem {

  private val volumes = new ConcurrentHashMap[VolumePath, FileSystem]()

  override def initialize(name: URI, conf: Configuration): Unit = {
    super.initialize(name, conf)
    setConf(conf)
  }

  override def getUri: URI = URI.create(s"${VolumePath.PUBLIC_SCHEME}:///")

  /** The volumes file system of `path`'s volume, and `path` as that file system names it. */
  private def onVolume(path: Path): (FileSystem, Path) = {
    val volumePath = VolumePath.fromPublicHadoopPath(makeQualified(path))
    val fs = volumes.computeIfAbsent(volumePath.volumeRootPath,
      v => FileSystem.newInstance(v.toInternalHadoopPath().toUri, getConf))
    (fs, volumePath.toInternalHadoopPath())
  }

  private def toDbfs(status: FileStatus): FileStatus = {
    val result = new FileStatus(status)
    result.setPath(VolumePath.fromInternalHadoopPath(status.getPath).toPublicHadoopPath())
    result
  }

  override def open(f: Path, bufferSize: Int): FSDataInputStream = {
    val (fs, path) = onVolume(f)
    fs.open(path, bufferSize)
  }

  override def create(
      f: Path,
      permission: FsPermission,
      overwrite: Boolean,
      bufferSize: Int,
      replication: Short,
      blockSize: Long,
      progress: Progressable): FSDataOutputStream = {
    val (fs, path) = onVolume(f)
    fs.create(path, permission, overwrite, bufferSize, replication, blockSize, progress)
  }

  override def append(f: Path, bufferSize: Int, progress: Progressable): FSDataOutputStream = {
    val (fs, path) = onVolume(f)
    fs.append(path, bufferSize, progress)
  }

  override def rename(src: Path, dst: Path): Boolean = {
    val (fs, path) = onVolume(src)
    fs.rename(path, onVolume(dst)._2)
  }

  override def delete(f: Path, recursive: Boolean): Boolean = {
    val (fs, path) = onVolume(f)
    fs.delete(path, recursive)
  }

  override def listStatus(f: Path): Array[FileStatus] = {
    val (fs, path) = onVolume(f)
    fs.listStatus(path).map(toDbfs)
  }

  override def setWorkingDirectory(dir: Path): Unit = throw new UnsupportedOperationException

  override def getWorkingDirectory: Path = new Path(getUri)

  override def mkdirs(f: Path, permission: FsPermission): Boolean = {
    val (fs, path) = onVolume(f)
    fs.mkdirs(path, permission)
  }

  override def getFileStatus(f: Path): FileStatus = {
    val (fs, path) = onVolume(f)
    toDbfs(fs.getFileStatus(path))
  }

  override def close(): Unit = {
    volumes.values.asScala.foreach(_.close())
    super.close()
  }
}
