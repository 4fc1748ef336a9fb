package com.nortevik.sql.transaction.tahoe.commands.rowindexsets

import com.nortevik.sql.catalyst.expressions.aggregation.BitmapAggregator
import com.nortevik.sql.transaction.tahoe.DeltaLog
import com.nortevik.sql.transaction.tahoe.OptimisticTransaction
import com.nortevik.sql.transaction.tahoe.actions.DeletionVectorDescriptor
import com.nortevik.sql.transaction.tahoe.deletionvectors.RoaringBitmapArrayFormat
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.util.{BitmapFilter, DeltaEncoder, JsonUtils}
import com.nortevik.sql.transaction.tahoe.util.Utils.getRandomPrefixLength
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.{Column, DataFrame, Dataset, Encoder, SparkSession}
import org.apache.spark.sql.catalyst.expressions.NamedExpression
import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{BinaryType, LongType}

import scala.collection.generic.Sizing

/**
 * Utilities to build a bitmap set representing rows of a file that need to be processed. Each
 * row is represented by a row index within the file.
 */
object RowIndexSetBuilder {

  /**
   * The explicit ids fix each value's id regardless of the order of declaration.
   */
  object RowIndexSetSource extends Enumeration {
    type Type = Value
    val NONE = Value(0)
    val SECONDARY_COLUMN = Value(1)
    val UNMERGED_PRIMARY = Value(2)
    val MERGED_PRIMARY_AND_SECONDARY = Value(3)
  }

  /**
   * Builds, for each target file, a bitmap over the primary row indexes of the given rows and
   * stores it. Optionally a bitmap over the secondary row indexes is built as well, and files
   * with duplicate secondary row indexes can be flagged.
   *
   * @param spark current SparkSession
   * @param target An input dataframe with one record per row, carrying the file name, the
   *               deletion vector id and the row index columns.
   * @param targetDeltaLog The underlying delta log we are operating on.
   * @param deltaTxn The transaction whose metadata is used when storing the bitmaps.
   * @param secondaryRowIndexSetSource Specifies where to get the secondary row indexes from.
   * @param tertiaryRowIndexSetSource Specifies where to get the tertiary row indexes from.
   * @param primaryRowIndexSetsToUpdate If given, a sequence of file paths with corresponding
   *                                    DeletionVectorDescriptors that replace the deletion vector
   *                                    id of each matched file.
   * @param detectDuplicateRowIds Whether to compute if a file contains duplicate row ids.
   * @param writeTimeMsMetric An optional metric to keep track of how long writing of the bitmap
   *                          takes.
   * @return Returns a Dataset with the stored row sets of each file.
   */
  def buildRowIndexSets(
      spark: SparkSession,
      target: DataFrame,
      targetDeltaLog: DeltaLog,
      deltaTxn: OptimisticTransaction,
      secondaryRowIndexSetSource: RowIndexSetSource.Type,
      tertiaryRowIndexSetSource: RowIndexSetSource.Type = RowIndexSetSource.NONE,
      primaryRowIndexSetsToUpdate: Option[Seq[FileToDvDescriptor]] = None,
      detectDuplicateRowIds: Boolean = true,
      writeTimeMsMetric: Option[SQLMetric] = None) : Dataset[RowIndexSetResult] = {

    // Only SECONDARY_COLUMN adds the secondary bitmap here; every other source is handled solely
    // by the storage mapper. The mixin order matters: WithDuplicateCount comes last, so its super
    // calls see the columns of WithSecondIndexSet.
    val rowIndexSet = (secondaryRowIndexSetSource, detectDuplicateRowIds) match {
      case (RowIndexSetSource.SECONDARY_COLUMN, true) =>
        new RowIndexSet(spark, target, targetDeltaLog, deltaTxn)
          with WithSecondIndexSet with WithDuplicateCount
      case (RowIndexSetSource.SECONDARY_COLUMN, false) =>
        new RowIndexSet(spark, target, targetDeltaLog, deltaTxn) with WithSecondIndexSet
      case (_, true) =>
        new RowIndexSet(spark, target, targetDeltaLog, deltaTxn) with WithDuplicateCount
      case (_, false) =>
        new RowIndexSet(spark, target, targetDeltaLog, deltaTxn)
    }
    rowIndexSet.computeResult(
      secondaryRowIndexSetSource, tertiaryRowIndexSetSource, primaryRowIndexSetsToUpdate,
      writeTimeMsMetric)
  }

