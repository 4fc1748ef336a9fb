package com.nortevik.sql.transaction.tahoe.fuzzer

import java.io.File

import scala.util.Random

import com.nortevik.sql.transaction.tahoe._
import com.nortevik.sql.transaction.tahoe.commands.optimize._
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.util.DeltaFileOperations
import io.delta.tables.{DeltaMergeBuilder, DeltaTable}

import org.apache.spark.sql.{Column, DataFrame, Row, SaveMode, SparkSession}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType
import org.apache.spark.util.{UtilsEdge => Utils}

/**
 * A workload represents operations to be performed on a table, the data organization of that
 * table and config settings.
 *
 * Workloads can be generated randomly, see Workload.generateWorkload.
 *
 * @param dataOrganization Either partitioned or unpartitioned, for partitioned tables we
 *                         partition by the partition_id column.
 * @param operations The list of operations to apply to the table.
 * @param configSettings Map of config flags that will be set when the workload runs.
 */
case class Workload(
    dataOrganization: Workload.DataOrganization,
    operations: List[Workload.UnpreparedOperation],
    configSettings: Map[String, String]) {

  /**
   * Write data to a Delta table at location.
   *
   * @param spark The current SparkSession.
   * @param generatedData Rows of data to write (see Data.INGEST_DATA_SCHEMA)
   * @param location Location to write to.
   * @return DeltaTable linking to the written data.
   */
  def writeData(
      spark: SparkSession,
      generatedData: Array[Row],
      location: String): DeltaTable = {
    val generatedDataFrame = {
      val rowRDD = spark.sparkContext.parallelize(generatedData)
      spark.createDataFrame(rowRDD, Data.INGEST_DATA_SCHEMA)
    }
    // Repartition by the fake file column so that rows of the same fake file are written
    // together.
    val reorganized = {
      // fake_file is only a grouping key and is dropped before writing. DATA_SCHEMA has no such
      // column.
      val fakeFileColumnIndex = Data.INGEST_DATA_SCHEMA.fieldIndex("fake_file")
      val numFiles = generatedData.map(_.getString(fakeFileColumnIndex)).toSet.size
      // Hash-repartitioning on fake_file keeps each fake file's rows in one partition. For
      // example, 3 distinct fake files give 15 partitions, and some of them stay empty.
      generatedDataFrame.repartition(5 * numFiles, col("fake_file"))
        .drop("fake_file")
    }

    // The table is created before the overwrite so that the schema and the partition_id
    // partitioning come from DATA_SCHEMA. They are not inferred from the written frame.
    val table = dataOrganization match {
      case Workload.DataOrganization.Unpartitioned =>
        DeltaTable.create().addColumns(Data.DATA_SCHEMA).location(location).execute()
      case Workload.DataOrganization.Partitioned =>
        DeltaTable.create()
          .addColumns(Data.DATA_SCHEMA)
          .partitionedBy("partition_id")
          .location(location).execute()
    }
    reorganized.write.format("delta").mode(SaveMode.Overwrite).save(location)
    table
  }
}

object Workload {
  // Maximum and minimum number of operations to be performed in a workload.
  final val MAX_NUM_OPERATIONS = 10
  final val MIN_NUM_OPERATIONS = 2

  /** Randomly generate a workload. */
  def generateWorkload(rand: Random): Workload = {
    // The order of draws from rand here (organization, count, operations, settings) fixes which
    // workload a given seed produces. Reordering these calls changes every workload generated for
    // that seed.
    val dataOrganization = DataOrganization.randomChoice(rand)
    val numOperations = Helpers.randomIntBetween(
      MIN_NUM_OPERATIONS,
      MAX_NUM_OPERATIONS, rand)

    val operations = generateOperations(numOperations, rand)
    val settings = ConfigSettings.randomValues(rand)
    Workload(dataOrganization, operations, settings)
  }

  /**
   * Table alias to be used for source in the merge command.
   */
  final val MERGE_SOURCE_TABLE_ALIAS = "src"

  /**
   * Table alias to be used for target in the merge command.
   */
  final val MERGE_TARGET_TABLE_ALIAS = "tgt"

