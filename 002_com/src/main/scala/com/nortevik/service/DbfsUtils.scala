/*
 * Declares, without implementing them, the file operations that the dbutils `fs` group hands out.
 * Every operation that changes state reports a Boolean, while `ls`, `head` and `mounts` return
 * what they read. `rm`, `cp`, `mv`, `head` and `put` each come in pairs, where the shorter
 * overload leaves out the recurse, byte-limit or overwrite argument.
 */
package com.nortevik.service

/**
 * File system utilities on paths of the session's Hadoop file systems, with the mount and cache
 * operations of the file store.
 */
trait DbfsUtils {
  def ls(dir: String): Seq[FileInfo]

  def rm(dir: String, recurse: Boolean): Boolean

  def rm(file: String): Boolean

  def mkdirs(dir: String): Boolean

  def cp(from: String, to: String, recurse: Boolean): Boolean

  def cp(from: String, to: String): Boolean

  def mv(from: String, to: String, recurse: Boolean): Boolean

  def mv(from: String, to: String): Boolean

  def head(file: String, maxBytes: Int): String

  def head(file: String): String

  def put(file: String, contents: String, overwrite: Boolean): Boolean

  def put(file: String, contents: String): Boolean

  def cacheTable(tableName: String): Boolean

  def uncacheTable(tableName: String): Boolean

  def cacheFiles(files: String*): Boolean

  def uncacheFiles(files: String*): Boolean

  def mount(source: String, mountPoint: String, encryptionType: String,
      owner: String, extraConfigs: scala.collection.Map[String, String]): Boolean

  /**
   * Takes exactly the arguments of `mount`, so a caller can switch between creating and updating a
   * mount point without changing the call.
   */
  def updateMount(source: String, mountPoint: String, encryptionType: String,
      owner: String, extraConfigs: scala.collection.Map[String, String]): Boolean

  def refreshMounts(): Boolean

  def mounts(): Seq[Object]

  def unmount(mountPoint: String): Boolean
}