  final val FILE_NAME_COL = "fileName"
  final val FILE_DV_ID_COL = "deletionVectorId"
  final val PRIMARY_ROW_INDEX_COLUMN = "primaryRowIndex"
  final val SECONDARY_ROW_INDEX_COLUMN = "secondaryRowIndex"

  // output column alias
  final private[tahoe] val FILE_HAS_DUPLICATE_ROW_IDS_COL = "fileHasDuplicateRowIds"
  /**
   * These aliases must equal the field names of RowIndexSetData, because the selected frame is
   * read back with as[RowIndexSetData], which matches columns by name.
   */
  final private val PRIMARY_ROWS_SET_COL = "primaryRowIndexSet"
  final private val PRIMARY_ROW_ID_COUNT_COL = "primaryRowIndexCount"
  final private val SECONDARY_ROW_SET_COL = "secondaryRowIndexSet"
  final private val SECONDARY_ROW_COUNT_COL = "secondaryRowCount"
  final private val FILE_IS_FULL_REPLACEMENT_CANDIDATE_COL = "fileIsFullReplacementCandidate"
  // auxiliary column alias
  final private val MAX_PRIMARY_ROW_ID_COL = "maxPrimaryRowIndexCol"
  final private val SECONDARY_ROW_ID_CARDINALITY_COL = "secondaryRowIndexCardinality"

  /*
   * A descriptor for which file to update with a deletion vector of the
   * given id.
   */
  case class FileToDvDescriptor(path: String, dvDescriptor: Option[DeletionVectorDescriptor])

