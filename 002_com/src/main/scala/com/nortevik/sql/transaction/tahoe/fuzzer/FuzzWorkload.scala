/*
 * Generates and runs seeded random workloads against Delta tables to check that OPTIMIZE and auto
 * compaction leave table content unchanged. FuzzWorkload.generateWorkload builds random FuzzTable
 * schemas made of FuzzColumns plus a list of FuzzOperators, and FuzzExecutor creates every table
 * before applying each operator to all tables in order. FuzzColumn turns a column into SQL
 * fragments for generating, filtering and setting values, which FuzzTable uses for append, delete,
 * merge, update and optimize. Optimize steps run inside a guard that compares a
 * COUNT/MAX/MIN/hash-sum fingerprint before and after, and prints per-partition file details when
 * the fingerprints differ. The FuzzOptimizeType decides which optimize path and clauses run, and
 * bin-pack types replace the random operator list with repeated bin-pack steps.
 */
package com.nortevik.sql.transaction.tahoe.fuzzer

import scala.collection.mutable
import scala.util.Random

import com.nortevik.sql.transaction.tahoe.DeltaLog
import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import io.delta.tables.DeltaTable

import java.io.File
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.types._

/**
 * The two flags are read by FuzzTable.getZOrderClause and getPredicateClause to decide whether
 * OPTIMIZE gets a ZORDER BY and a WHERE clause. Both auto-compact types and PlainOptimize leave
 * both flags false.
 */
sealed trait FuzzOptimizeType {
  def hasZOrder : Boolean = false
  def hasPredicate : Boolean = false
}

case object PlainOptimize extends FuzzOptimizeType

case object PredicateOptimize extends FuzzOptimizeType {
  override def hasPredicate : Boolean = true
}

case object ZOrderOptimize extends FuzzOptimizeType {
  override def hasZOrder : Boolean = true
}

case object PredicateZOrderOptimize extends FuzzOptimizeType {
  override def hasZOrder : Boolean = true
  override def hasPredicate : Boolean = true
}

case object ExplicitAutoCompactOptimize extends FuzzOptimizeType

case object ImplicitAutoCompactOptimize extends FuzzOptimizeType

case object BinPackPlainOptimize extends FuzzOptimizeType

case object BinPackZOrderOptimize extends FuzzOptimizeType {
  override def hasZOrder : Boolean = true
}

case object BinPackPredicateOptimize extends FuzzOptimizeType {
  override def hasPredicate : Boolean = true
}

case object BinPackPredicateZOrderOptimize extends FuzzOptimizeType {
  override def hasZOrder : Boolean = true
  override def hasPredicate : Boolean = true
}

/**
 * Describes one generated column; values are derived from a range id, so the same id always maps
 * to the same value for a given column.
 */
