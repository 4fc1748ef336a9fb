package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.transaction.tahoe.implicits._
import com.nortevik.sql.transaction.tahoe.util.DeltaProgressReporterEdge
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.functions.input_file_name
import org.apache.spark.sql.{Column, DataFrame, SparkSession}
import org.apache.spark.sql.catalyst.expressions.{Expression, SubqueryExpression}
import org.apache.spark.sql.execution.metric.SQLMetric

object PhotonCommandUtils extends DeltaProgressReporterEdge {

  /**
   * If data already has a column with this name, withColumn replaces it.
   */
  private val FILE_NAME_COLUMN = "_input_file_name_"

  /**
   * Find the target table files that contain the rows that satisfy the condition. The total
   * number of matching rows is recorded in `rowCountMetric`.
   */
  def findTouchedFiles(
      sparkSession: SparkSession,
      cond: Expression,
      data: DataFrame,
      rowCountMetric: SQLMetric): Array[String] = {
    // Callers must enable Photon before calling.
    assert(sparkSession.conf.get(DatabricksSQLConf.PHOTON_ENABLED))
    // With a subquery in the condition, the file name is added as a column before filtering.
    val filesToRewriteWithRowCounts: Array[(String, Long)] =
      if (SubqueryExpression.hasSubquery(cond)) {
        data
          .withColumn(FILE_NAME_COLUMN, input_file_name())
          .filter(new Column(cond))
          .groupBy(FILE_NAME_COLUMN)
          .count()
          .as[(String, Long)]
          .collect()
      } else {
        data
          .filter(new Column(cond))
          .groupBy(input_file_name())
          .count()
          .as[(String, Long)]
          .collect()
      }
    // Per-file counts sum to the total matching rows; with no matching rows the array is empty and
    // the metric is set to 0.
    val numTouchedRows = filesToRewriteWithRowCounts.foldLeft(0L) {
      case (acc, (_, numRows)) => acc + numRows
    }
    rowCountMetric.set(numTouchedRows)
    // Paths are distinct because they were grouped, but their order is not fixed.
    filesToRewriteWithRowCounts.map {
      case (file, _) => file
    }
  }
}
