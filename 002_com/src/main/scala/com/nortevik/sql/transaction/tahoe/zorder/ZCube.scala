package com.nortevik.sql.transaction.tahoe.zorder

import com.nortevik.sql.transaction.tahoe.actions.AddFile

object ZCube {

  /**
   * The files of `files`, where a file of a cube clustered on other columns than `zOrderBy` loses
   * its cube tags: it is then one of the files not yet Z-ordered, not part of a cube to keep.
   */
  def resetDifferentZCubing(files: Iterator[AddFile], zOrderBy: Seq[String]): Iterator[AddFile] =
    files.map { file =>
      val cube = Option(file.tags).flatMap(ZCubeInfo.fromAddFileTags)
      if (cube.exists(_.zOrderBy != zOrderBy)) {
        file.copyWithoutTag(AddFile.Tags.ZCUBE_ID)
          .copyWithoutTag(AddFile.Tags.ZCUBE_ZORDER_BY)
          .copyWithoutTag(AddFile.Tags.ZCUBE_ZORDER_CURVE)
      } else {
        file
      }
    }
}