case class FuzzColumn(name : String,
                      columnType : DataType,
                      isPartition : Boolean,
                      numDistinctPartitionValues : Int = 16) {
  private final val DATA_COLUMN_VALUE_RANGE : Int = 100 * 1000
  private final val DATE_COLUMN_VALUE_RANGE : Int = 100

  /**
   * Partition columns get few distinct values so that each partition holds several rows; date
   * columns stay within 100 day offsets; other data columns get 100000 distinct values.
   */
  val valueRange = if (isPartition) {
    numDistinctPartitionValues
  } else if (columnType == DateType) {
    DATE_COLUMN_VALUE_RANGE
  } else {
    DATA_COLUMN_VALUE_RANGE
  }

  /**
   * Builds the select expression that maps a range id to a column value by taking the id modulo
   * valueRange. For example, an Integer data column turns id 100005 into 5, and a Date column
   * turns id 250 into 50 days after the base date in the expression. Types other than the three
   * handled keep the raw id.
   */
  def projectClause(): String = {
    columnType match {
      case _: IntegerType => s"CAST((id) % ${valueRange} AS int) AS ${name}"
      case _: StringType => s"CAST((id) % ${valueRange} AS string) AS ${name}"
      case _: DateType => s"DATE_ADD('2021-01-01', CAST((id) % ${valueRange} AS int)) AS ${name}"
      case _ => s"id AS ${name}"
    }
  }

  /**
   * Draws two values in [0, valueRange) and orders them into a closed range, so draws of 40 and 7
   * give "name <= 40 AND name >= 7" with the matching casts. For StringType the comparison is made
   * on the cast strings, so it follows text order. Any other type yields a predicate that matches
   * every row.
   */
  def predicate(random : Random): String = {
    val randValueOne = random.nextInt(valueRange)
    val randValueTwo = random.nextInt(valueRange)
    val maxValue = Math.max(randValueOne, randValueTwo)
    val minValue = Math.min(randValueOne, randValueTwo)
    columnType match {
      case _: IntegerType => s"${name} <= CAST(${maxValue} AS int) AND " +
          s"${name} >= CAST(${minValue} AS int)"
      case _: StringType => s"${name} <= CAST(${maxValue} AS string) AND " +
          s"${name} >= CAST(${minValue} AS string)"
      case _: DateType => s"${name} <= DATE_ADD('2021-01-01', CAST(${maxValue} AS int)) AND " +
          s"${name} >= DATE_ADD('2021-01-01', CAST(${minValue} AS int))"
      case _ => "1 = 1"
    }
  }

  /**
   * Builds an assignment to one random value from the column's range. Other types assign the
   * column to itself, leaving it unchanged.
   */
  def setClause(random : Random): String = {
    val randValue = random.nextInt(valueRange)
    columnType match {
      case _: IntegerType => s"${name} = CAST(${randValue} AS int)"
      case _: StringType => s"${name} = CAST(${randValue} AS string)"
      case _: DateType => s"${name} = DATE_ADD('2021-01-01', CAST(${randValue} AS int))"
      case _ => s"${name} = ${name}"
    }
  }
}

/**
 * Drives all operations on one Delta table stored at location. The Random is shared with the
 * workload generator, so every draw here continues the seeded sequence.
 */
