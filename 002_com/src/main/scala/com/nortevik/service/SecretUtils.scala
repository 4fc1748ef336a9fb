package com.nortevik.service

/**
 * Access to secrets kept by scope and key. `list` and `listScopes` return the entries of the
 * implementation, read by their `key` and `getName` members.
 */
trait SecretUtils {
  def get(scope: String, key: String): String

  def getBytes(scope: String, key: String): Array[Byte]

  def list(scope: String): Seq[AnyRef]

  def listScopes(): Seq[AnyRef]

  def setToken(token: String): Unit

  def unsetToken(): Unit
}
