package com.nortevik.sql.transaction.tahoe.zorder

import java.util.UUID

import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.util.JsonUtils

/**
 * The ZCube a file belongs to: the files written by one Z-order task share a cube id, and the
 * cube records the columns its rows were clustered on.
 */
case class ZCubeInfo(zOrderBy: Seq[String], zCubeID: String = UUID.randomUUID().toString)

object ZCubeInfo {

  /** The tag names of the cube id, the clustering columns and the curve of a file. */
  val ZCUBE_ID: String = AddFile.Tags.ZCUBE_ID.name
  val ZORDER_BY: String = AddFile.Tags.ZCUBE_ZORDER_BY.name
  val ZORDER_CURVE: String = AddFile.Tags.ZCUBE_ZORDER_CURVE.name

  /** The tags that put a file into the cube `info`; the columns are written as a JSON array. */
  def toAddFileTags(info: ZCubeInfo): Map[String, String] =
    Map(ZCUBE_ID -> info.zCubeID, ZORDER_BY -> JsonUtils.toJson(info.zOrderBy))

  /** The cube that the tags `tags` of a file name, if they name one. */
  def fromAddFileTags(tags: Map[String, String]): Option[ZCubeInfo] =
    for {
      id <- tags.get(ZCUBE_ID)
      zOrderBy <- tags.get(ZORDER_BY)
    } yield ZCubeInfo(JsonUtils.fromJson[Seq[String]](zOrderBy), id)
}