case class FuzzTable(random : Random,
                     location : File,
                     columns : Array[FuzzColumn],
                     workloadType : FuzzOptimizeType,
                     isJenkins : Boolean) {
  private val partitionColumns = columns.filter(_.isPartition)
  private val dataColumns = columns.filterNot(_.isPartition)
  private val partitionColumnNames = partitionColumns.map(_.name)
  private val projectClauses = columns.map(_.projectClause())
  // Aggregates used to compare the table content before and after a rewrite.
  private val consistentCheckProjectList =
    columns.map { column =>
      val name = column.name
      s"MAX($name) AS ${name}_MAX, " +
          s"MIN($name) AS ${name}_MIN, " +
          s"SUM(HASH($name)) AS ${name}_HASH_SUM"
    }.mkString(",")

  /**
   * When isJenkins is set, appends are tens of millions of rows spread over up to 10000 files;
   * otherwise 64 to 128 rows in 10 to 20 files.
   */
  private val MAX_APPEND_ROWS : Int = if (isJenkins) 100 * 1024 * 1000 else 128
  private val MIN_APPEND_ROWS : Int = if (isJenkins) 50 * 1024 * 1000 else 64
  private val NUM_APPEND_FILES_RANGES : Array[(Int, Int)] = if (isJenkins) {
    Array((10, 100), (101, 1000), (1001, 10000))
  } else {
    Array((10, 20))
  }
  /**
   * Bounds for the parent transaction runtime passed to explicit auto compaction: 10 seconds to 20
   * minutes, in milliseconds.
   */
  private final val MIN_AUTO_COMPACT_PARENT_TIME_MS : Int = 10 * 1000
  private final val MAX_AUTO_COMPACT_PARENT_TIME_MS : Int = 20 * 60 * 1000
  private final val CLONED_TABLE : String = "cloned_table"

  private def randomColumn() : FuzzColumn = Helpers.randomValue(columns, random)

  private def randomPartitionColumn() : FuzzColumn = Helpers.randomValue(partitionColumns, random)

  private def randomDataColumn() : FuzzColumn = Helpers.randomValue(dataColumns, random)

  /**
   * Returns the first column of this table, in declaration order, whose type matches; merge uses
   * it to pair target and source columns.
   */
  private def findSameTypeColumn(targetColumn : FuzzColumn) : Option[FuzzColumn] = {
    columns.find(_.columnType == targetColumn.columnType)
  }

  /**
   * One assignment per column, including partition columns, so an update can move rows between
   * partitions.
   */
  private def setValueClauses() : Array[String] = {
    columns.map(_.setClause(random))
  }

  /**
   * Creates an empty Delta table at location with every column and the partition columns; it has
   * to run before any append or SQL against the path.
   */
  def initializeTable(spark : SparkSession) : Unit = {
    var table = DeltaTable.create()
    for (column <- columns) {
      table = table.addColumn(column.name, column.columnType)
    }
    table.partitionedBy(partitionColumnNames : _*)
          .location(location.getPath)
          .execute()
  }

  /**
   * Writes rows for ids start until end, exclusive of end, spread over numFiles partitions of the
   * range, mapping ids to column values with projectClauses.
   */
  private def appendToTable(spark : SparkSession, start : Int, end : Int, numFiles : Int) : Unit = {
    spark.range(start, end, 1, numFiles)
        .selectExpr(projectClauses : _*)
        .write.partitionBy(partitionColumnNames: _*)
        .format("delta")
        .mode("append")
        .save(location.getPath)
  }

  /**
   * Only for ImplicitAutoCompactOptimize: copies the current table into cloned_table and then
   * appends the same id range to the copy with auto compaction turned off. It must run before
   * appendToTable, so the copy starts from the same state the real table had before its possibly
   * auto-compacted append.
   */
  private def appendToClonedTableWithoutAutoCompact(spark : SparkSession,
                                                    start : Int,
                                                    end : Int,
                                                    numFiles : Int) : Unit = {
    if (workloadType != ImplicitAutoCompactOptimize) {
      return
    }
    import com.nortevik.sql.util.SQLConfUtils
    SQLConfUtils.withSQLConf((DeltaSQLConf.DELTA_AUTO_COMPACT_ENABLED.key, "false")) {
      spark.conf.set(DeltaSQLConf.DELTA_AUTO_COMPACT_ENABLED.key, "false")
      spark.sql(s"CREATE OR REPLACE TABLE $CLONED_TABLE using delta " +
          s"as select * FROM delta.`$location`").collect()
      spark.range(start, end, 1, numFiles)
          .selectExpr(projectClauses : _*)
          .write
          .format("delta")
          .mode("append")
          .saveAsTable(CLONED_TABLE)
    }
  }

  /**
   * Compares the fingerprint of the non-compacted copy with the real table after the append. Any
   * difference fails the assert.
   */
  private def checkWithClonedTable(spark : SparkSession) : Unit = {
    if (workloadType != ImplicitAutoCompactOptimize) {
      return
    }
    val clonedRows = fetchConsistentCheckContent(spark, CLONED_TABLE)
    val tableRows = fetchConsistentCheckContent(spark, s"delta.`$location`")
    assert(clonedRows == tableRows)
  }

  /**
   * With a single configured range, that range is returned directly without drawing from random.
   */
  private def pickNumFileRange : (Int, Int) = {
    if (NUM_APPEND_FILES_RANGES.length == 1) {
      NUM_APPEND_FILES_RANGES.head
    } else {
      NUM_APPEND_FILES_RANGES(Helpers.randomIntBetween(0, NUM_APPEND_FILES_RANGES.length - 1,
        random))
    }
  }

  /**
   * The start id is drawn independently of earlier appends, so id ranges can overlap and add
   * duplicate values. For example, start 100 with 80 rows writes ids 100 to 179.
   */
  def append(spark : SparkSession) : Unit = {
    val (minFiles, maxFiles) = pickNumFileRange
    val numRows = Helpers.randomIntBetween(MIN_APPEND_ROWS, MAX_APPEND_ROWS, random)
    val numFiles = Helpers.randomIntBetween(minFiles, maxFiles, random)
    val start = random.nextInt(MAX_APPEND_ROWS)
    appendToClonedTableWithoutAutoCompact(spark, start, start + numRows, numFiles)
    appendToTable(spark, start, start + numRows, numFiles)
    checkWithClonedTable(spark)
  }

  /**
   * The predicate may target a partition or data column; if the drawn range matches no rows, the
   * delete changes nothing.
   */
  def delete(spark : SparkSession) : Unit = {
    val predicate = randomColumn().predicate(random)
    spark.sql(s"DELETE FROM delta.`$location` WHERE $predicate")
  }

  /**
   * Joins this table to sourceTable on every column that has a same-typed source column, ANDing
   * the equalities, and deletes matched target rows. For example, an Integer col_1 in the target
   * pairs with the first Integer column of the source. If no column types match, no MERGE is
   * issued.
   */
  def merge(sourceTable : FuzzTable, spark : SparkSession) : Unit = {
    var mergePredicates = Array.empty[String]
    for (column <- columns) {
      val predicate = sourceTable.findSameTypeColumn(column)
      if (predicate.isDefined) {
        val sourcePredicate = predicate.get
        mergePredicates = mergePredicates :+
            s"t.${column.name} = s.${sourcePredicate.name}"
      }
    }
    if (mergePredicates.nonEmpty) {
      spark.sql(
        s"""
           |MERGE INTO delta.`$location` t
           |USING delta.`${sourceTable.location}` s ON ${mergePredicates.mkString(" and ")}
           |WHEN MATCHED THEN DELETE""".stripMargin)
    }
  }

  /**
   * Every column is reassigned, but only the rows matching a range predicate on one random column
   * are changed.
   */
  def update(spark : SparkSession) : Unit = {
    val predicate = randomColumn().predicate(random)
    val setClause = setValueClauses().mkString(",")
    spark.sql(s"UPDATE delta.`$location` SET $setClause WHERE $predicate")
  }

  /**
   * Returns one row of COUNT(*) plus the per-column aggregates. Two tables with equal rows give
   * equal fingerprints, so row comparison stands in for comparing content.
   */
  private def fetchConsistentCheckContent(spark : SparkSession, tableName : String) : Row = {
    spark.sql(s"select COUNT(*), $consistentCheckProjectList FROM $tableName")
        .collect().head
  }

  /**
   * Runs optimizeCommand between two fingerprint reads. The file listing taken before the command
   * is kept so that, on a mismatch, files per partition can be compared with a second listing
   * taken afterwards. The diagnostics are printed before the assert fails the run.
   */
  private def tableContentGuard(spark : SparkSession)
                               (optimizeCommand : SparkSession => Unit) : Unit = {
    val deltaLog = DeltaLog.forTable(spark, location.getPath)
    val contentBeforeOptimize = fetchConsistentCheckContent(spark, s"delta.`$location`")
    val partitionFilesBeforeOptimize = groupFilesByPartitions(deltaLog.unsafeVolatileSnapshot
        .allFiles.collect())

    optimizeCommand(spark)

    val contentAfterOptimize = fetchConsistentCheckContent(spark, s"delta.`$location`")
    if (contentBeforeOptimize != contentAfterOptimize) {
      val partitionFilesAfterOptimize = groupFilesByPartitions(deltaLog.unsafeVolatileSnapshot
          .allFiles.collect())
      println("====================Optimize Anomaly Detected====================")
      val columnDefinitions = columns.map { column =>
        s"\t${column.name}:${column.columnType}:isPartitionCol=${column.isPartition}"
      }.mkString("\n")
      println(s"Table Definition: \n$columnDefinitions")
      println(s"Before Aggregation Result: $contentBeforeOptimize")
      println(s"After Aggregation Result: $contentAfterOptimize")
      printPartitionDifference(partitionFilesBeforeOptimize, partitionFilesAfterOptimize)
      assert(contentBeforeOptimize == contentAfterOptimize)
    }
  }

  /**
   * Keys files by their partition values joined as "name=value" pairs with "/", for example
   * "col_1=3/col_2=7". Files of an unpartitioned table all share the one key built from no pairs.
   */
  private def groupFilesByPartitions(allFiles : Array[AddFile]) :
  Map[String, Array[AddFile]] = {
    val partitionRows = mutable.HashMap[String, mutable.ArrayBuffer[AddFile]]()
    allFiles.foreach { addFile =>
      val partitionValues = addFile.partitionValues
      val partitionString = partitionValues.map(
        keyValue => s"${keyValue._1}=${keyValue._2}").toArray.mkString("/")
      partitionRows.get(partitionString) match {
        case Some(files) => files.append(addFile)
        case None => partitionRows.put(partitionString, mutable.ArrayBuffer(addFile))
      }
    }
    partitionRows.map(partition => (partition._1, partition._2.toArray)).toMap
  }

  /**
   * Sums numLogicalRecords per partition on each side; files without that statistic add nothing to
   * the sum. It reports partitions whose counts differ, and partitions present on only one side.
   */
  private def printPartitionDifference(
      partitionFilesBeforeOptimize : Map[String, Array[AddFile]],
      partitionFilesAfterOptimize : Map[String, Array[AddFile]]) : Unit = {
    partitionFilesBeforeOptimize.foreach {
      case (partition, filesBefore) =>
        partitionFilesAfterOptimize.get(partition) match {
          case Some(filesAfter) =>
            if (filesBefore.flatMap(_.numLogicalRecords).sum !=
                filesAfter.flatMap(_.numLogicalRecords).sum) {
              println(s"Partition $partition has different number of records after optimize.")
              println(s"Partition $partition detail before Optimize.")
              printOnePartition(partition, filesBefore)
              println(s"Partition $partition detail after Optimize.")
              printOnePartition(partition, filesAfter)
            }
          case None =>
            println(s"Partition $partition has different number of records after optimize.")
            println(s"Partition $partition detail before Optimize.")
            printOnePartition(partition, filesBefore)
            println(s"Partition $partition is empty after Optimize.")
        }
    }

    // In this pass, filesBefore binds the after-optimize files; only partitions missing from the
    // before listing are printed.
    partitionFilesAfterOptimize.foreach {
      case (partition, filesBefore) =>
        partitionFilesBeforeOptimize.get(partition) match {
          case Some(files) => // do nothing
          case None =>
            println(s"Partition $partition has different number of records after optimize.")
            println(s"Partition $partition is empty before Optimize.")
            println(s"Partition $partition detail after Optimize.")
            printOnePartition(partition, filesBefore)
        }
    }
  }

  /**
   * Summarizes one partition by record and file counts and by the number of distinct values of the
   * three z-cube tags, then prints every file with its tags.
   */
  private def printOnePartition(partition : String, addFiles : Array[AddFile]) : Unit = {
    val numRecords = addFiles.flatMap(_.numLogicalRecords).sum
    val numFiles = addFiles.length
    val zCubeIds = addFiles.flatMap(_.tag(AddFile.Tags.ZCUBE_ID)).distinct.length
    val numZCubeOrderBy = addFiles.flatMap(_.tag(AddFile.Tags.ZCUBE_ZORDER_BY)).distinct.length
    val numZCubeCurve = addFiles.flatMap(_.tag(AddFile.Tags.ZCUBE_ZORDER_CURVE)).distinct.length
    println(s"Partition: $partition has $numRecords records, $numFiles files, " +
        s"distinct $zCubeIds zCube distinct $numZCubeOrderBy ZCubeOrderBy, and " +
        s"$numZCubeCurve ZCubeCurve.")
    addFiles.foreach { addFile =>
      val tags = addFile.tags.map(keyValue => s"${keyValue._1}=${keyValue._2}")
          .toArray.mkString("/")
      println(s"Path: ${addFile.path}, ${addFile.numLogicalRecords.getOrElse(0L)} records, " +
          s"tags=$tags.")
    }
  }

  /**
   * Z-orders by a data column only. randomTable always leaves at least one data column, so the
   * random pick has a column to choose from.
   */
  private def getZOrderClause() : String = {
    if (workloadType.hasZOrder) {
      s"ZORDER BY (${randomDataColumn().name})"
    } else {
      ""
    }
  }

  /**
   * Predicates are drawn on partition columns only, so an unpartitioned table gets no WHERE clause
   * even when the type asks for one.
   */
  private def getPredicateClause() : String = {
    if (workloadType.hasPredicate && partitionColumns.length > 0) {
      s"WHERE ${randomPartitionColumn().predicate(random)}"
    } else {
      ""
    }
  }

  /**
   * Implicit auto compaction has nothing to do here because it runs during appends. Explicit auto
   * compaction invokes the compaction hook directly with a random parent runtime. Every other type
   * issues OPTIMIZE with the optional clauses, and all of these are wrapped in the content guard.
   */
  def optimize(spark : SparkSession) : Unit = {
    workloadType match {
      case ImplicitAutoCompactOptimize => return
      case ExplicitAutoCompactOptimize =>
        tableContentGuard(spark) { spark =>
          val deltaLog = DeltaLog.forTable(spark, location.getPath)
          val parentTxnRuntimeMs = Helpers.randomIntBetween(
            MIN_AUTO_COMPACT_PARENT_TIME_MS, MAX_AUTO_COMPACT_PARENT_TIME_MS, random)
          com.nortevik.sql.transaction.tahoe.hooks.AutoCompact.compact(
            spark,
            deltaLog,
            com.nortevik.sql.transaction.tahoe.commands.optimize.OptimizeContext(
              isAutoCompact = true,
              parentTxnRuntimeMs = parentTxnRuntimeMs
            )
          )
        }
      case _ =>
        val zOrderClause = getZOrderClause()
        val predicateClause = getPredicateClause()
        tableContentGuard(spark) { spark =>
          spark.sql(s"OPTIMIZE delta.`$location` $predicateClause $zOrderClause")
        }
    }
  }

  /**
   * Bin-packing optimize requires some special handling to trigger.
   * 1. Use special range to make files non-overlapping.
   * 2. Have at least two files in one partition so that we can trigger bin-pack
   * 3. Set the zCube min and target sizes to twice the largest file size.
   *
   * Optimize is run twice: once after both ranges are appended, and once more after
   * range two is appended again as a single file.
   */

  def binPackOptimize(spark: SparkSession) : Unit = {
    // Uses the same row and file-count draws as append, but places the ranges so they do not
    // overlap.
    val (minFiles, maxFiles) = pickNumFileRange
    val numRows = Helpers.randomIntBetween(MIN_APPEND_ROWS, MAX_APPEND_ROWS, random)
    val numFiles = Helpers.randomIntBetween(minFiles, maxFiles, random)

    // Setup Range One
    val rangeOneStart = random.nextInt(MAX_APPEND_ROWS)
    val rangeOneEnd = rangeOneStart + numRows
    // Range(1, 3) yields two elements, so range one is appended twice, which gives each partition
    // at least two files.
    Range(1, 3).foreach(_ => appendToTable(spark, rangeOneStart, rangeOneEnd, numFiles))

    // Setup Range Two
    val variations = Helpers.randomIntBetween(MIN_APPEND_ROWS, numRows + 16, random)
    val rangeTwoStart = rangeOneStart + numRows + variations
    val rangeTwoEnd = rangeTwoStart + numRows + variations
    Range(1, 3).foreach(_ => appendToTable(spark, rangeTwoStart, rangeTwoEnd, numFiles))

    val deltaLog = DeltaLog.forTable(spark, location.getPath)
    // Computed from the largest file present after all four appends, including files from earlier
    // iterations on the same table.
    val targetSize = (2 * deltaLog.unsafeVolatileSnapshot.allFiles.collect()
        .map(_.size).max).toString
    // Run Bin-pack optimize twice
    val zOrderClause = getZOrderClause()
    // Both clauses are drawn once and reused by both OPTIMIZE runs.
    val predicateClause = getPredicateClause()

    import com.nortevik.sql.util.SQLConfUtils
    // Only the first OPTIMIZE runs with the cube size settings. The second one runs after this
    // block.
    SQLConfUtils.withSQLConf(
      (DeltaSQLConf.DELTA_OPTIMIZE_ZORDER_MIN_CUBE_SIZE.key, targetSize),
      (DeltaSQLConf.DELTA_OPTIMIZE_ZORDER_TARGET_CUBE_SIZE.key, targetSize)) {
      tableContentGuard(spark) { spark =>
        spark.sql(s"OPTIMIZE tahoe.`$location` $predicateClause $zOrderClause")
      }
    }

    // Append range two once more as a single file
    appendToTable(spark, rangeTwoStart, rangeTwoEnd, 1)
    // The extra single-file append gives the second OPTIMIZE new files next to the output of the
    // first.
    tableContentGuard(spark) { spark =>
      spark.sql(s"OPTIMIZE tahoe.`$location` $predicateClause $zOrderClause")
    }
  }
}

