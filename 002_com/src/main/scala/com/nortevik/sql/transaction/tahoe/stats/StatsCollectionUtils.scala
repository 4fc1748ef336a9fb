package com.nortevik.sql.transaction.tahoe.stats

import java.net.URI

import com.nortevik.sql.transaction.tahoe.{DeltaColumnMapping, DeltaColumnMappingMode, NoMapping}
import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.util.DeltaFileOperations
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.{Column, Dataset, SparkSession}
import org.apache.spark.sql.functions.{col, count, input_file_name, lit, max, min, struct, sum,
  to_json, when}
import org.apache.spark.sql.types.{StructField, StructType}

object StatsCollectionUtils {

  /**
   * `addFiles` with the statistics of `statsSchema` (see [[StatisticsCollection]]) computed from
   * their rows: the files under `dataPath` are read with `dataSchema`, under the names that
   * `columnMappingMode` gives the columns in the files, and their rows aggregated file by file.
   * With `returnScanFileTags` the files keep the tags they were scanned with; without, they come
   * back without tags.
   */
  def computeStats(
      spark: SparkSession,
      hadoopConf: Configuration,
      dataPath: Path,
      addFiles: Dataset[AddFile],
      columnMappingMode: DeltaColumnMappingMode,
      dataSchema: StructType,
      statsSchema: StructType,
      returnScanFileTags: Boolean = true): Dataset[AddFile] = {
    import spark.implicits._
    val files = addFiles.collect()
    if (files.isEmpty) return addFiles
    val fs = dataPath.getFileSystem(hadoopConf)
    val qualifiedPaths = files.map { f =>
      f.path -> fs.makeQualified(DeltaFileOperations.absolutePath(dataPath.toString, f.path))
    }.toMap
    val physicalSchema =
      if (columnMappingMode == NoMapping) dataSchema else DeltaColumnMapping.renameColumns(dataSchema)
    val fileName = "_file_name_"
    val statsByFile = spark.read.schema(physicalSchema)
      .parquet(qualifiedPaths.values.map(_.toString).toSeq: _*)
      .groupBy(input_file_name().as(fileName))
      .agg(to_json(statsCollector(statsSchema)))
      .collect()
      .map(row => new URI(row.getString(0)).getPath -> row.getString(1))
      .toMap
    // A file without rows has no group: its stats count no records.
    val emptyStats = s"""{"${AddFile.NUM_RECORDS}":0}"""
    files.map { f =>
      f.copy(
        stats = statsByFile.getOrElse(qualifiedPaths(f.path).toUri.getPath, emptyStats),
        tags = if (returnScanFileTags) f.tags else null)
    }.toSeq.toDS()
  }

  /** The aggregate of the rows of a file into the struct `statsSchema`. */
  private def statsCollector(statsSchema: StructType): Column = {
    def columnsOf(schema: StructType, prefix: Seq[String])(
        aggregate: (Column, StructField) => Column): Seq[Column] = schema.map { f =>
      val path = prefix :+ f.name
      f.dataType match {
        case s: StructType => struct(columnsOf(s, path)(aggregate): _*).as(f.name)
        case _ => aggregate(col(path.map(n => s"`${n.replace("`", "``")}`").mkString(".")), f)
          .as(f.name)
      }
    }
    struct(statsSchema.map { f =>
      (f.name, f.dataType) match {
        case (StatisticsCollection.MIN, s: StructType) =>
          struct(columnsOf(s, Nil)((c, _) => min(c)): _*).as(f.name)
        case (StatisticsCollection.MAX, s: StructType) =>
          struct(columnsOf(s, Nil)((c, _) => max(c)): _*).as(f.name)
        case (StatisticsCollection.NULL_COUNT, s: StructType) =>
          struct(columnsOf(s, Nil)((c, _) => sum(when(c.isNull, 1L).otherwise(0L))): _*)
            .as(f.name)
        case (AddFile.NUM_RECORDS, _) => count(lit(1)).as(f.name)
        case _ => lit(null).cast(f.dataType).as(f.name)
      }
    }: _*)
  }
}