  /**
   * This class builds a primary row set for each file. The resulting row indexes dataframe has
   * the following columns:
   * - `fileName`: The target root path of each file.
   * - `deletionVectorId`: For each data file, the state of any existing deletion vector.
   * - `fileIsFullReplacementCandidate`: Whether the primary row set covers every row index up
   *                                     to the highest one seen for the file.
   * - `fileHasDuplicateRowIds`: Whether duplicate row ids were found; false unless duplicate
   *                             detection is mixed in.
   * - `primaryRowIndexSet`: A binary representation of the primary row index set.
   * - `primaryRowIndexCount`: Cardinality of the primary row set.
   * - `secondaryRowIndexSet`: A binary representation of the secondary bitmap if that is built.
   * - `secondaryRowCount`: Row count of the file or cardinality of the secondary row set if that
   *                        is built.
   *
   * @param spark the spark session
   * @param target a data frame that has one record per row with file actions
   * @param targetDeltaLog The underlying delta log we are operating on.
   * @param deltaTxn The underlying delta log and snapshot we are operating on.
   */
  private class RowIndexSet(
      spark: SparkSession,
      target: DataFrame,
      targetDeltaLog: DeltaLog,
      deltaTxn: OptimisticTransaction) {

    /**
     * This is read from the session conf on first use. Enumeration.withName throws if the
     * configured name is not a known format.
     */
    lazy val serializationFormat = RoaringBitmapArrayFormat.withName(
        spark.conf.get(DeltaSQLConf.DELETION_VECTORS_SERIALIZATION_FORMAT))

    /**
     * Builds a set of row indexes in each file and stores it.
     *
     * @param secondaryRowIndexSetSource Specifies where to get the secondary row indexes from.
     * @param tertiaryRowIndexSetSource Specifies where to get the tertiary row indexes from.
     * @param primaryRowIndexSetsToUpdate If given, file paths with corresponding
     *                                    DeletionVectorDescriptors that replace the deletion
     *                                    vector id of each matched file.
     * @param writeTimeMsMetric An optional metric to keep track of writing the bitmaps.
     * @return A dataset with the stored row sets of each file.
     */
    final def computeResult(
        secondaryRowIndexSetSource: RowIndexSetSource.Type,
        tertiaryRowIndexSetSource: RowIndexSetSource.Type,
        primaryRowIndexSetsToUpdate: Option[Seq[FileToDvDescriptor]],
        writeTimeMsMetric: Option[SQLMetric] = None)
    : Dataset[RowIndexSetResult] = {

      // The result has one row per distinct pair of file name and existing deletion vector id. agg
      // needs at least one column, and the base list always has three.
      val rowSets = target
        .groupBy(col(FILE_NAME_COL), col(FILE_DV_ID_COL))
        .agg(aggColumns.head, aggColumns.tail: _*)
        .select(outputColumns: _*)

      val resultDf = primaryRowIndexSetsToUpdate match {
        case Some(filesToPrimaryDvDesc) => insertDvIds(rowSets, filesToPrimaryDvDesc)
        case None => rowSets}

      // Store the bitmaps and describe them by deletion vector descriptors.
      resultDf.as[RowIndexSetData].mapPartitions(
        bitmapStorageMapper(
          secondaryRowIndexSetSource, tertiaryRowIndexSetSource, writeTimeMsMetric)
      ).as[RowIndexSetResult]
    }

    /** Replace the deletion vector column of the input `DataFrame` with the given ones */
    private def insertDvIds(df: DataFrame, primaryRowIndexSetsToUpdate: Seq[FileToDvDescriptor])
    : DataFrame = {
      import spark.implicits._
      val filesToDvIds =
        primaryRowIndexSetsToUpdate
          .map(file => (file.path, file.dvDescriptor.map(JsonUtils.toJson(_))))
      val filesToPrimaryDvIdsDF =
        filesToDvIds.toDF(FILE_NAME_COL, FILE_DV_ID_COL)
      // This is an inner join. Files missing from the given list are dropped from the result, a
      // listed path with no rows yields nothing, and a path listed twice yields two rows.
      df.drop(FILE_DV_ID_COL).join(filesToPrimaryDvIdsDF, FILE_NAME_COL, "inner")
    }

    /**
     * Each bitmap aggregate yields a struct named by its alias; these helpers give the paths to
     * its cardinality and bitmap fields.
     */
    abstract class CardinalityAndBitmapStruct() {
      val name : String
      def cardinality : String = name + ".cardinality"
      def bitmap : String = name + ".bitmap"
    }

    /**
     * The primary and secondary structs need distinct names so that both aggregates can live in
     * the same groupBy.
     */
    protected case object SecondaryCardinalityAndBitmapStruct extends CardinalityAndBitmapStruct {
      override val name = "CardinalityAndBitmapStruct"
    }

    protected case object PrimaryCardinalityAndBitmapStruct extends CardinalityAndBitmapStruct {
      override val name = "CardinalityAndBitmapStructConditional"
    }

    /**
     * The columns that need to be aggregated to generate the final bitmap.
     * The base version only returns these fields and it is extended as needed.
     */
    protected def aggColumns: Seq[Column] = Seq(
      // The number of rows of the file.
      count(new Column("*")).as(SECONDARY_ROW_COUNT_COL),
      // An aggregator object that will convert all matching row ids into a bitmap
      createBitmapSetAggregator(col(PRIMARY_ROW_INDEX_COLUMN), serializationFormat).as(
        PrimaryCardinalityAndBitmapStruct.name),
      // The maximum of the primary row index.
      max(col(PRIMARY_ROW_INDEX_COLUMN)).as(MAX_PRIMARY_ROW_ID_COL)
      )

    /**
     * Specifies which columns to output for the final bitmap
     */
    protected def outputColumns: Seq[Column] =
      // Example: primary indexes {0, 1, 2} give cardinality 3 and max 2, so 3 == 2 + 1 and the
      // file is a candidate. Indexes {0, 2} give 2 against 3, so it is not. The bitmap drops
      // repeated indexes, so duplicates never inflate the cardinality. If every primary index is
      // null, max is null and the coalesce compares against 0.
      Seq(
        col(FILE_NAME_COL),
        col(FILE_DV_ID_COL),
        col(PrimaryCardinalityAndBitmapStruct.bitmap).as(PRIMARY_ROWS_SET_COL),
        col(PrimaryCardinalityAndBitmapStruct.cardinality).as(PRIMARY_ROW_ID_COUNT_COL),
        // A file is a full replacement candidate when its bitmap holds every row index up to
        // the maximum one.
        (col(PrimaryCardinalityAndBitmapStruct.cardinality) === coalesce(
          col(MAX_PRIMARY_ROW_ID_COL) + 1, lit(0))).as(FILE_IS_FULL_REPLACEMENT_CANDIDATE_COL),
        // Placeholder values, replaced by the optional traits where needed.
        lit(false).as(FILE_HAS_DUPLICATE_ROW_IDS_COL),
        lit(null).cast(BinaryType).as(SECONDARY_ROW_SET_COL),
        lit(null).cast(LongType).as(SECONDARY_ROW_COUNT_COL))

    /**
     * The closure that will be applied to the grouped row index data to store the row index
     * sets.
     */
    protected def bitmapStorageMapper(
        secondaryRowIndexSetSource: RowIndexSetSource.Type,
        tertiaryRowIndexSetSource: RowIndexSetSource.Type,
        writeTimeMsMetric: Option[SQLMetric] = None)
      : Iterator[RowIndexSetData] => Iterator[RowIndexSetResult] =
      // The mapper is built on the driver and then applied to each partition of the grouped rows.
      // The random prefix length comes from the transaction metadata.
      BitmapFilter.createMapperToStoreDeletionVectors(
        spark, targetDeltaLog.newDeltaHadoopConf(),
        targetDeltaLog.dataPath,
        getRandomPrefixLength(deltaTxn.metadata),
        secondaryRowIndexSetSource,
        tertiaryRowIndexSetSource,
        writeTimeMsMetric)

    /**
     * Every column must be a NamedExpression, such as an alias or an attribute reference; any
     * other column makes the cast throw. Matching is by the output name.
     */
    protected def filterOutColumn(columns: Seq[Column], columnNames: Seq[String]): Seq[Column] = {
      columns.filterNot(col => columnNames.contains(col.expr.asInstanceOf[NamedExpression].name))
    }
  }