/**
 * Holds the tables and the operator sequence; FuzzExecutor applies each operator to all tables in
 * order.
 */
case class FuzzWorkload(
  tables : Array[FuzzTable],
  operators : Array[FuzzOperator])

sealed trait FuzzOperator {
  def execute(spark : SparkSession, tables : Array[FuzzTable]) : Unit
}

object FuzzInitialize extends FuzzOperator {
  override def execute(spark : SparkSession, tables : Array[FuzzTable]) : Unit = {
    for (table <- tables) {
      table.initializeTable(spark)
    }
  }
}

object FuzzAppend extends FuzzOperator {
  override def execute(spark : SparkSession, tables : Array[FuzzTable]) : Unit = {
    for (table <- tables) {
      table.append(spark)
    }
  }
}

object FuzzDelete extends FuzzOperator {
  override def execute(spark : SparkSession, tables : Array[FuzzTable]) : Unit = {
    for (table <- tables) {
      table.delete(spark)
    }
  }
}

/**
 * Pairs tables in a ring: each table merges from the next one, and the last merges from the first.
 * It needs at least one table; a single table merges with itself.
 */
object FuzzMerge extends FuzzOperator {
  override def execute(spark : SparkSession, tables : Array[FuzzTable]) : Unit = {
    val lastIndex = tables.length - 1
    for (i <- 0 until lastIndex) {
      tables(i).merge(tables(i + 1), spark)
    }
    tables(lastIndex).merge(tables(0), spark)
  }
}

