package com.nortevik.sql.transaction.tahoe

// scalastyle:off import.ordering.noEmptyLine
import java.util.Locale

import com.nortevik.sql.transaction.tahoe.hooks.AutoCompactType
import org.apache.spark.network.util.JavaUtils

/**
 * [[DeltaConfigs]] for edge only configs.
 */
trait DeltaConfigsEdge extends DeltaConfigsBase {
  // Property keys holding the last update version and commit timestamp of the table.
  val METASTORE_LAST_UPDATE_VERSION = "delta.lastUpdateVersion"
  /**
   * With a null default, an unset property parses to None; toBoolean throws on anything but true
   * or false, so parsing is the only real check here.
   */
  val METASTORE_LAST_COMMIT_TIMESTAMP = "delta.lastCommitTimestamp"

  /**
   * Valid values are those in [[IsolationLevel.validTableIsolationLevels]].
   */
  override val ISOLATION_LEVEL =
    // A value must both parse through fromString and appear in validTableIsolationLevels.
    buildConfig[IsolationLevel](
      "isolationLevel",
      IsolationLevel.DEFAULT.toString,
      IsolationLevel.fromString,
      IsolationLevel.validTableIsolationLevels.contains,
      s"can be one of the following: ${IsolationLevel.validTableIsolationLevels.mkString(", ")} " +
        s"(default: ${IsolationLevel.DEFAULT})."
    )

  val OPTIMIZE_WRITE =
    buildConfig[Option[Boolean]](
      "autoOptimize.optimizeWrite",
      null,
      v => Option(v).map(_.toBoolean),
      _ => true,
      "needs to be a boolean.")

  /**
   * Lowercasing with the root locale makes the allowed-value check ignore case and the JVM default
   * locale; an unset property stays None and passes.
   */
  val AUTO_COMPACT =
    buildConfig[Option[String]](
      "autoOptimize.autoCompact",
      null,
      v => Option(v).map(_.toLowerCase(Locale.ROOT)),
      v => v.isEmpty || AutoCompactType.ALLOWED_VALUES.contains(v.get),
      s""""needs to be one of: ${AutoCompactType.ALLOWED_VALUES.mkString(",")}""")

  /**
   * Whether checkpoints are clustered by the partition columns.
   */
  val CHECKPOINT_CLUSTERING_BY_PARTITION_COLUMNS = buildConfig[Option[Boolean]](
    "checkpoint.clustering.byPartitionColumns",
    null,
    v => Option(v).map(_.toBoolean),
    _ => true,
    "needs to be a boolean.")

  /**
   * The target file size in bytes or higher units, for example, 104857600 (bytes) or 100mb.
   */
  val TARGET_FILE_SIZE = buildConfig[Option[Long]](
    "targetFileSize",
    null,
    v => Option(v).map(JavaUtils.byteStringAsBytes),
    n => n.isEmpty || n.get > 0L,
    "needs to be a either a number in bytes (e.g., '104857600' for 100MB) " +
      "or a byte string (e.g., '100 mb')")

  /**
   * Whether file sizes are tuned for rewrites.
   */
  val TUNE_FOR_REWRITES = buildConfig[Option[Boolean]](
    "tuneFileSizesForRewrites",
    null,
    v => Option(v).map(_.toBoolean),
    _ => true,
    "needs to be a boolean.")

  val ROW_IDS_READABLE =
    buildConfig[Boolean](
      "rowIds.readable",
      java.lang.Boolean.toString(false),
      _.toBoolean,
      _ => true,
      "needs to be a boolean.")

}
