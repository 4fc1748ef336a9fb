package com.nortevik.photon

import scala.util.Try

import com.nortevik.sql.util.NativeLibraryLoader

/**
 * Loads the Photon JNI library (`libphoton.so`) once, from `java.library.path` or from the folder
 * the build puts it in, as the other native libraries are loaded.
 */
object PhotonLibraryLoader {

  private val loader = new NativeLibraryLoader("libphoton.so", "target/native")

  /** The loaded library, or the reason it could not be loaded; the same on every call. */
  def libraryEnvTry: Try[NativeLibraryLoader.LibraryEnv] = loader.libraryEnv
}
