package com.nortevik.photon

import java.io.{ByteArrayOutputStream, DataOutputStream}
import java.util.Locale

/**
 * Builds the case mappings the native library uses for lower() and upper(), so that they agree
 * with the JVM's `toLowerCase` and `toUpperCase` in [[supportedLocale]]. The mappings are computed
 * by walking every code point, hence "slow": [[JniApi]] builds them once, when it loads the
 * library.
 *
 * A mapping lists each code point that the case change alters, in ascending order: the code point
 * as a big-endian 4-byte int, the byte length of its mapped UTF-8 string as a 4-byte int, then that
 * string's UTF-8 bytes (one code point may map to several, e.g. 'ß' upper-cases to "SS").
 */
object BuildCaseMapping {

  val supportedLocale: Locale = Locale.ROOT

  def toLowerMappingSlow: Array[Byte] = buildMapping(_.toLowerCase(supportedLocale))

  def toUpperMappingSlow: Array[Byte] = buildMapping(_.toUpperCase(supportedLocale))

  private def buildMapping(change: String => String): Array[Byte] = {
    val bytes = new ByteArrayOutputStream()
    val out = new DataOutputStream(bytes)
    var codePoint = 0
    while (codePoint <= Character.MAX_CODE_POINT) {
      // Surrogate halves are not characters on their own, so they map to nothing.
      if (Character.isDefined(codePoint) && Character.getType(codePoint) != Character.SURROGATE) {
        val original = new String(Character.toChars(codePoint))
        val mapped = change(original)
        if (mapped != original) {
          val mappedBytes = mapped.getBytes("UTF-8")
          out.writeInt(codePoint)
          out.writeInt(mappedBytes.length)
          out.write(mappedBytes)
        }
      }
      codePoint += 1
    }
    out.flush()
    bytes.toByteArray
  }
}
