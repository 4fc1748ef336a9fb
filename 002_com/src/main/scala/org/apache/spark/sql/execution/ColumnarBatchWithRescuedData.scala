package org.apache.spark.sql.execution

import org.apache.spark.sql.catalyst.expressions.GenericInternalRow
import org.apache.spark.sql.execution.vectorized.WritableColumnVector
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.vectorized.{ColumnVector, ColumnarBatch, ColumnarBatchRow}
import org.apache.spark.sql.catalyst.InternalRow
import com.nortevik.sql.util.ParquetRescuedSchemaUtils
import org.apache.spark.sql.execution.vectorized.ConstantColumnVector
import org.apache.spark.unsafe.types.UTF8String

/**
 * A wrapper of ColumnarBatch to support the extra column rescued data for the unused or unmatched
 * data columns.
 *
 * It wraps [columnVectors, requestedSchema, partitionsDataSchema, rescuedDataSchema] to represents
 * [dataBatch, rescuedBatch].
 *
 */

class ColumnarBatchWithRescuedData private(
    columnVectors: Array[ColumnVector],
    batchSchema: StructType,
    requestedSchema: StructType,
    partitionSchema: StructType,
    rescuedDataSchema: StructType,
    rescuedColumnName: String)
    extends ColumnarBatch(columnVectors, 0) {
  // The rescued batch and each rescued JSON row are built from this schema, so at least one
  // rescued field is required.
  require(rescuedDataSchema.nonEmpty, "Rescue data schema must be non empty")

  /**
   * Override rowIterator to return an Iterator[InternalRow] whose rows carry the data fields of
   * `requestedSchema ++ partitionSchema` together with the rescued data. It applies to all of its
   * return rows of `instanceOf[InternalRow]`, e.g. getRow, ColumnarBatchRow(this InternalRow type
   * is used by ColumnVector.getStruct).
   */
  override def rowIterator(): java.util.Iterator[InternalRow] = {
    import scala.collection.JavaConverters._
    super
      .rowIterator()
      .asScala
      .map(x => generateRowWithRescuedData(x.asInstanceOf[ColumnarBatchRow]))
      .asJava
  }
  override def getRow(rowId: Int): InternalRow = {
    // Callers receive a new GenericInternalRow, not the ColumnarBatchRow, so every row read
    // through the batch also carries the rescued JSON.
    generateRowWithRescuedData(super.getRow(rowId).asInstanceOf[ColumnarBatchRow])
  }

  /**
   * Prepare/populate ColumnarBatch for the rescued column if it is needed before read the rescued
   * column.
   *
   * - It can be invoked via ColumnarBatch.column(ordinal) when we read the rescued column batch.
   *
   * - It returns early if already prepared.
   */
  def populateRescuedColumnVectorIfNeeded(): Unit = {
    // The flag is cleared by setNumRows and close, so the vector is filled at most once for each
    // row count.
    if (rescuedColumnVectorPopulated) return
    // The rescued column is found by name, not by ordinal, because the factory can reorder the
    // vectors. It must be writable because the JSON is appended into it.
    val rescuedColumnVector = columnVectors(batchSchema.fieldIndex(rescuedColumnName))
      .asInstanceOf[WritableColumnVector]
    var rowId = 0
    while (rowId < numRows()) {
      val srcRow = super.getRow(rowId).asInstanceOf[ColumnarBatchRow]
      val rescuedDataJson = generateRescuedDataOfRow(srcRow)
      val bytes = rescuedDataJson.getBytes
      // One value is appended per row in rowId order, so the vector's row i holds row i's JSON.
      rescuedColumnVector.appendByteArray(bytes, 0, bytes.length)
      rowId += 1
    }
    rescuedColumnVectorPopulated = true
  }

  /**
   * Override column to returns the rescued data column when it is the rescued column by checking
   * the column field name.
   */
  override def column(ordinal: Int): ColumnVector = {
    // Only the rescued column needs filling before it is read; the other columns already hold
    // their data.
    if (batchSchema(ordinal).name == rescuedColumnName) {
      populateRescuedColumnVectorIfNeeded()
    }
    super.column(ordinal)
  }

  /**
   * Override numCols with `requestedSchema.size + partitionSchema.size` instead of
   * columnVectors.length.
   */
  override def numCols(): Int = requestedSchema.size + partitionSchema.size

  /**
   * The cache for rescued data result because it is expensive to repeat generate rescued data
   * JSON for the same row when calling both getRow and getStruct.
   */
  private val rescuedDataCache = scala.collection.mutable.Map[Int, UTF8String]()

  /**
   * Whether the rescued column vector has been populated.
   */
  private var rescuedColumnVectorPopulated = false

  /**
   * Lazy val for sliced ColumnVector to get data and rescued data batch respectively.
   */
  private lazy val dataSchemaColumnVectors: Seq[ColumnVector] = {
    (requestedSchema ++ partitionSchema).zipWithIndex
      .map {
        // This assumes the first requested+partition vectors follow the order of requestedSchema
        // ++ partitionSchema, which the factory's reordering ensures.
        case (field: StructField, idx: Int) =>
          SlicedColumnVector(columnVectors(idx), field.dataType)
      }
  }
  private lazy val dataBatch = {
    new ColumnarBatch(dataSchemaColumnVectors.toArray)
  }

  private lazy val rescuedSchemaColumnVectors: Seq[ColumnVector] = {
    rescuedDataSchema
      .map { field: StructField =>
        // Rescued fields are looked up by name, so they can sit anywhere after the data columns,
        // including the appended file-path column.
        val cv: ColumnVector = columnVectors(batchSchema.fieldIndex(field.name))
        SlicedColumnVector(cv, field.dataType)
      }
  }
  private lazy val rescuedBatch = {
    new ColumnarBatch(rescuedSchemaColumnVectors.toArray)
  }

  /**
   * Generate the rescued data for the row by reading it from the rescued batch.
   *
   * Use the row id of `srcRow` as the key of the rescued data cache because they are supposed to be
   * the same.
   */
  private def generateRescuedDataOfRow(srcRow: ColumnarBatchRow): UTF8String = {
    // The cache key is the row id alone, so the cache must be cleared whenever the rows change;
    // setNumRows and close do this.
    rescuedDataCache.getOrElse(
      srcRow.rowId, {
        val rescuedBatchRow = rescuedBatch.getRow(srcRow.rowId)
        val rescuedRowJson = ParquetRescuedSchemaUtils.writeRowAsJson(rescuedBatchRow,
          rescuedDataSchema)
        rescuedDataCache.put(srcRow.rowId, rescuedRowJson)
        rescuedRowJson
      }
    )
  }

  /**
   * Generate a row with the fields of `requestedSchema ++ partitionSchema` and the rescued data
   * set at the rescued column's index. Ensure that the resulted field value numbers are matched
   * with the return schema of ColumnarBatch.rowIterator or Column.getStruct.
   *
   * @param srcRow
   *   ColumnarBatchRow with batchSchema(`requestedSchema ++ partitionSchema ++ rescuedColumn`).
   */
  private def generateRowWithRescuedData(srcRow: ColumnarBatchRow): InternalRow = {
    // The row has only requested+partition slots, so the rescued column must sit within the first
    // numFields positions of batchSchema. Otherwise the update below goes out of bounds.
    val numFields = requestedSchema.size + partitionSchema.size
    val result = new GenericInternalRow(numFields)
    val dataBatchRow = dataBatch.getRow(srcRow.rowId)
    var idx = 0
    for (field <- requestedSchema ++ partitionSchema) {
      // A null slot is stored as null and is not read through get.
      val fieldValue: Object = if (dataBatchRow.isNullAt(idx)) {
        null
      } else {
        dataBatchRow.get(idx, field.dataType)
      }
      result.update(idx, fieldValue)
      idx += 1
    }
    val rescuedDataJson = generateRescuedDataOfRow(srcRow)
    val rescuedColumnIndex = batchSchema.fieldIndex(rescuedColumnName)
    // This overwrites whatever the data vector held at the rescued column's slot.
    result.update(rescuedColumnIndex, rescuedDataJson)
    result
  }

  /**
   * Override ColumnarBatch.close to also clean up the resource of the sliced ColumnVectors and
   * cache.
   */
  override def close(): Unit = {
    super.close()
    resetCache()
  }

  /**
   * Overrides ColumnarBatch.setNumRows to populate all sliced ColumnarBatches, as well as cleaning
   * the cache.
   */
  override def setNumRows(numRows: Int): Unit = {
    super.setNumRows(numRows)
    // The sliced batches keep their own row counts, so they are updated here. Otherwise their
    // getRow calls would go beyond their stale counts.
    this.dataBatch.setNumRows(numRows)
    this.rescuedBatch.setNumRows(numRows)
    resetCache()
  }

  /**
   * Reset cache properties which might be changed when the ColumnarBatch data is modified.
   */
  private def resetCache(): Unit = {
    this.rescuedDataCache.clear()
    this.rescuedColumnVectorPopulated = false
  }
}