  /**
   * Adds a bitmap over the secondary row index column and outputs it, with its cardinality, as
   * the secondary row set.
   */
  private trait WithSecondIndexSet extends RowIndexSet {

    /**
     * This is lazy so that the list is built once, on first use, after the object is fully
     * constructed. It overrides the base def.
     */
    override lazy val aggColumns: Seq[Column] =
        super.aggColumns ++ Seq(
        // An aggregator object that will convert all matching row ids into a bitmap
        createBitmapSetAggregator(col(SECONDARY_ROW_INDEX_COLUMN), serializationFormat).as(
          SecondaryCardinalityAndBitmapStruct.name))

    override lazy val outputColumns: Seq[Column] = {
      // The placeholders are removed before the real columns are appended, so each output name
      // appears only once. The position of a column is irrelevant because the read back is by
      // name.
      filterOutColumn(super.outputColumns, Seq(SECONDARY_ROW_SET_COL, SECONDARY_ROW_COUNT_COL)) ++
        Seq(
          col(SecondaryCardinalityAndBitmapStruct.bitmap).as(SECONDARY_ROW_SET_COL),
          col(SecondaryCardinalityAndBitmapStruct.cardinality).as(SECONDARY_ROW_COUNT_COL),
          col(SecondaryCardinalityAndBitmapStruct.cardinality).as(SECONDARY_ROW_ID_CARDINALITY_COL))
      }
  }

  /**
   * Flags files with duplicate secondary row indexes, by comparing the row count with the
   * number of distinct secondary row indexes.
   */
  private trait WithDuplicateCount extends RowIndexSet {

    override lazy val aggColumns: Seq[Column] = {
      val superColumns = super.aggColumns

      // The distinct count is added only when no existing column's rendered text mentions the
      // cardinality alias, so the aggregate is not produced twice.
      if (!superColumns.exists(_.toString.contains(SECONDARY_ROW_ID_CARDINALITY_COL))) {
        superColumns ++ Seq(
          countDistinct(SECONDARY_ROW_INDEX_COLUMN).as(SECONDARY_ROW_ID_CARDINALITY_COL))
      } else {
        superColumns
      }
    }

    override lazy val outputColumns: Seq[Column] = {
      // The duplicate flag compares count(*) with the distinct count, both read from the
      // aggregated input rather than from aliases in this select. Example: secondary indexes {1,
      // 1, 2, 3, 4} give 5 > 4, so the flag is true. countDistinct ignores nulls, so rows with a
      // null secondary index also raise the flag.
      filterOutColumn(super.outputColumns, Seq(FILE_HAS_DUPLICATE_ROW_IDS_COL)) ++
      Seq((col(SECONDARY_ROW_COUNT_COL) > col(SECONDARY_ROW_ID_CARDINALITY_COL))
          .as(FILE_HAS_DUPLICATE_ROW_IDS_COL))
    }
  }

  /**
   * Creates an aggregate function to aggregate row ids into a roaring bitmap that contains their
   * positions.
   *
   * @param indexColumn The column of row ids to be aggregated
   * @param format The serialization format
   * @return An aggregated column
   */
  private def createBitmapSetAggregator(
      indexColumn: Column,
      format: RoaringBitmapArrayFormat.Value): Column = {
    // Distinct aggregation is not requested because the bitmap already collapses repeated row
    // indexes.
    val func = new BitmapAggregator(indexColumn.expr, format)
    new Column(func.toAggregateExpression(isDistinct = false))
  }
}

