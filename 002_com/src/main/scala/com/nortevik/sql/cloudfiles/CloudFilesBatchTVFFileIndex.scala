/*
 * Gives read_files a fixed set of already listed files as a Spark file index. The leaf file and
 * directory maps are built lazily from `files`, with no listing. `partitionSpec` narrows the
 * inferred partitioning to `partitionColumns` when they are set. `withExpectedPartitionColumns`
 * returns a new index rather than changing this one.
 */
package com.nortevik.sql.cloudfiles

import scala.collection.mutable

import com.nortevik.sql.cloudfiles.options.CloudFilesBatchTVFOptions
import org.apache.hadoop.fs.{FileStatus, Path}

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.GenericInternalRow
import org.apache.spark.sql.execution.datasources.{PartitionPath, PartitionSpec,
  SerializableFileStatus}
import org.apache.spark.sql.types.StructType

/**
 * The file index of a read_files relation: the files sampled under `rootPath`. With
 * `partitionColumns` set, only those of the inferred partition columns are kept.
 */
class CloudFilesBatchTVFFileIndex(
    spark: SparkSession,
    rootPath: Option[Path],
    files: Seq[SerializableFileStatus],
    options: CloudFilesBatchTVFOptions,
    userSpecifiedSchema: Option[StructType],
    partitionColumns: Option[Seq[String]] = None)
  extends CloudFilesFileIndexBase(
    spark, options.caseInsensitiveParams.originalMap, userSpecifiedSchema) {

  override def rootPaths: Seq[Path] = rootPath.toSeq

  override lazy val leafFiles: mutable.LinkedHashMap[Path, FileStatus] =
    // The map keeps the order of `files`; for a repeated path the later status replaces the
    // earlier one.
    mutable.LinkedHashMap(files.map(f => f.getPath -> (f: FileStatus)): _*)

  override lazy val leafDirToChildrenFiles: Map[Path, Array[FileStatus]] =
    // Groups files by parent directory: /a/x=1/f1 and /a/x=1/f2 share the key /a/x=1.
    files.map(f => f: FileStatus).toArray.groupBy(_.getPath.getParent)

  override lazy val partitionSpec: PartitionSpec = {
    val inferred = inferPartitioning()
    partitionColumns.map { columns =>
      val resolver = spark.sessionState.conf.resolver
      // Matching uses the session resolver, so case follows its sensitivity. Requested names that
      // were not inferred are dropped, and the kept columns stay in inferred order. For example,
      // inferred (x, y, z) and columns ("Z", "x") under a case-insensitive resolver keep (x, 0)
      // and (z, 2).
      val kept = inferred.partitionColumns.fields.zipWithIndex.filter { case (field, _) =>
        columns.exists(resolver(_, field.name))
      }
      PartitionSpec(
        StructType(kept.map(_._1)),
        inferred.partitions.map { case PartitionPath(values, path) =>
          // Rebuilds each row from the kept indexes: (1, "a", 7) becomes (1, 7).
          PartitionPath(
            new GenericInternalRow(kept.map { case (f, i) => values.get(i, f.dataType): Any }),
            path)
        })
    }.getOrElse(inferred)
  }

  /** The files were listed when the index was made. */
  override def refresh(): Unit = ()

  override def withExpectedPartitionColumns(columns: Array[String]): CloudFilesBatchTVFFileIndex =
    new CloudFilesBatchTVFFileIndex(
      spark, rootPath, files, options, userSpecifiedSchema, Some(columns.toSeq))
}
