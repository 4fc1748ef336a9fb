package com.nortevik.unity

/**
 *  Utility to set whether the Storage Access Manager (SAM) token that gets
 *  obtained by accessing a path can be re-used on the workspace where it was
 *  obtained.
 *
 *  We generally do not want to cache tokens obtained by SAM so that it uses
 *  the original workspace but there are some cases where we want to just access
 *  to see whether a path exists BEFORE using a different workspace to create or
 *  acccess that existing table.
 */
object AllowReusingSAMForPathAccess {

  /**
   * The flag is per thread, so work handed to other threads sees false.
   */
  private[this] val allowSAMReuseFlag: ThreadLocal[ Boolean ] =
    new ThreadLocal[ Boolean ] {
      override def initialValue(): Boolean = false
    }

  def allowSAMReuse: Boolean = allowSAMReuseFlag.get()

  def thisIsUnsafe[ T ]( thunk: => T ): T = {
    // Restoring the previous value rather than false keeps an enclosing call's permission, and
    // finally resets it even if thunk throws.
    val prev = allowSAMReuse
    allowSAMReuseFlag.set( true )
    try {
      thunk
    } finally {
      allowSAMReuseFlag.set( prev )
    }
  }

}
