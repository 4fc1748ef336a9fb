package com.nortevik.unity

/**
 * The catalog's credential scope: storage paths get their credentials from the catalog service
 * through the SAMs registered for them.
 */
object UnityCredentialScope {

  /** On when the credential scope setting is, as [[UnityConf.isScopeEnabled]] reads it. */
  def isEnabled: Boolean = UnityConf.isScopeEnabled
}