  /**
   * Returns an equality comparison of the target table's data value with the given value.
   */
  def mergeTargetTableCondition(value: Int): Column =
    // The column is qualified with the target alias. It only resolves inside a merge whose target
    // is aliased MERGE_TARGET_TABLE_ALIAS.
    col(s"${MERGE_TARGET_TABLE_ALIAS}.data_value") === lit(value)

  /**
   * Command that can be applied to a DeltaTable.
   *
   * Some operations need to be prepared (e.g. by writing their source data) before
   * they can be executed, see PreparedOperation.
   */
  sealed trait UnpreparedOperation {
    def prepare(spark: SparkSession): PreparedOperation
  }

  /**
   * An operation that is ready to execute against a table located at `tablePath`.
   */
  sealed trait PreparedOperation {
    /** Apply the operation against the delta table located at tablePath. */
    def execute(spark: SparkSession, tablePath: String): Unit

    /** Cleans up any temporary state generated by the prepared operation. */
    def cleanup(spark: SparkSession): Unit = {}

    /**
     * Returns true if this operation has the same deterministic fields as another operation and
     * is of the same type.
     */
    def sameDeterministicParts(other: PreparedOperation): Boolean

    /** Return the name of the operation (derived from the class name). */
    def operationName: String = this.getClass.getSimpleName.stripSuffix("$")
  }

  /**
   * An operation that doesn't depend on the path and can always be applied to a table.
   */
  sealed trait AlwaysPreparedOperation extends UnpreparedOperation with PreparedOperation {
    /**
     * These operations need no source data, so preparing one returns the same instance. Equality
     * is plain case-class equality.
     */
    override def prepare(spark: SparkSession): PreparedOperation = this
    override def sameDeterministicParts(other: PreparedOperation): Boolean =
      this.equals(other)
  }

  /**
   * `DELETE FROM table WHERE condition`
   */
  final case class DeleteOperation(condition: Condition) extends AlwaysPreparedOperation {
    override def execute(spark: SparkSession, tablePath: String): Unit = {
      val deltaTable = DeltaTable.forPath(spark, tablePath)
      deltaTable.delete(condition.expression(tablePath))
    }
  }

  /**
   * Represents a MERGE operation.
   */
  final case class MergeOperation(
      mergeCondition: Column,
      deleteConditions: Seq[Column],
      updateConditions: Seq[Column],
      insertIfNotExists: Boolean,
      sourceRows: Seq[Row]
  ) extends UnpreparedOperation {
    override def prepare(spark: SparkSession): PreparedOperation = {
      // A new temp directory is made on every prepare call, so two preparations of the same
      // MergeOperation differ only in sourceTablePath. cleanup deletes the directory.
      val srcDir = Utils.createTempDir().getCanonicalFile
      val sourceRDD = spark.sparkContext.parallelize(sourceRows)
      val sourceDf = spark.createDataFrame(sourceRDD, Data.MERGE_SOURCE_SCHEMA)
      sourceDf.write.format("delta").mode(SaveMode.Overwrite).save(srcDir.toString)

      PreparedMergeOperation(
        mergeCondition, deleteConditions, updateConditions, insertIfNotExists, sourceRows, srcDir)
    }
  }

  /**
   * A MERGE operation that has been prepared and has a temporary directory for source data.
   */
  final case class PreparedMergeOperation(
      mergeCondition: Column,
      deleteConditions: Seq[Column],
      updateConditions: Seq[Column],
      insertIfNotExists: Boolean,
      sourceRows: Seq[Row],
      sourceTablePath: File
  ) extends PreparedOperation {
    override def execute(spark: SparkSession, tablePath: String): Unit = {
      val targetTable = DeltaTable.forPath(spark, tablePath)
      val sourceDF = DeltaTable.forPath(spark, sourceTablePath.toString).toDF

      // Delete clauses are added before update clauses, and matched clauses are evaluated in the
      // order they were added. Delete and update conditions come from disjoint value sets, so a
      // target row matches at most one of them.
      var mergeBuilder: DeltaMergeBuilder =
        targetTable.alias(MERGE_TARGET_TABLE_ALIAS)
          .merge(sourceDF.alias(MERGE_SOURCE_TABLE_ALIAS), mergeCondition)
      deleteConditions.foreach { condition =>
        mergeBuilder = mergeBuilder.whenMatched(condition).delete()
      }
      updateConditions.foreach { condition =>
        mergeBuilder = mergeBuilder.whenMatched(condition).update(MERGE_UPDATE_MAP)
      }
      if (insertIfNotExists) {
        mergeBuilder = mergeBuilder.whenNotMatched().insert(MERGE_UPDATE_MAP)
      }
      mergeBuilder.execute()
    }

    override def cleanup(spark: SparkSession): Unit = {
      Utils.deleteRecursively(sourceTablePath)
    }

    /**
     * Compares all fields except the temporary source table path, which differs between
     * otherwise identical merge operations.
     */
    override def sameDeterministicParts(other: PreparedOperation): Boolean =
      other match {
        case otherMergeOp: PreparedMergeOperation =>
          // For equality check don't consider the temporary path to have an effect.
          this.copy(sourceTablePath = null) == otherMergeOp.copy(sourceTablePath = null)
        case _ => false // diff types
      }
  }