object FuzzUpdate extends FuzzOperator {
  override def execute(spark : SparkSession, tables : Array[FuzzTable]) : Unit = {
    for (table <- tables) {
      table.update(spark)
    }
  }
}

object FuzzOptimize extends FuzzOperator {
  override def execute(spark : SparkSession, tables : Array[FuzzTable]) : Unit = {
    for (table <- tables) {
      table.optimize(spark)
    }
  }
}

object FuzzBinPackOptimize extends FuzzOperator {
  /**
   * These four types are the ones for which generateWorkload builds a list made only of
   * FuzzBinPackOptimize steps.
   */
  private final val BIN_PACK_OPTIMIZE =
    Seq(BinPackZOrderOptimize, BinPackPredicateOptimize,
      BinPackPlainOptimize, BinPackPredicateZOrderOptimize)

  override def execute(spark : SparkSession, tables : Array[FuzzTable]) : Unit = {
    for (table <- tables) {
      table.binPackOptimize(spark)
    }
  }

  def matchWorkload(workloadType: FuzzOptimizeType): Boolean = {
    BIN_PACK_OPTIMIZE.contains(workloadType)
  }
}

object FuzzWorkload {
  /**
   * Only these three types are drawn, so each column uses one of the typed branches in FuzzColumn.
   */
  private final val COLUMN_TYPES = Seq(IntegerType, StringType, DateType)
  private final val MAX_NUM_COLUMNS = 16
  private final val MIN_NUM_COLUMNS = 8
  private final val MAX_NUM_PARTITIONS = 2
  private final val MIN_NUM_PARTITIONS = 1
  private final val COLUMN_NAME_PREFIX = "col_"
  private final val MAX_PARTITION_DISTINCT_VALUE : Int = 24
  private final val MIN_PARTITION_DISTINCT_VALUE : Int = 8

