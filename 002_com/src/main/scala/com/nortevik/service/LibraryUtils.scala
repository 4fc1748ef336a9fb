package com.nortevik.service

/**
 * Installs libraries on the cluster and lists them.
 */
trait LibraryUtils {
  def install(path: String): Boolean

  def installPyPI(pypiPackage: String, version: String, repo: String, extras: String): Boolean

  def list(): java.util.List[String]

  def restartPython(): Unit
}