  /**
   * Map used in MERGE for both the insert and update column mappings, will generate the equivalent
   * of `SET tgt.partition_id = src.partition_id, tgt.data_value = src.new_value` for updates and
   * `INSERT (tgt.partition_id, tgt.data_value) VALUES (src.partition_id, src.new_value)` for
   * inserts.
   */
  final val MERGE_UPDATE_MAP: Map[String, Column] = Map(
    "partition_id" -> col(s"${MERGE_SOURCE_TABLE_ALIAS}.partition_id"),
    "data_value" -> col(s"${MERGE_SOURCE_TABLE_ALIAS}.new_value")
  )

  /**
   * Run auto compaction on the files matching the conditions. If no files need compaction,
   * an empty commit is made instead.
   */
  final case class AutoCompactOperation(
      condition: Condition,
      secondaryCondition: Option[Condition]
  ) extends AlwaysPreparedOperation {
    def getAutoCompactionBins(
        spark: SparkSession,
        snapshot: Snapshot): Seq[Set[String]] = {
      def findFilesToCompact(
          cond: Condition,
          snapshot: Snapshot,
          readAtSnapshot: DataFrame): Seq[Set[String]] = {
        val tablePath = snapshot.deltaLog.dataPath.toString
        // Partition values are grouped as strings, and a null partition maps to "". A null and an
        // empty partition therefore share one bin. An unpartitioned table always yields a single
        // bin.
        val partitionValues =
          if (snapshot.metadata.partitionColumns.nonEmpty) {
            val partitionColAsString = col("partition_id").cast(StringType)
            when(partitionColAsString.isNull, lit("")).otherwise(partitionColAsString)
          } else {
            lit("") // no partitioning
          }
        import com.nortevik.sql.transaction.tahoe.implicits._
        // Group by partition values and collect files that match `cond` into bins for each
        // partition.
        readAtSnapshot
          .select(input_file_name().as("fileName"), partitionValues)
          .where(cond.expression(tablePath))
          .dropDuplicates()
          .as[(String, String)]
          .collect()
          .groupBy(_._2)
          .map { case (k, v) => k -> v.map(_._1).toSet }
          .values
          .toSeq
          .map(_.map { file =>
            // The path is made absolute so that it compares equal to the paths rebuilt from
            // allFiles in addCompactionTask.
            DeltaFileOperations.absolutePath(snapshot.deltaLog.dataPath.toString, file).toString
          })
      }
      val tablePath = snapshot.deltaLog.dataPath.toString

      // The read is pinned to the transaction's snapshot version. This keeps the bins limited to
      // files that txn.snapshot.allFiles can resolve later in execute.
      val readAtSnapshot = spark.read.format("delta").option("versionAsOf", snapshot.version)
        .load(tablePath)

      // A bin with fewer than 2 files has nothing to merge, so it is dropped.
      val primaryFileGroupsForCompaction =
        findFilesToCompact(condition, snapshot, readAtSnapshot)
          .filter(_.size >= 2) // Remove files that will not be compacted

      val allPrimaryFilesForCompaction = primaryFileGroupsForCompaction.flatten

      // Find files matching the optional secondary condition.
      val secondaryFilesToCompact = secondaryCondition
        .map(cond => findFilesToCompact(cond, snapshot, readAtSnapshot))
        .getOrElse(Nil)

      // Remove already compacted files
      val secondaryFileGroupsForCompaction = secondaryFilesToCompact
        .map(bin => bin -- allPrimaryFilesForCompaction)
        .filter(_.size >= 2) // Remove files that will not be compacted

      primaryFileGroupsForCompaction ++ secondaryFileGroupsForCompaction
    }

    override def execute(spark: SparkSession, tablePath: String): Unit = {
      val deltaLog = DeltaLog.forTable(spark, tablePath)
      val txn = deltaLog.startTransaction()
      val compactionBins = getAutoCompactionBins(spark, snapshot = txn.snapshot)
      // If nothing qualifies for compaction, the operation still produces a commit, but an empty
      // one.
      if (compactionBins.isEmpty) {
        txn.commit(Nil, DeltaOperations.ManualUpdate)
      } else {
        var tasks: List[CompactionTask] = Nil
        def addCompactionTask(filesToCompact: Set[String]): Unit = {
          // Empty bins add no task.
          if (filesToCompact.isEmpty) return
          val fileEntriesToCompact =
            // Only snapshot entries whose absolute path is in the bin are kept. The require below
            // fails if any binned file has no entry in txn.snapshot.
            txn.snapshot.allFiles.collect().filter { f =>
              val file = DeltaFileOperations.absolutePath(deltaLog.dataPath.toString, f.path)
              filesToCompact.contains(file.toString)
            }
          // The compacted entries are registered as read by this transaction before the task is
          // built.
          txn.withFilesRead(fileEntriesToCompact)
          require(fileEntriesToCompact.size == filesToCompact.size)
          // Tasks are prepended, so they end up in reverse bin order.
          tasks = CompactionTask(fileEntriesToCompact, None) :: tasks
        }
        for (bin <- compactionBins) {
          addCompactionTask(bin)
        }
        val operation =
          DeltaOperations.Optimize(Nil, Nil, -1, true)
        val batch = OptimizeBatch(tasks, Map.empty, Map.empty, operation)
        val optimizeStats = OptimizeStats()
        val executor = new OptimizeExecutor(
          spark, txn, OptimizeMode.AutoCompaction(),
          optimizeStats, FileMetadataMaterializationTracker.noopTracker, 1)
        executor.executeBatch(batch, 0, "Fuzz Testing Batch", System.currentTimeMillis())
      }
    }
  }

