package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.transaction.tahoe.DeltaLog
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, Metadata, SingleAction}
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.util.DeltaFileOperations
import org.apache.hadoop.conf.Configuration

import org.apache.spark.sql.{Dataset, SparkSession}

/** What every clone of a table does with the files of its source. */
trait CloneTableBaseUtils extends DeltaLogging {

  /** Whether the clone refers to the source's files where they are instead of copying them. */
  def isShallow: Boolean

  /**
   * The files of the source that the target gets. A shallow clone refers to them where they are:
   * each file's path is made absolute under the qualified source root.
   */
  protected def handleNewDataFiles(
      spark: SparkSession,
      opName: String,
      hdpConf: Configuration,
      sourceTable: CloneSource,
      newMetadata: Metadata,
      datasetOfNewFilesToAdd: Dataset[AddFile],
      qualifiedSourceTableBasePath: String,
      qualifiedTargetTableBasePath: String,
      destTable: DeltaLog): Dataset[AddFile] = {
    import SingleAction.addFileEncoder
    datasetOfNewFilesToAdd.map { file =>
      file.copy(path =
        DeltaFileOperations.absolutePath(qualifiedSourceTableBasePath, file.path).toUri.toString)
    }
  }
}
