/*
 * Prefixes every key with "cloudFiles." before delegating to the inherited getOption, so callers
 * pass bare names such as "maxFileAge"; optionProvided checks the same prefixed key and returns
 * false while the parameter map is still null.
 */
package com.nortevik.sql.cloudfiles.options

/**
 * A special trait for [[FileNotificationSourceOptions]] that need to enforce the "cloudFiles." prefix.
 */
trait CloudFilesSourceOptionParser extends FileNotificationSourceOptionParser {
  val optionPrefix: String = "cloudFiles."

  override protected def getOption[T](
      key: String,
      default: String,
      cast: String => T,
      validate: T => Boolean,
      helpMessage: String): T = {
    super.getOption(optionPrefix + key, default, cast, validate, helpMessage)
  }

  def optionProvided(key: String): Boolean = {
    Option(caseInsensitiveParams).exists { paramMap =>
      paramMap.contains(optionPrefix + key)
    }
  }
}