  /**
   * OPTIMIZE the table through SQL.
   */
  final case class OptimizeOperation() extends AlwaysPreparedOperation {
    override def execute(spark: SparkSession, tablePath: String): Unit = {
      spark.sql(s"OPTIMIZE delta.`${tablePath}`")
    }
  }

  /**
   * REORG ... APPLY (PURGE) the table through SQL.
   */
  final case class ReorgPurgeOperation() extends AlwaysPreparedOperation {
    override def execute(spark: SparkSession, tablePath: String): Unit = {
      spark.sql(s"REORG TABLE delta.`${tablePath}` APPLY (PURGE)")
    }
  }

  /**
   * `UPDATE table WHERE condition SET replacement`
   */
  final case class UpdateOperation(condition: Condition, replacement: Replacement) extends
      AlwaysPreparedOperation {
    override def execute(spark: SparkSession, tablePath: String): Unit = {
      val deltaTable = DeltaTable.forPath(spark, tablePath)
      deltaTable.update(condition.expression(tablePath), replacement.toMap)
    }
  }

  /**
   * Perform a blind append by writing the provided rows to the table as a series of new files.
   */
  final case class BlindAppendOperation(rows: Seq[Row]) extends AlwaysPreparedOperation {
    override def execute(spark: SparkSession, tablePath: String): Unit = {
      val sourceDf = {
        val sourceRDD = spark.sparkContext.parallelize(rows)
        spark.createDataFrame(sourceRDD, Data.INGEST_DATA_SCHEMA)
      }

      val reorganized = {
        val fakeFileColumnIndex = Data.INGEST_DATA_SCHEMA.fieldIndex("fake_file")
        val numFiles = rows.map(_.getString(fakeFileColumnIndex)).toSet.size
        // The extra partition keeps the count positive for an empty append. BlindAppend.generate
        // can return Nil rows, and then 5 * 0 + 1 = 1 partition.
        sourceDf.repartition(5 * numFiles + 1, col("fake_file")).drop("fake_file")
      }

      reorganized.write.format("delta").mode(SaveMode.Append).save(tablePath)
    }
  }