/**
 * The primary/secondary row index sets computed for a file.
 *
 * @param fileName Target root path of each file
 * @param deletionVectorId For each data file, the state of any existing deletion
 *                                         vector.
 * @param primaryRowIndexSet A bitmap pointing to primary row indexes.
 * @param primaryRowIndexCount Cardinality of the primary row set
 * @param secondaryRowIndexSet An optional bitmap pointing to secondary row indexes.
 * @param secondaryRowCount Row count of the file, or cardinality of the secondary row set if
 *                          that is built.
 * @param fileIsFullReplacementCandidate Whether the primary row set covers every row index up
 *                                       to the highest one seen for the file.
 * @param fileHasDuplicateRowIds Whether duplicate row ids were found in the file.
 */
case class RowIndexSetData(
    fileName: String,
    deletionVectorId: Option[String],
    primaryRowIndexSet: Array[Byte],
    primaryRowIndexCount: Long,
    secondaryRowIndexSet: Option[Array[Byte]],
    secondaryRowCount: Option[Long],
    fileIsFullReplacementCandidate: Boolean,
    fileHasDuplicateRowIds: Boolean) extends Sizing {

  /** The number of bytes of the primary and secondary bitmaps. */
  override def size: Int = primaryRowIndexSet.length + secondaryRowIndexSet.map(_.length).getOrElse(0)
}

object RowIndexSetData {

  /** Implicit conversion to/from Row. */
  private lazy val _encoder = new DeltaEncoder[RowIndexSetData]
  /**
   * The encoder is created on first use and then shared by every caller.
   */
  implicit def encoder: Encoder[RowIndexSetData] = _encoder.get

  /**
   * This builds data with only a primary set; all optional fields are None and both flags are
   * false.
   */
  def apply(
      fileName: String,
      rowIndexSet: Array[Byte],
      rowIndexCount: Long): RowIndexSetData = {
    RowIndexSetData(fileName,
      deletionVectorId = None,
      rowIndexSet,
      rowIndexCount,
      secondaryRowIndexSet = None,
      secondaryRowCount = None,
      fileIsFullReplacementCandidate = false,
      fileHasDuplicateRowIds = false)
  }
}

/**
 * The final result of the bitmap storing process containing the bitmap descriptors.
 *
 * @param fileName Target root path of the file with the input bitmap
 * @param primaryRowIndexSet DV descriptor for the stored primary bitmap
 * @param secondaryRowIndexSet Optional DV descriptor for the stored secondary bitmap
 * @param tertiaryRowIndexSet Optional DV descriptor for the tertiary bitmap
 * @param fileIsFullReplacementCandidate See corresponding field in [[RowIndexSetData]]
 * @param fileHasDuplicateRowIds See corresponding field in [[RowIndexSetData]]
 * @param primaryRowIndexCount Cardinality of the primary row set
 * @param existingRowIndexCount Optional cardinality of the existing row index set
 * */
case class RowIndexSetResult(
    fileName: String,
    primaryRowIndexSet: DeletionVectorDescriptor,
    secondaryRowIndexSet: Option[DeletionVectorDescriptor],
    tertiaryRowIndexSet: Option[DeletionVectorDescriptor],
    fileIsFullReplacementCandidate: Boolean,
    fileHasDuplicateRowIds: Boolean,
    primaryRowIndexCount: Long,
    existingRowIndexCount: Option[Long]) {

  /**
   * This is true only when the primary set has no row indexes.
   */
  def isEmpty = primaryRowIndexCount == 0
}

object RowIndexSetResult {

  /** Implicit conversion to/from Row. */
  private lazy val _encoder = new DeltaEncoder[RowIndexSetResult]
  implicit def encoder: Encoder[RowIndexSetResult] = _encoder.get

  def fromRowIndexSetData(
      data: RowIndexSetData,
      primaryRowIndexSet: DeletionVectorDescriptor,
      secondaryRowIndexSet: Option[DeletionVectorDescriptor],
      tertiaryRowIndexSet: Option[DeletionVectorDescriptor],
      existingRowIndexCount: Option[Long]): RowIndexSetResult =
    RowIndexSetResult(
      fileName = data.fileName,
      primaryRowIndexSet = primaryRowIndexSet,
      secondaryRowIndexSet = secondaryRowIndexSet,
      tertiaryRowIndexSet = tertiaryRowIndexSet,
      fileIsFullReplacementCandidate = data.fileIsFullReplacementCandidate,
      fileHasDuplicateRowIds = data.fileHasDuplicateRowIds,
      primaryRowIndexCount = data.primaryRowIndexCount,
      existingRowIndexCount = existingRowIndexCount
    )
}
