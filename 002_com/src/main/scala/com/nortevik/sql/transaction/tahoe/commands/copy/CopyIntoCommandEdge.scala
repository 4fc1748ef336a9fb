package com.nortevik.sql.transaction.tahoe.commands.copy

import java.net.URI

import com.nortevik.sql.transaction.tahoe.{DeltaErrors, DeltaOperations}
import com.nortevik.sql.transaction.tahoe.actions.{Action, SetTransaction}
import com.nortevik.sql.transaction.tahoe.catalog.DeltaTableV2
import com.nortevik.sql.transaction.tahoe.commands.DeltaCommand
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.{DatasetEdge => Dataset, Row, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.execution.datasources.v2.DataSourceV2Relation
import org.apache.spark.sql.functions.col

/**
 * COPY INTO target FROM source: loads into the Delta table `targetDeltaRelation` the files of
 * `source` that no earlier COPY INTO loaded into it. `sourceData` reads the source; when the
 * command runs, the listing of each of its file relations is replaced by a [[CopyIntoFileIndex]]
 * that skips the files recorded in the table's COPY INTO store ([[CopyIntoRocksDB]]). The rows
 * are written by the transaction as the table's columns (by name, cast to their types), and the
 * files loaded are recorded in the store, whose version commits with the new files.
 *
 * @param source the location of the files to load
 * @param sourceData the query that reads the files of `source`
 * @param formatOptions the options of the source's file format
 * @param validationSize with VALIDATE, the number of rows to read and check; nothing is loaded
 */
case class CopyIntoCommandEdge(
    targetDeltaRelation: DataSourceV2Relation,
    source: String,
    sourceData: LogicalPlan,
    formatOptions: Map[String, String],
    validationSize: Option[Int] = None) extends LeafRunnableCommand with DeltaCommand {

  /** The target table. */
  def targetDeltaTable: DeltaTableV2 = targetDeltaRelation.table.asInstanceOf[DeltaTableV2]

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val deltaLog = targetDeltaTable.deltaLog
    val txn = deltaLog.startTransaction()
    if (txn.readVersion < 0) {
      throw DeltaErrors.notADeltaTableException(targetDeltaTable.name())
    }
    CopyIntoRocksDB.withDeduplicator(sparkSession, txn) { deduplicator =>
      val newFilesData = sourceData.transform {
        case l @ LogicalRelation(relation: HadoopFsRelation, _, _, _) =>
          val index = new CopyIntoFileIndex(deduplicator, sparkSession,
            relation.location.rootPaths, formatOptions, Some(relation.dataSchema))
          l.copy(relation = relation.copy(location = index)(sparkSession))
      }
      val data = Dataset.ofRows(sparkSession, newFilesData)
      val files = data.inputFiles.map(f => new Path(new URI(f)).toString).toSeq
      validationSize match {
        case Some(numRows) =>
          data.limit(numRows).collect()
        case None if files.nonEmpty =>
          val schema = txn.metadata.schema
          val rows = data.select(schema.map(f => col(f.name).cast(f.dataType).as(f.name)): _*)
          val addFiles = txn.writeFiles(rows)
          val version = deduplicator.commit(files)
          val actions: Seq[Action] = addFiles :+ SetTransaction(
            CopyIntoRocksDB.TRANSACTION_APP_ID, version, Some(System.currentTimeMillis()))
          txn.commit(actions, DeltaOperations.CopyInto(files.size))
        case None =>
      }
    }
    Seq.empty[Row]
  }
}