  /** An operation that will create an empty commit. */
  case object EmptyOperation extends AlwaysPreparedOperation {
    override def execute(spark: SparkSession, tablePath: String): Unit = {
      val deltaLog = DeltaLog.forTable(spark, tablePath)
      val txn = deltaLog.startTransaction()
      txn.commit(Nil, DeltaOperations.ManualUpdate)
    }
  }

  /** Types of operations that we can generate. */
  sealed trait OperationType {
    def generate(rand: Random): Workload.UnpreparedOperation
  }

  object OperationType {
    final val MERGE_SOURCE_TABLE_MIN_ROW_COUNT = 2
    final val MERGE_SOURCE_TABLE_MAX_ROW_COUNT = 4
    final val BLIND_APPEND_MAX_ROW_COUNT = 8

    case object Delete extends OperationType {
      override def generate(rand: Random): Workload.UnpreparedOperation = {
        val conditionType = Helpers.randomValue(ConditionType.values, rand)
        val condition = conditionType.generate(rand)
        DeleteOperation(condition)
      }
    }

    case object Update extends OperationType {
      override def generate(rand: Random): Workload.UnpreparedOperation = {
        val conditionType = Helpers.randomValue(ConditionType.values, rand)
        val condition = conditionType.generate(rand)
        val replacementType = Helpers.randomValue(ReplaceType.values, rand)
        val replacement = replacementType.generate(rand)
        UpdateOperation(condition, replacement)
      }
    }

    case object BlindAppend extends OperationType {
      override def generate(rand: Random): Workload.UnpreparedOperation = {
        val partitionValues = Data.PARTITION_RANGE.toArray
        val numRowsToAppend = Helpers.randomIntBetween(
          0,
          OperationType.BLIND_APPEND_MAX_ROW_COUNT, rand)
        // A zero count gives an append with no rows, which writes no data.
        if (numRowsToAppend == 0) return BlindAppendOperation(Nil)

        // Between 0 and all of the rows take values inside DATA_RANGE. The rest are drawn from a
        // range that cannot match existing data.
        val numRowsWithinDataRange = Helpers.randomIntBetween(
          0,
          numRowsToAppend, rand)
        val numRowsOutsideDataRange = numRowsToAppend - numRowsWithinDataRange

        val inRangeDataValues = (1 to numRowsWithinDataRange).map { _ =>
          Helpers.randomValue(Data.DATA_RANGE.toArray, rand)
        }

        // This shifts the range up by its own size, so the two never overlap. For example, a range
        // 1 to 4 becomes 5 to 8.
        val rangeBeyondDataRange =
          Data.DATA_RANGE.map(_ + Data.DATA_RANGE.size).toArray

        val outsideRangeDataValues = (1 to numRowsOutsideDataRange).map{ _ =>
          Helpers.randomValue(rangeBeyondDataRange, rand)
        }

        val newDataToAppend = rand.shuffle(inRangeDataValues ++ outsideRangeDataValues)

        // Values go in pairs. A pair can be split into two fake files, each with its own random
        // partition, or kept in one file with one partition. A trailing single value is never
        // split.
        val groupSize = 2

        val sourceRows = newDataToAppend
          .grouped(groupSize)
          .zipWithIndex
          .flatMap { case (dataValues, index) =>
            val createSeparateFile =
              dataValues.size > 1 && rand.nextBoolean() // Create separate files
            if (createSeparateFile) {
              dataValues.zipWithIndex.map { case (dataValue, valueIndex) =>
                val partitionValue = Helpers.randomValue(partitionValues, rand)
                // Multiplying the group index by groupSize keeps names unique across groups. Group
                // 3 uses file6 and file7 when split, and file6 alone when kept together.
                val fakeFileName = s"file${groupSize * index + valueIndex}"
                Row(fakeFileName, dataValue, partitionValue)
              }
            } else {
              val partitionValue = Helpers.randomValue(partitionValues, rand)
              val fakeFileName = s"file${groupSize * index}"
              dataValues.map { v => Row(fakeFileName, v, partitionValue) }
            }
          }.toList

        BlindAppendOperation(sourceRows)
      }
    }

