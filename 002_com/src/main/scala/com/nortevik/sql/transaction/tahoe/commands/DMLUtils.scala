package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.transaction.tahoe.actions.{AddCDCFile, AddFile, FileAction}

/** The file actions of the DML commands (DELETE, UPDATE, MERGE). */
object DMLUtils {

  /** `newFile`, the file `oldFile` with the deletion vector of the rows the command deleted. */
  case class DeletionVectorAction(newFile: AddFile, oldFile: AddFile)

  /**
   * What a DML command changes in the table's files: the files it adds, the files it removes,
   * the change data files it writes and the files it marks rows deleted in.
   */
  case class DMLFileActions(
      addFiles: Seq[AddFile] = Nil,
      removeFiles: Seq[AddFile] = Nil,
      cdcFiles: Seq[AddCDCFile] = Nil,
      dvActions: Seq[DeletionVectorAction] = Nil) {

    /** The changes of this and of `other` together. */
    def ++(other: DMLFileActions): DMLFileActions = DMLFileActions(
      addFiles ++ other.addFiles,
      removeFiles ++ other.removeFiles,
      cdcFiles ++ other.cdcFiles,
      dvActions ++ other.dvActions)

    /**
     * The actions to commit, the removals as of `timestamp`: each file of a deletion vector
     * action is removed as it was and added back with its new deletion vector.
     */
    def actionsToCommit(timestamp: Long = System.currentTimeMillis()): Seq[FileAction] =
      addFiles ++ removeFiles.map(_.removeWithTimestamp(timestamp)) ++ cdcFiles ++
        dvActions.flatMap(a => Seq(a.oldFile.removeWithTimestamp(timestamp), a.newFile))
  }

  object DMLFileActions {
    val EMPTY: DMLFileActions = DMLFileActions()
  }

  /** The data files and the change data files of the files a write produced. */
  def partitionCDCFiles(actions: Seq[FileAction]): (Seq[AddFile], Seq[AddCDCFile]) = {
    val addFiles = actions.collect { case a: AddFile => a }
    val cdcFiles = actions.collect { case c: AddCDCFile => c }
    (addFiles, cdcFiles)
  }
}
