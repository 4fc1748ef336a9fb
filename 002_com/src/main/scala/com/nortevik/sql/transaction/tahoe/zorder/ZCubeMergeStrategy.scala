package com.nortevik.sql.transaction.tahoe.zorder

import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.commands.optimize.OptimizeRunner.AddFileWithNumRecords
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf

import org.apache.spark.sql.internal.SQLConf

/**
 * Picks, from the candidate files of an incremental Z-order run, the files to Z-order again. The
 * files come ordered by partition and then by ZCube, so the files of one ZCube are consecutive.
 */
sealed abstract class ZCubeMergeStrategy {

  /** The name the setting `optimize.zorder.mergeStrategy` chooses the strategy by. */
  def name(sqlConf: SQLConf): String

  def apply(
      files: Iterator[AddFileWithNumRecords],
      sqlConf: SQLConf): Iterator[AddFileWithNumRecords]
}

object ZCubeMergeStrategy {

  /**
   * Keeps the ZCubes that reached `optimize.zorder.minCubeSize`: their files are left as they
   * are. The files of smaller ZCubes are Z-ordered again together with the files in no ZCube.
   */
  object Existing extends ZCubeMergeStrategy {

    override def name(sqlConf: SQLConf): String = "existing"

    override def apply(
        files: Iterator[AddFileWithNumRecords],
        sqlConf: SQLConf): Iterator[AddFileWithNumRecords] = {
      val minCubeSize = sqlConf.getConf(DeltaSQLConf.DELTA_OPTIMIZE_ZORDER_MIN_CUBE_SIZE)
      def cubeOf(f: AddFileWithNumRecords): Option[(Map[String, String], String)] =
        f.addFile.tag(AddFile.Tags.ZCUBE_ID).map(f.addFile.partitionValues -> _)
      val pending = files.buffered
      // Runs of consecutive files of one ZCube; a file in no ZCube is a run of its own.
      val runs = new Iterator[Seq[AddFileWithNumRecords]] {
        override def hasNext: Boolean = pending.hasNext
        override def next(): Seq[AddFileWithNumRecords] = {
          val first = pending.next()
          val cube = cubeOf(first)
          val run = Seq.newBuilder[AddFileWithNumRecords]
          run += first
          while (cube.nonEmpty && pending.hasNext && cubeOf(pending.head) == cube) {
            run += pending.next()
          }
          run.result()
        }
      }
      runs.flatMap { run =>
        if (cubeOf(run.head).isEmpty || run.map(_.addFile.size).sum < minCubeSize) run else Nil
      }
    }
  }

  private val strategies: Seq[ZCubeMergeStrategy] = Seq(Existing)

  /** The strategy of the name, if there is one. */
  def getByName(name: String): Option[ZCubeMergeStrategy] =
    strategies.find(_.name(SQLConf.get) == name)
}
