package com.nortevik.photon

import java.io.InputStream

/**
 * Reads a native input stream of Photon (at `inputStreamPtr`) through the JNI bridge.
 */
class PhotonInputStream(inputStreamPtr: Long) extends InputStream {

  override def read(b: Array[Byte], off: Int, len: Int): Int =
    JniApi.readFromStream(inputStreamPtr, b, off, len)

  override def read(): Int = {
    val b = new Array[Byte](1)
    if (read(b, 0, 1) <= 0) -1 else b(0) & 0xff
  }
}
