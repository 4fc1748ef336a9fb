/*
 * Declares the JVM-side entry points of the native Photon engine; every method is `@native`, so
 * the class has no Scala logic and its bodies run in the native library. `createPlan` takes
 * serialized task and plan bytes along with JVM callback objects for memory, input, output, files,
 * shuffle, spill and broadcast, and returns a `Long` handle. The plan methods take that handle
 * back as `nativePlanRoot`. The remaining methods are stateless checks and deleters that work on
 * raw bytes or pointers.
 */
package com.nortevik.photon

// JNI bindings to the native Photon engine.
class JniApiImpl() {
  /**
   * The case mappings are passed as raw byte arrays, and no length or content checks happen on the
   * JVM side.
   */
  @native def initNative(
    logDir: String,
    memcpyTimeNs: Long,
    memcpyBytes: Long,
    toLowerMapping: Array[Byte],
    toUpperMapping: Array[Byte]): Unit

  /**
   * Because this is `protected`, only this class and its subclasses can fetch the serialized
   * properties bytes, and they must decode them themselves.
   */
  @native protected def getPhotonPropertiesProtoBytes: Array[Byte]

  /**
   * Type codes go across as single bytes in three fixed argument slots, which are passed whatever
   * the value of `numArgs`.
   */
  @native def isExprSupported(
    op: Int,
    retType: Byte,
    numArgs: Int,
    arg1Type: Byte,
    arg2Type: Byte,
    arg3Type: Byte,
    argProp: Int): Boolean

  /**
   * The returned `Long` identifies the native plan and is the value that the methods below expect
   * as `nativePlanRoot`.
   */
  @native def createPlan(
      pbTaskBytes: Array[Byte],
      pbPlanBytes: Array[Byte],
      nativeTaskContext: NativeTaskContext,
      memConsumer: NativeMemoryConsumer,
      inputData: NativePlanInputData,
      dw: NativeDataWriter,
      nfrf: com.nortevik.aether.experimental.NativeFileReaderFactory,
      nlfb: com.nortevik.aether.experimental.NativeFileListingBroker,
      sb: NativeShuffleBroker,
      rfb: NativeShuffleBroker,
      spb: NativeSpillBroker,
      bm: BroadcastRelationManager,
      refHolder: RefHolder,
      crashDebugMessage: String): Long

  @native def deletePlan(nativePlanRoot: Long): Unit

  @native def open(nativePlanRoot: Long): Unit

  @native def hasNext(nativePlanRoot: Long): Boolean

  @native def getNext(nativePlanRoot: Long): Long

  @native def hasNextShuffleOutputForAether(nativePlanRoot: Long): Boolean

  @native def getNextShuffleOutputForAether(
      nativePlanRoot: Long): com.nortevik.aether.experimental.NativeShuffleOutput

  @native def peakMemUsage(nativePlanRoot: Long): Long

  @native def peakUntrackedMemUsage(nativePlanRoot: Long): Long

  @native def spill(nativePlanRoot: Long, bytesToSpill: Long): Long

  @native def close(nativePlanRoot: Long): Unit

  @native def deleteBroadcastHashedRelation(ptr: Long): Unit

  @native def deleteBroadcastBufferedRelation(ptr: Long): Unit

  @native def deleteBroadcastBufferedBinary(ptr: Long): Unit

  @native def isValidRe2Regex(regexUTF8Bytes: Array[Byte]): Boolean

  @native def isValidRe2Replace(
    regexUTF8Bytes: Array[Byte],
    replaceUTF8Bytes: Array[Byte]): Boolean

  @native def isValidAbseilTimeZone(timeZoneBytes: Array[Byte]): Boolean

  /**
   * The buffer window is described by `off` and `len` in the style of `InputStream.read`, and the
   * stream itself is named only by a native pointer.
   */
  @native def readFromStream(
    inputStreamPtr: Long,
    buffer: Array[Byte],
    off: Int,
    len: Int): Int
}
