package com.nortevik.sql.transaction.tahoe.hooks

/**
 * The kinds of auto compaction a table can ask for through `delta.autoOptimize.autoCompact`,
 * each named by the lower-case values in `configValueStrings`.
 */
sealed abstract class AutoCompactType(val configValueStrings: Seq[String]) {

  /** The size, in bytes, that auto compaction writes files of unless a setting says otherwise. */
  val defaultMaxFileSize: Long = 128L * 1024 * 1024
}

object AutoCompactType {

  /** Compacts towards the size the file-size tuning picks. */
  case object Auto extends AutoCompactType(Seq("auto"))

  /** Compacts towards the target file size alone; `true` names it too. */
  case object Legacy extends AutoCompactType(Seq("legacy", "true"))

  /** The values the table property accepts; `false` turns auto compaction off. */
  val ALLOWED_VALUES: Seq[String] =
    Auto.configValueStrings ++ Legacy.configValueStrings :+ "false"
}
