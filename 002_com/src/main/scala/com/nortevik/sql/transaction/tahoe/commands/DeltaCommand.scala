package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import org.apache.hadoop.fs.Path

/** Helpers of the commands that rewrite files of a table. */
trait DeltaCommand extends DeltaLogging {

  /**
   * The candidate files by their absolute path under the table root `basePath`, the form in which
   * a scan names the file it read.
   */
  def generateCandidateFileMap(
      basePath: Path,
      candidateFiles: Seq[AddFile]): Map[String, AddFile] = {
    val nameToAddFileMap = candidateFiles.map { add =>
      new Path(basePath, new Path(add.path)).toString -> add
    }.toMap
    assert(nameToAddFileMap.size == candidateFiles.length,
      s"File name collisions found among:\n${candidateFiles.map(_.path).mkString("\n")}")
    nameToAddFileMap
  }

  /**
   * The candidate file that `filePath` (absolute, or relative to `basePath`) names; it must be
   * one of `nameToAddFileMap`.
   */
  def getTouchedFile(
      basePath: Path,
      filePath: String,
      nameToAddFileMap: Map[String, AddFile]): AddFile = {
    val absolutePath = new Path(basePath, new Path(filePath)).toString
    nameToAddFileMap.getOrElse(absolutePath, throw new IllegalStateException(
      s"File ($absolutePath) to be rewritten not found among candidate files:\n" +
        nameToAddFileMap.keys.mkString("\n")))
  }
}