    case object Merge extends OperationType {
      override def generate(rand: Random): Workload.UnpreparedOperation = {
        val partitionValues = Data.PARTITION_RANGE.toArray
        // Partition-only merge conditions are not used.
        val mergeConditionType = Helpers.randomValue(ConditionType.mergeAllowedValues, rand)

        // Randomly enable update/delete actions. Insert actions are always enabled when there
        // are no update/delete actions, otherwise they are enabled randomly too.
        val hasDeletes = rand.nextBoolean()
        val hasUpdates = rand.nextBoolean()
        // If both delete and update are off, inserts are forced on, so every generated merge has
        // at least one clause.
        val hasInserts =
          if (!hasDeletes && !hasUpdates) {
            true
          } else {
            rand.nextBoolean()
          }
        var deleteConditions: List[Column] = Nil
        var updateConditions: List[Column] = Nil

        val dataValues = Helpers.randomUpToNFrom(
          Data.DATA_RANGE,
          OperationType.MERGE_SOURCE_TABLE_MAX_ROW_COUNT, rand,
          minNumber = OperationType.MERGE_SOURCE_TABLE_MIN_ROW_COUNT).toList
        // splitAt gives the smaller half to deletes, so the two sets are disjoint. For example, 3
        // values give 1 delete value and 2 update values.
        val (deleteValues, updateValues) = dataValues.splitAt(dataValues.size / 2)

        val permutation = Helpers.dataPermutation(Data.DATA_RANGE, rand)
        // The third field is the permuted value that MERGE_UPDATE_MAP writes as data_value. Its
        // value stays within DATA_RANGE.
        val sourceRows = dataValues.map { dataValue =>
          Row(dataValue, Helpers.randomValue(partitionValues, rand),
            permutation.mapping(dataValue))
        }

        if (hasDeletes) {
          // Conditions are prepended, so they are evaluated in reverse value order.
          deleteConditions :::= deleteValues.map(value => mergeTargetTableCondition(value))
        }
        if (hasUpdates) {
          updateConditions :::= updateValues.map(value => mergeTargetTableCondition(value))
        }

        MergeOperation(
          mergeConditionType.mergeCondition, deleteConditions, updateConditions,
          hasInserts, sourceRows)
      }
    }

    case object AutoCompact extends OperationType {
      override def generate(rand: Random): Workload.UnpreparedOperation = {
        // Auto compaction only uses data column conditions.
        val conditionType = ConditionType.DataColumn
        val condition = conditionType.generate(rand)
        if (rand.nextBoolean()) {
          AutoCompactOperation(condition, None)
        } else {
          val secondaryConditionType = ConditionType.DataColumn
          val secondaryCondition = secondaryConditionType.generate(rand)
          AutoCompactOperation(condition, Some(secondaryCondition))
        }
      }
    }

    case object Empty extends OperationType {
      override def generate(rand: Random): Workload.UnpreparedOperation =
        EmptyOperation
    }

    case object Optimize extends OperationType {
      override def generate(rand: Random): Workload.UnpreparedOperation =
        OptimizeOperation()
    }

    case object ReorgPurge extends OperationType {
      override def generate(rand: Random): Workload.UnpreparedOperation =
        ReorgPurgeOperation()
    }

    /**
     * AutoCompact, Optimize and ReorgPurge are left out on purpose. They only appear through
     * generateDataReorgOperation, right after another operation.
     */
    val values: Array[OperationType] = Array(Delete, Merge, Update, Empty, BlindAppend)
  }

  /** Trait for conditions of an operation. Can generate a valid Spark SQL expression. */
  trait Condition {
    def expression(tablePath: String): Column
  }

  /** A simple condition. Just wraps a Spark SQL expression. */
  case class SimpleCondition(condExpr: Column) extends Condition {
    override def expression(tablePath: String): Column = condExpr
  }