  /**
   * Operators that random workloads choose from; initialization and bin-pack steps are not in it.
   */
  final val OPERATORS : Array[FuzzOperator] = Array(
    FuzzAppend,
    FuzzDelete,
    FuzzMerge,
    FuzzUpdate,
    FuzzOptimize)

  /**
   * Partition columns are always the first columns, col_1 up to col_numPartitionCols. About half
   * of the tables are unpartitioned.
   */
  def randomTable(random : Random,
                  location : File,
                  workloadType : FuzzOptimizeType,
                  isJenkins : Boolean) : FuzzTable = {
    val numColumns = Helpers.randomIntBetween(MIN_NUM_COLUMNS, MAX_NUM_COLUMNS - 1, random)
    val isPartitioned = random.nextBoolean()
    val numPartitionCols = if (isPartitioned) {
      // Capping at numColumns - 1 always leaves at least one data column for Z-order.
      val maxPartitionColumns = Math.min(MAX_NUM_PARTITIONS, numColumns - 1)
      Helpers.randomIntBetween(MIN_NUM_PARTITIONS, maxPartitionColumns, random)
    } else {
      0
    }

    val columnDefinitions = (1 to numColumns).map { i =>
      val columnType = COLUMN_TYPES(random.nextInt(COLUMN_TYPES.size))
      if (i <= numPartitionCols) {
        val numDistinctPartitionValues =
          Helpers.randomIntBetween(MIN_PARTITION_DISTINCT_VALUE,
                                   MAX_PARTITION_DISTINCT_VALUE, random)
        FuzzColumn(COLUMN_NAME_PREFIX + i, columnType, isPartition = true,
          numDistinctPartitionValues)
      } else {
        FuzzColumn(COLUMN_NAME_PREFIX + i, columnType, isPartition = false)
      }
    }.toArray
    FuzzTable(random, location, columnDefinitions, workloadType, isJenkins)
  }

