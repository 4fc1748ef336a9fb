package com.nortevik.sql.cloudfiles.options

import scala.util.control.NonFatal

import org.apache.spark.sql.catalyst.util.CaseInsensitiveMap

/**
 * Reads the options of a file notification source from caseInsensitiveParams: each value is cast
 * to its type and validated, and a bad value fails with the option's help message.
 */
trait FileNotificationSourceOptionParser {

  /** The options as given, looked up ignoring key case. */
  val caseInsensitiveParams: CaseInsensitiveMap[String]

  /**
   * The value of key, or default when it is not set, cast and then validated. A value that fails
   * to cast or to validate throws IllegalArgumentException with helpMessage.
   */
  protected def getOption[T](
      key: String,
      default: String,
      cast: String => T,
      validate: T => Boolean,
      helpMessage: String): T = {
    val value = caseInsensitiveParams.getOrElse(key, default)
    val result = try {
      cast(value)
    } catch {
      case NonFatal(e) =>
        throw new IllegalArgumentException(
          s"Invalid value '$value' for option '$key', $helpMessage", e)
    }
    if (!validate(result)) {
      throw new IllegalArgumentException(
        s"Invalid value '$value' for option '$key', $helpMessage")
    }
    result
  }

  /** The value of key as given; an unset option throws IllegalArgumentException with errorMsg. */
  protected def getRequiredStringOption(key: String, errorMsg: String): String = {
    getOption[Option[String]](key, null, Option(_), _ => true, errorMsg).getOrElse {
      throw new IllegalArgumentException(errorMsg)
    }
  }
}
