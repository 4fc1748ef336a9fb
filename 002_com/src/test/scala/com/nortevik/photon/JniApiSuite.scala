package com.nortevik.photon

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The JNI bridge loads the engine library the build makes, initialises it once and reads the batch
 * layout it reports.
 */
class JniApiSuite {

  @Test
  def initLoadsTheLibraryAndReadsItsProperties(): Unit = {
    JniApi.init()
    assertTrue(JniApi.isInitialized())
    assertTrue(PhotonLibraryLoader.libraryEnvTry.get.libraryFile.getName == "libphoton.so")
    // The layout offsets come from the library: a vector holds more than its data pointer.
    assertTrue(JniApi.props.getColumnVectorSize > JniApi.props.getColumnVectorDataOffset)
    // A second init sees the same result instead of initialising again.
    val props = JniApi.props
    JniApi.init()
    assertSame(props, JniApi.props)
  }

  @Test
  def checksCrossTheBoundaryAsUtf8Bytes(): Unit = {
    JniApi.init()
    assertTrue(JniApi.isValidAbseilTimeZone("UTC".getBytes("UTF-8")))
    assertTrue(JniApi.isValidRe2Regex("a+b".getBytes("UTF-8")))
  }
}
