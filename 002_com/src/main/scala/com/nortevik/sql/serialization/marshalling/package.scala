package com.nortevik.sql.serialization

import org.apache.hadoop.fs.Path

/**
 * Helpers the marshallers share when reading optional proto fields and paths.
 */
package object marshalling {

  /** Some(value) when cond holds, else None; value is evaluated only when cond holds. */
  def when[T](cond: Boolean, value: => T): Option[T] = if (cond) Some(value) else None

  /**
   * The same as when(cond, value), for a value written as a block: when(cond) { value }. The
   * implicit only tells the two apart after erasure.
   */
  def when[T](cond: Boolean)(value: => T)(implicit d: DummyImplicit): Option[T] =
    if (cond) Some(value) else None

  /**
   * Turns a path string read back from a proto message into a Path. The string passed the secrets
   * redactor when it was written, so it names the original path with its secrets replaced.
   */
  def toRedactedPath(path: String): Path = new Path(path)
}
