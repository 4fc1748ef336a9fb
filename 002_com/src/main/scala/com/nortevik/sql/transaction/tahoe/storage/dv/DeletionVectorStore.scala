package com.nortevik.sql.transaction.tahoe.storage.dv

import java.io.Closeable
import java.net.URI

import org.apache.hadoop.fs.Path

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