object ColumnarBatchWithRescuedData {

  /**
   * Build ColumnarBatchWithRescuedData from the inputs that required to read a parquet file with
   * rescued data enabled.
   */
  def buildFromParquetReaderInputs(
      // without considering `filePathKey`
      mergedColumnVectorsWithPartition: Array[WritableColumnVector],
      // without considering `filePathKey`
      mergedSparkSchemaWithPartition: StructType,
      requestedSchema: StructType,
      partitionSchema: StructType,
      rescuedDataSchema: StructType,
      rescuedColumnName: String,
      rescuedFilePathKey: Option[String],
      rescuedFilePath: Option[String]
  ): ColumnarBatchWithRescuedData = {

    // If there are added extra rescued fields.
    val numAdditionalRescuedFields =
      // The merged layout is requested, then extra rescued, then partition. For example, 7 merged
      // fields with 3 requested and 2 partition fields give 2 additional rescued fields.
      mergedSparkSchemaWithPartition.size - (requestedSchema.size + partitionSchema.size)

    // rearrange vectors and schema
    val (reorderedColumnVectors, reorderedBatchSchema) = if (numAdditionalRescuedFields > 0) {
      val requestedSchemaFields = mergedSparkSchemaWithPartition.slice(
        0,
        requestedSchema.size
      )
      val additionalRescuedFields = mergedSparkSchemaWithPartition.slice(
        requestedSchema.size,
        requestedSchema.size + numAdditionalRescuedFields
      )

      val mergedFinalSchema = StructType(
        requestedSchemaFields ++ partitionSchema ++ additionalRescuedFields
      )

      val requestedColumns = mergedColumnVectorsWithPartition
        .slice(0, requestedSchema.size)
      val additionalRescueColumns = mergedColumnVectorsWithPartition
        .slice(requestedSchema.size, requestedSchema.size + numAdditionalRescuedFields)
      val partitionColumns = mergedColumnVectorsWithPartition
        .slice(
          requestedSchema.size + numAdditionalRescuedFields,
          mergedColumnVectorsWithPartition.length
        )
      // The vectors are reordered to requested, partition, then extra rescued, matching
      // mergedFinalSchema. This keeps the first requested+partition indexes aligned with the data
      // schema.
      val rearrangedColumnVectors = requestedColumns ++ partitionColumns ++ additionalRescueColumns
      (rearrangedColumnVectors, mergedFinalSchema)
    } else {
      (mergedColumnVectorsWithPartition, mergedSparkSchemaWithPartition)
    }

    val (
      columnVectorsWithFilePath: Array[ColumnVector],
      batchSchemaWithFilePath: StructType,
      rescuedDataSchemaWithFilePath: StructType
    ) =
      (rescuedFilePathKey, rescuedFilePath) match {
        case (Some(filePathFieldName), Some(rescuedFilePathValue)) =>
          // The vector has a capacity of 0 but returns its single value for every row id, so it
          // needs no resizing when numRows changes.
          val filePathCV = new ConstantColumnVector(0, StringType)
          filePathCV.setUtf8String(UTF8String.fromString(rescuedFilePathValue))
          (
            reorderedColumnVectors ++ Array[ColumnVector](filePathCV),
            reorderedBatchSchema.add(filePathFieldName, StringType, nullable = false),
            rescuedDataSchema.add(filePathFieldName, StringType, nullable = false)
          )
        // The file-path field is added only when both the key and the value are present; with just
        // one of them, the schemas are left unchanged.
        case _ =>
          (
            reorderedColumnVectors.toArray[ColumnVector],
            reorderedBatchSchema,
            rescuedDataSchema
          )
      }

    new ColumnarBatchWithRescuedData(
      columnVectors = columnVectorsWithFilePath,
      batchSchema = batchSchemaWithFilePath,
      requestedSchema = requestedSchema,
      partitionSchema = partitionSchema,
      rescuedDataSchema = rescuedDataSchemaWithFilePath,
      rescuedColumnName = rescuedColumnName
    )
  }
}
