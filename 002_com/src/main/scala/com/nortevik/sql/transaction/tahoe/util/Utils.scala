package com.nortevik.sql.transaction.tahoe.util

import scala.util.Random

import com.nortevik.sql.transaction.tahoe.DeltaConfigs
import com.nortevik.sql.transaction.tahoe.actions.Metadata

/** Helpers of the table format's writers. */
object Utils {

  /** A random directory name of `numChars` letters and digits; empty for 0. */
  def getRandomPrefix(numChars: Int): String = Random.alphanumeric.take(numChars).mkString

  /**
   * The length of the random directory names of the new files of a table with `metadata`: 0
   * unless the table randomizes the prefixes of its files.
   */
  def getRandomPrefixLength(metadata: Metadata): Int = {
    if (DeltaConfigs.RANDOMIZE_FILE_PREFIXES.fromMetaData(metadata)) {
      DeltaConfigs.RANDOM_PREFIX_LENGTH.fromMetaData(metadata)
    } else {
      0
    }
  }

  /** Runs `f` and returns its result with the time it took, in milliseconds. */
  def timedMs[T](f: => T): (T, Long) = {
    val start = System.currentTimeMillis()
    val result = f
    (result, System.currentTimeMillis() - start)
  }
}
