/*
 * Holds a factory and runs it on the first apply() only, caching the result; getOption returns the
 * cache without running the factory.
 */
package com.nortevik.sql.acl.fs

class Lazy[T](factory: => T) {
  private var option: Option[T] = Option.empty[T]
  /**
   * Synchronizing on this instance means concurrent first calls run the factory only once.
   */
  def apply(): T = synchronized {
    option match {
      case Some(a) => a
      case None =>
        val a = factory
        option = Some(a)
        a
    }
  }
  def getOption(): Option[T] = option
}

object Lazy {
  def apply[T](factory: => T): Lazy[T] = new Lazy(factory)
}