  /** A condition that contains a subquery. */
  case class SubQueryCondition(condExpr: Column) extends Condition {
    override def expression(tablePath: String): Column = {
      // The subquery maps each matching value to its successor and wraps at the top of the range.
      // With min 1 and max 4, 4 maps to MOD(4, 4) + 1 = 1, and 2 maps to MOD(2, 4) + 1 = 3.
      val dataMax = Data.DATA_RANGE.last
      val dataMin = Data.DATA_RANGE.head
      // Selects the rows whose data value follows (wrapping around the data range) the data
      // value of a row matching `condExpr`, using a subquery on the same table.
      expr(
       s"""data_value IN
         |(SELECT MOD(data_value - $dataMin + 1, $dataMax - $dataMin + 1) + $dataMin
         |  FROM delta.`$tablePath`
         |  WHERE ${condExpr.expr.sql})""".stripMargin)
    }
  }

  /** Trait for generating different types of conditions. */
  sealed trait ConditionType {
    def generate(rand: Random): Condition
    /** Condition to be used when this condition type is used in a merge operation. */
    def mergeCondition: Column
  }

  object ConditionType {
    case object DataColumn extends ConditionType {
      override def generate(rand: Random): SimpleCondition =
        SimpleCondition(
          col("data_value").isInCollection(Helpers.randomUpToNFrom(Data.DATA_RANGE, 2, rand)))

      override val mergeCondition: Column = {
        col(s"${MERGE_TARGET_TABLE_ALIAS}.data_value") ===
          col(s"${MERGE_SOURCE_TABLE_ALIAS}.data_value")
      }
    }

    case object PartitionColumn extends ConditionType {
      override def generate(rand: Random): SimpleCondition =
        SimpleCondition(col("partition_id")
          .isInCollection(Helpers.randomUpToNFrom(Data.PARTITION_RANGE, 2, rand)))

      override val mergeCondition: Column = {
        col(s"${MERGE_TARGET_TABLE_ALIAS}.partition_id") ===
          col(s"${MERGE_SOURCE_TABLE_ALIAS}.partition_id")
      }
    }

    case object BothColumns extends ConditionType {
      override def generate(rand: Random): SimpleCondition = {
        SimpleCondition(
          DataColumn.generate(rand).condExpr.and(
            PartitionColumn.generate(rand).condExpr))
      }

      override val mergeCondition: Column = {
        DataColumn.mergeCondition.and(PartitionColumn.mergeCondition)
      }
    }

    case object SubQuery extends ConditionType {
      override def generate(rand: Random): SubQueryCondition =
        SubQueryCondition(DataColumn.generate(rand).condExpr)

      /**
       * SubQuery is not in mergeAllowedValues, so this is never called by Merge.generate.
       */
      override def mergeCondition: Column = throw new UnsupportedOperationException
    }

    /** Subset of condition types that are allowed in merge. */
    val mergeAllowedValues: Array[ConditionType] = Array(DataColumn, BothColumns)

    val values: Array[ConditionType] = Array(DataColumn, PartitionColumn, BothColumns, SubQuery)
  }

  /** Trait for replacements in an update. */
  trait Replacement {
    def toMap: Map[String, Column]
  }
  case class MultipleReplacements(replacements: SingleReplacement*) extends Replacement {
    override def toMap: Map[String, Column] =
      // If two replacements share a column name, the later one wins. BothColumns uses distinct
      // columns.
      replacements.map(r => r.columnName -> r.updateExpr).toMap
  }
  case class SingleReplacement(columnName: String, updateExpr: Column) extends Replacement {
    override def toMap: Map[String, Column] = Map(columnName -> updateExpr)
  }

  /** Trait for generating different types of replacements. */
  sealed trait ReplaceType {
    def generate(rand: Random): Replacement
  }
  object ReplaceType {
    case object DataColumn extends ReplaceType {
      override def generate(rand: Random): SingleReplacement =
        SingleReplacement(
          "data_value",
          Helpers.dataPermutation(Data.DATA_RANGE, rand).toCaseExpression(col("data_value")))
    }
    case object PartitionColumn extends ReplaceType {
      override def generate(rand: Random): SingleReplacement =
        SingleReplacement(
          "partition_id",
          Helpers.dataPermutation(Data.PARTITION_RANGE, rand)
            .toCaseExpression(col("partition_id")))
    }
    case object BothColumns extends ReplaceType {
      override def generate(rand: Random): Replacement =
        MultipleReplacements(
          DataColumn.generate(rand),
          PartitionColumn.generate(rand))
    }

    val values: Array[ReplaceType] = Array(DataColumn, PartitionColumn, BothColumns)
  }

