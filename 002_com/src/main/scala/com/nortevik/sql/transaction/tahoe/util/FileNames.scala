package com.nortevik.sql.transaction.tahoe.util

import org.apache.hadoop.fs.Path

/**
 * The names of the files in the log directory. Versions are written with 20 digits so that file
 * names sort in version order:
 *  - commits: `00000000000000000010.json`,
 *  - checkpoints: `00000000000000000010.checkpoint.parquet`, or in parts
 *    `00000000000000000010.checkpoint.0000000001.0000000003.parquet` (part 1 of 3).
 */
object FileNames {

  private val deltaFilePattern = "\\d{20}\\.json".r.pattern
  private val checkpointFilePattern =
    "\\d{20}\\.checkpoint(\\.\\d{10}\\.\\d{10})?\\.parquet".r.pattern

  /** The commit file of `version` in the log directory `path`. */
  def deltaFile(path: Path, version: Long): Path = new Path(path, f"$version%020d.json")

  /** The single-file checkpoint of `version` in the log directory `path`. */
  def checkpointFileSingular(path: Path, version: Long): Path =
    new Path(path, f"$version%020d.checkpoint.parquet")

  /** The `numParts` files of a checkpoint of `version`, in part order (parts count from 1). */
  def checkpointFileWithParts(path: Path, version: Long, numParts: Int): Seq[Path] = {
    (1 to numParts).map { part =>
      new Path(path, f"$version%020d.checkpoint.$part%010d.$numParts%010d.parquet")
    }
  }

  /** The name that the sample files of `version` start with, under the sample directory `path`. */
  /** The checksum file of `version`: the totals of the table's state as of that version. */
  def checksumFile(path: Path, version: Long): Path = new Path(path, f"$version%020d.crc")

  def sampleFile(path: Path, version: Long): Path = new Path(path, f"$version%020d")

  def isDeltaFile(path: Path): Boolean = deltaFilePattern.matcher(path.getName).matches()

  def isCheckpointFile(path: Path): Boolean =
    checkpointFilePattern.matcher(path.getName).matches()

  /** The version of a commit file. */
  def deltaVersion(path: Path): Long = path.getName.stripSuffix(".json").toLong

  /** The version of a checkpoint file, single or a part. */
  def checkpointVersion(path: Path): Long = path.getName.split("\\.")(0).toLong
}
