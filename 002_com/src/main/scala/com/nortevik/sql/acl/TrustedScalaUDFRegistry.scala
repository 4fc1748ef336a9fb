package com.nortevik.sql.acl

import java.util.{Collections, WeakHashMap}

/**
 * The functions of the Scala UDFs that the runtime itself builds. The permission checks let a UDF
 * whose function is registered here pass as trusted.
 */
object TrustedScalaUDFRegistry {

  // Weak keys: a function leaves the registry once no plan holds it.
  private val trustedFunctions =
    Collections.synchronizedMap(new WeakHashMap[AnyRef, java.lang.Boolean]())

  /** Marks the function as trusted. */
  def register(function: AnyRef): Unit = trustedFunctions.put(function, java.lang.Boolean.TRUE)

  /** Whether the function was registered as trusted. */
  def isTrusted(function: AnyRef): Boolean = trustedFunctions.containsKey(function)
}
