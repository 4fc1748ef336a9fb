package com.nortevik.sql.transaction.tahoe.actions

import java.util.{Base64, UUID}

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import com.nortevik.sql.transaction.tahoe.util.JsonUtils
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.Column
import org.apache.spark.sql.functions.{concat, lit, when}

/**
 * Where the deletion vector of a file is and what it holds. A deletion vector is a bitmap of the
 * row indexes deleted from the file, stored in one of three ways (`storageType`):
 *  - `u`: in a file under the table root; `pathOrInlineDv` is the file's random prefix followed by
 *    its UUID,
 *  - `p`: in a file at the absolute path `pathOrInlineDv`,
 *  - `i`: in the descriptor itself; `pathOrInlineDv` is the bitmap in Base64.
 * A file may hold several bitmaps; `offset` is where this one starts. `sizeInBytes` is the size of
 * the serialized bitmap and `cardinality` the number of deleted rows.
 */
case class DeletionVectorDescriptor(
    storageType: String,
    pathOrInlineDv: String,
    @JsonDeserialize(contentAs = classOf[java.lang.Integer])
    offset: Option[Int] = None,
    sizeInBytes: Int,
    cardinality: Long) {

  import DeletionVectorDescriptor._

  @JsonIgnore
  def isOnDisk: Boolean = !isInline

  @JsonIgnore
  def isInline: Boolean = storageType == INLINE_DV_MARKER

  @JsonIgnore
  def isRelative: Boolean = storageType == UUID_DV_MARKER

  @JsonIgnore
  def isAbsolute: Boolean = storageType == PATH_DV_MARKER

  /** The path of the file that holds the bitmap, for a table at `tablePath`. */
  def absolutePath(tablePath: Path): Path = storageType match {
    case UUID_DV_MARKER =>
      val (prefix, id) = decodeRelativePath(pathOrInlineDv)
      assembleDeletionVectorPath(tablePath, id, prefix)
    case PATH_DV_MARKER => new Path(pathOrInlineDv)
    case _ =>
      throw new IllegalStateException(
        s"A deletion vector of storage type '$storageType' has no file: $this")
  }

  /** The serialized bitmap that an inline deletion vector holds. */
  @JsonIgnore
  def inlineData: Array[Byte] = {
    require(isInline, s"The deletion vector is not stored inline: $this")
    Base64.getDecoder.decode(pathOrInlineDv)
  }

  /** Names the file that holds the bitmap (or the inline bitmap), whatever the offset. */
  @JsonIgnore
  def uniqueFileId: String = storageType + pathOrInlineDv

  /** The number of bytes that the bitmap takes once serialized. */
  @JsonIgnore
  def estimatedSerializedSize: Int = sizeInBytes

  /** This descriptor, pointing at the same offset of a file under the table root. */
  def copyWithNewRelativePath(id: UUID, prefix: String): DeletionVectorDescriptor =
    copy(storageType = UUID_DV_MARKER, pathOrInlineDv = encodeRelativePath(prefix, id))
}

object DeletionVectorDescriptor {
  final val UUID_DV_MARKER = "u"
  final val PATH_DV_MARKER = "p"
  final val INLINE_DV_MARKER = "i"

  /** A UUID written as text always has 36 characters. */
  private final val UUID_LENGTH = 36

  /** The deletion vector that deletes no row. */
  val EMPTY: DeletionVectorDescriptor = DeletionVectorDescriptor(
    storageType = INLINE_DV_MARKER,
    pathOrInlineDv = "",
    sizeInBytes = 0,
    cardinality = 0L)

  /** A deletion vector in the file `id` under the table root, with the random `randomPrefix`. */
  def onDiskWithRelativePath(
      id: UUID,
      randomPrefix: String = "",
      sizeInBytes: Int,
      cardinality: Long,
      offset: Option[Int] = None): DeletionVectorDescriptor = {
    DeletionVectorDescriptor(
      storageType = UUID_DV_MARKER,
      pathOrInlineDv = encodeRelativePath(randomPrefix, id),
      offset = offset,
      sizeInBytes = sizeInBytes,
      cardinality = cardinality)
  }

  /** A deletion vector held by the descriptor itself. */
  def inlineInLog(data: Array[Byte], cardinality: Long): DeletionVectorDescriptor = {
    DeletionVectorDescriptor(
      storageType = INLINE_DV_MARKER,
      pathOrInlineDv = Base64.getEncoder.encodeToString(data),
      sizeInBytes = data.length,
      cardinality = cardinality)
  }

  def fromJson(json: String): DeletionVectorDescriptor =
    JsonUtils.fromJson[DeletionVectorDescriptor](json)

  /**
   * The file that holds deletion vectors `id` of a table at `tablePath`, in the directory
   * `prefix` when there is one.
   */
  def assembleDeletionVectorPath(tablePath: Path, id: UUID, prefix: String = ""): Path = {
    val fileName = s"deletion_vector_$id.bin"
    if (prefix.isEmpty) {
      new Path(tablePath, fileName)
    } else {
      new Path(new Path(tablePath, prefix), fileName)
    }
  }

  /**
   * For a column of descriptors, a string column that tells deletion vectors apart: the storage
   * type, the path or inline data and, if set, "@" and the offset. Null where there is no
   * deletion vector.
   */
  def uniqueIdExpression(deletionVector: Column): Column = {
    val offset = deletionVector.getField("offset")
    concat(
      deletionVector.getField("storageType"),
      deletionVector.getField("pathOrInlineDv"),
      when(offset.isNotNull, concat(lit("@"), offset.cast("string"))).otherwise(lit("")))
  }

  private def encodeRelativePath(prefix: String, id: UUID): String = prefix + id.toString

  private def decodeRelativePath(pathOrInlineDv: String): (String, UUID) = {
    val prefixLength = pathOrInlineDv.length - UUID_LENGTH
    (pathOrInlineDv.substring(0, prefixLength),
      UUID.fromString(pathOrInlineDv.substring(prefixLength)))
  }
}