  /**
   * Generate `num` random operations, each randomly followed by a data reorganization
   * operation.
   */
  def generateOperations(num: Int, rand: Random): List[UnpreparedOperation] = {
    // All operations are drawn first and only then the reorg coin flips. Interleaving the two
    // would change the workloads produced for a given seed.
    val operations = (1 to num).map(_ => generateOperation(rand)).toList
    operations.flatMap { op =>
      if (rand.nextBoolean()) {
        val reorg = generateDataReorgOperation(rand)
        op :: reorg :: Nil
      } else {
        op :: Nil
      }
    }
  }

  /** Generate a single operation of a random type. */
  def generateOperation(rand: Random): UnpreparedOperation = {
    val opType = Helpers.randomValue(OperationType.values, rand)
    opType.generate(rand)
  }

  /** Generate an auto compaction, optimize or reorg purge operation. */
  def generateDataReorgOperation(rand: Random): UnpreparedOperation = {
    // nextFloat is in [0, 1), so this gives about 50% auto compaction, 25% OPTIMIZE and 25% REORG
    // PURGE.
    val v = rand.nextFloat()
    if (v <= 0.5) {
      OperationType.AutoCompact.generate(rand)
    } else if (v < 0.75) {
      OptimizeOperation()
    } else {
      ReorgPurgeOperation()
    }
  }

  /** How the data of the table is organized. */
  sealed trait DataOrganization
  object DataOrganization {
    case object Partitioned extends DataOrganization
    case object Unpartitioned extends DataOrganization

    val values: Array[DataOrganization] = Array(Partitioned, Unpartitioned)
    def randomChoice(rand: Random): DataOrganization = Helpers.randomValue(values, rand)
  }

  object ConfigSettings {
    val booleanValues = Array(true, false)

    /**
     * Booleans become "true" or "false" to match the string map of config settings.
     */
    private def randomValue[T](values: Array[T], rand: Random): String =
      Helpers.randomValue(values, rand).toString

    /**
     * The argument order fixes the order of rand draws. Adding or reordering keys changes the
     * settings for an existing seed.
     */
    def randomValues(rand: Random): Map[String, String] = Map(
      DeltaSQLConf.DELTA_OPTIMIZE_WRITE_ENABLED.key -> randomValue(booleanValues, rand),
      DeltaSQLConf.MERGE_LOW_SHUFFLE_ENABLED.key -> randomValue(booleanValues, rand),
      DeltaSQLConf.MERGE_INSERT_ONLY_ENABLED.key -> randomValue(booleanValues, rand),
      DeltaSQLConf.MERGE_SKIP_DATA_WITH_MATCHED_PREDICATES.key -> randomValue(booleanValues, rand),
      DeltaSQLConf.MERGE_LOW_SHUFFLE_PERSISTENT_DELETION_VECTORS.key ->
        randomValue(booleanValues, rand),
      DeltaSQLConf.DELETE_USE_PERSISTENT_DELETION_VECTORS.key -> randomValue(booleanValues, rand),
      DeltaSQLConf.UPDATE_USE_PERSISTENT_DELETION_VECTORS.key -> randomValue(booleanValues, rand),
      DeltaSQLConf.DELTA_DELETION_VECTOR_TRANSFORMATIONS_ENABLED.key ->
        randomValue(booleanValues, rand),
      DeltaSQLConf.DELTA_DELETION_VECTOR_TRANSFORMATIONS_FOR_PURGE.key ->
        randomValue(booleanValues, rand),
      DeltaSQLConf.DELTA_DELETION_VECTOR_TRANSFORMATIONS_FOR_OPTIMIZE.key ->
        randomValue(booleanValues, rand),
      DeltaSQLConf.DELTA_DELETION_VECTOR_TRANSFORMATIONS_FOR_BT_AGAINST_COMPACTIONS.key ->
        randomValue(booleanValues, rand),
      DeltaSQLConf.DELTA_OPTIMIZE_KEEP_COMPACTION_INFO.key -> randomValue(booleanValues, rand),
      DeltaSQLConf.DELTA_TRANSACTION_ROLLBACKS_CAN_RESTORE_DELETION_VECTORS.key ->
        randomValue(booleanValues, rand)
    )
  }
}
