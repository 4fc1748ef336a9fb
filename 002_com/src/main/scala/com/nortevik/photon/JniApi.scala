/*
 * Initializes a native library once: after the library environment is loaded, it builds case
 * mappings and times a set of in-place memory copies. It passes both results to initNative, then
 * reads a properties protobuf back into props. init triggers this lazily, and isInitialized
 * reports whether props has been set.
 */
package com.nortevik.photon

import org.apache.spark.internal.Logging
import org.apache.spark.unsafe.Platform

import com.nortevik.photon.proto.PhotonProperties

object JniApi extends JniApiImpl with Logging {

  /**
   * Because the setup is mapped over the loaded environment, it runs only when loading produced an
   * environment.
   */
  private lazy val initializer = PhotonLibraryLoader.libraryEnvTry.map { libraryEnv =>
    val caseMappingStartNs = System.nanoTime
    val toLowerMapping = BuildCaseMapping.toLowerMappingSlow
    val toUpperMapping = BuildCaseMapping.toUpperMappingSlow
    val caseMappingInitTimeMs = (System.nanoTime - caseMappingStartNs) / 1000.0 / 1000.0
    logInfo(s"Built case mappings for ${BuildCaseMapping.supportedLocale} in " +
      s"$caseMappingInitTimeMs ms")
    val size = 4 * 1024 * 1024 // 4MB
    val data: Array[Byte] = Array.ofDim[Byte](size)
    (0 until size).foreach { i => data(i) = i.toByte }
    val memCopyStartNs = System.nanoTime
    // Time three memory copies, each half the size of the previous one.
    Platform.copyMemory(data, Platform.BYTE_ARRAY_OFFSET,
      data, Platform.BYTE_ARRAY_OFFSET, size);
    Platform.copyMemory(data, Platform.BYTE_ARRAY_OFFSET,
      data, Platform.BYTE_ARRAY_OFFSET, size / 2);
    Platform.copyMemory(data, Platform.BYTE_ARRAY_OFFSET,
      data, Platform.BYTE_ARRAY_OFFSET, size / 4);
    // The total time and the total number of bytes copied are passed to the native side.
    val memcpyTimeNs = System.nanoTime - memCopyStartNs
    // With size 4 MB this is 4,194,304 + 2,097,152 + 1,048,576 = 7,340,032 bytes.
    val memcpyBytes = size + size / 2 + size / 4
    logInfo(s"Time to copy $memcpyBytes bytes is $memcpyTimeNs ns")
    logInfo("Initializing Photon library via JNI " +
      s"with glogSink = ${libraryEnv.glogSink}.")

    val initNativeStartNs = System.nanoTime
    initNative(
      libraryEnv.glogSink,
      memcpyTimeNs,
      memcpyBytes,
      toLowerMapping,
      toUpperMapping)
    // Nanoseconds divided by 1000 twice give milliseconds, so 2,500,000 ns becomes 2.5 ms.
    val initNativeTimeMs = (System.nanoTime - initNativeStartNs) / 1000.0 / 1000.0

    val bytes = getPhotonPropertiesProtoBytes
    // This is assigned only after initNative returns and the bytes parse, so isInitialized turns
    // true only once both have succeeded.
    props = PhotonProperties.parseFrom(bytes)
    logInfo(
      s"Initialized Photon library in $initNativeTimeMs ms.")
    logInfo(s"Photon properties:\n$props")
  }

  /**
   * The first call forces the lazy initializer, and later calls reuse its stored result.
   */
  def init(): Unit = initializer.get

  def isInitialized(): Boolean = props != null

  var props: PhotonProperties = null
}