  /**
   * Each step picks one of the five operators uniformly and independently.
   */
  def randomOperation(random : Random, numOperations : Int) : Array[FuzzOperator] = {
    val numOperators = OPERATORS.length
    (1 to numOperations).map { _ =>
      val operatorId = random.nextInt(numOperators)
      OPERATORS(operatorId)
    }.toArray
  }

  def randomBinPackingOperations(numIterations : Int) : Array[FuzzOperator] = {
    (1 to numIterations).map(_ => FuzzBinPackOptimize).toArray
  }

  /**
   * One Random seeded with seed builds every table's schema and then the operator list, and the
   * tables keep drawing from it during execution. The same seed therefore gives the same tables
   * and operators. Bin-pack types build their list without drawing.
   */
  def generateWorkload(seed : Long,
                       locations : Array[File],
                       workloadType: FuzzOptimizeType,
                       numOperators : Int = 100,
                       isJenkins : Boolean = false)
                       : FuzzWorkload = {
    val random = new Random(seed)
    val fuzzTables = locations.map { location =>
      randomTable(random, location, workloadType, isJenkins)
    }
    val fuzzOperation = if (FuzzBinPackOptimize.matchWorkload(workloadType)) {
      randomBinPackingOperations(numOperators)
    } else {
      randomOperation(random, numOperators)
    }
    FuzzWorkload(fuzzTables, fuzzOperation)
  }
}

object FuzzExecutor {
  /**
   * Creates every table first, since the other operators expect existing tables, then runs the
   * operators in list order.
   */
  def execute(workload : FuzzWorkload, spark : SparkSession) : Unit = {
    FuzzInitialize.execute(spark, workload.tables)
    for (operation <- workload.operators) {
      operation.execute(spark, workload.tables)
    }
  }
}
