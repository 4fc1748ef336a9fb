package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.files.TahoeFileIndex

/** The runtime's commands of the format, with the helpers every command of the format has. */
trait DeltaEdgeCommand extends DeltaCommand {

  /** The files that `fileIndex` reads: every file it matches, with no filters. */
  def extractCandidateFilesFromFileIndex(fileIndex: TahoeFileIndex): Seq[AddFile] =
    fileIndex.matchingFiles(Nil, Nil)
}
