package com.nortevik.photon

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The engine library that the build makes is found and loaded the way the JNI bridge loads it.
 */
class PhotonLibraryLoaderSuite {

  @Test
  def loadsTheBuiltLibraryOnceAndKeepsTheResult(): Unit = {
    val env = PhotonLibraryLoader.libraryEnvTry.get
    assertEquals("libphoton.so", env.libraryFile.getName)
    assertEquals("stderr", env.glogSink())
    assertSame(env, PhotonLibraryLoader.libraryEnvTry.get)
  }
}
