package com.nortevik.sql.transaction.tahoe.storage.dv

import java.io.Closeable
import java.net.URI
import java.util.UUID

import com.nortevik.sql.transaction.tahoe.actions.DeletionVectorDescriptor
import com.nortevik.sql.transaction.tahoe.util.PathWithFileSystem

import org.apache.hadoop.fs.Path

/** Writes the files of deletion vectors under a table. */
trait DeletionVectorStore {

  /** A writer of a new file at `path`. */
  def createWriter(path: PathWithFileSystem): DeletionVectorStore.Writer

  /**
   * The path of a new file of deletion vectors `id` under the table at `tablePath`, in the
   * directory `prefix` when there is one.
   */
  def generateFileNameInTable(
      tablePath: PathWithFileSystem,
      id: UUID,
      prefix: String = ""): PathWithFileSystem =
    tablePath.copy(path =
      DeletionVectorDescriptor.assembleDeletionVectorPath(tablePath.path, id, prefix))
}

/** The types that the deletion vector stores share. */
object DeletionVectorStore {

  /**
   * Where a written deletion vector lies in its file: `offset` is the position of its size
   * prefix, `length` the size of its data and `checksum` the CRC32 of the data.
   */
  case class DVRangeDescriptor(offset: Int, length: Int, checksum: Int)

  /** Writes deletion vectors one after another into one file. */
  trait Writer extends Closeable {

    /** Appends `data` to the file and returns where it lies. */
    def write(data: Array[Byte]): DVRangeDescriptor

    /** The path of the file, as [[DeletionVectorStoreEdge.pathToString]] writes it, in UTF-8. */
    val serializedPath: Array[Byte]
  }

  /** The path that [[DeletionVectorStoreEdge.pathToString]] wrote. */
  def stringToPath(path: String): Path = new Path(new URI(path))
}
