// Stand-in for what CSV schema inference reaches in the CSV data sources of the private Spark
// fork: `MultiLineCSVDataSource.createBaseRdd`, which stock Spark 3.4 keeps private (called here
// by reflection), and `TextInputCSVDataSource.createBaseDatasetWithFilePath`, which stock Spark
// lacks. Callers import `org.apache.spark.sql.execution.datasources.csv.{MultiLineCSVDataSourceEdge
// => MultiLineCSVDataSource, TextInputCSVDataSourceEdge => TextInputCSVDataSource}`.
package org.apache.spark.sql.execution.datasources.csv

import java.lang.reflect.InvocationTargetException

import org.apache.hadoop.fs.{FileStatus, Path}

import org.apache.spark.input.PortableDataStream
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Dataset, SparkSession}
import org.apache.spark.sql.catalyst.csv.CSVOptions
import org.apache.spark.sql.execution.datasources.DataSource
import org.apache.spark.sql.execution.datasources.text.TextFileFormat

object MultiLineCSVDataSourceEdge {

  private lazy val createBaseRddMethod = {
    val m = MultiLineCSVDataSource.getClass.getDeclaredMethod(
      "createBaseRdd", classOf[SparkSession], classOf[Seq[_]], classOf[CSVOptions])
    m.setAccessible(true)
    m
  }

  /** The input files, each as one stream. */
  def createBaseRdd(
      sparkSession: SparkSession,
      inputPaths: Seq[FileStatus],
      options: CSVOptions): RDD[PortableDataStream] = {
    try {
      createBaseRddMethod.invoke(MultiLineCSVDataSource, sparkSession, inputPaths, options)
        .asInstanceOf[RDD[PortableDataStream]]
    } catch {
      case e: InvocationTargetException => throw e.getCause
    }
  }
}

object TextInputCSVDataSourceEdge {

  /**
   * The lines of the input files, split as the files are split for reading, each with the URI of
   * its file (the form `new Path(path).toUri.toString` gives).
   */
  def createBaseDatasetWithFilePath(
      sparkSession: SparkSession,
      inputPaths: Seq[FileStatus],
      options: CSVOptions): Dataset[(String, String)] = {
    import sparkSession.implicits._
    val paths = inputPaths.map(_.getPath.toString)
    val lines = sparkSession.baseRelationToDataFrame(
      DataSource.apply(
        sparkSession,
        paths = paths,
        className = classOf[TextFileFormat].getName,
        options = options.parameters ++ Map(DataSource.GLOB_PATHS_KEY -> "false")
      ).resolveRelation(checkFilesExist = false))
    lines.select("value", "_metadata.file_path").as[(String, String)].map {
      case (line, filePath) => (line, new Path(new java.net.URI(filePath)).toUri.toString)
    }
  }
}
