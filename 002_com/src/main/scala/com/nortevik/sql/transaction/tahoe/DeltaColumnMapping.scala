package com.nortevik.sql.transaction.tahoe

import java.util.Locale

import com.nortevik.sql.transaction.tahoe.commands.cdc.CDCReader._

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.types.{ArrayType, DataType, MapType, MetadataBuilder, StructField,
  StructType}

/**
 * How the columns of a table are named in its data files. Under a mapping mode other than
 * [[NoMapping]], a field of the schema keeps its physical name and its id in its metadata.
 */
trait DeltaColumnMappingBase {

  val COLUMN_MAPPING_PHYSICAL_NAME_KEY = "delta.columnMapping.physicalName"
  val COLUMN_MAPPING_ID_KEY = "delta.columnMapping.id"
  val PARQUET_FIELD_ID_METADATA_KEY = "parquet.field.id"

  /** The columns that the table format adds to rows it reads; no table column has their names. */
  protected val DELTA_INTERNAL_COLUMNS: Set[String] =
    (CDC_COLUMNS_IN_DATA ++ Seq(CDC_COMMIT_VERSION, CDC_COMMIT_TIMESTAMP)).toSet

  /** Whether `field` is one of the columns that the table format adds. */
  def isInternalField(field: StructField): Boolean = DELTA_INTERNAL_COLUMNS.contains(field.name)

  /**
   * The attributes `attributes` of the table's columns as the data files name them: each takes
   * the physical name of its field in `referenceSchema` (matched by name in any case), and under
   * [[IdMapping]] the field's id as its Parquet field id.
   */
  def createPhysicalAttributes(
      attributes: Seq[Attribute],
      referenceSchema: StructType,
      columnMappingMode: DeltaColumnMappingMode): Seq[Attribute] = {
    if (columnMappingMode == NoMapping) {
      return attributes
    }
    attributes.map { attribute =>
      val field = referenceSchema.find(
        _.name.toLowerCase(Locale.ROOT) == attribute.name.toLowerCase(Locale.ROOT))
        .getOrElse(throw DeltaErrors.columnNotFoundException(attribute.name, "the table"))
      val metadata = new MetadataBuilder().withMetadata(field.metadata)
      if (columnMappingMode == IdMapping && field.metadata.contains(COLUMN_MAPPING_ID_KEY)) {
        metadata.putLong(
          PARQUET_FIELD_ID_METADATA_KEY, field.metadata.getLong(COLUMN_MAPPING_ID_KEY))
      }
      attribute.withName(getPhysicalName(field)).withMetadata(metadata.build())
    }
  }

  /**
   * `schema` as the data files name its columns: every field, at any nesting level, renamed to
   * its physical name.
   */
  def renameColumns(schema: StructType): StructType = {
    def rename(dataType: DataType): DataType = dataType match {
      case s: StructType =>
        StructType(s.fields.map { f =>
          f.copy(name = getPhysicalName(f), dataType = rename(f.dataType))
        })
      case a: ArrayType => a.copy(elementType = rename(a.elementType))
      case m: MapType => m.copy(keyType = rename(m.keyType), valueType = rename(m.valueType))
      case other => other
    }
    rename(schema).asInstanceOf[StructType]
  }

  /** The name of `field` in the data files: its physical name, or its name when it has none. */
  def getPhysicalName(field: StructField): String =
    if (field.metadata.contains(COLUMN_MAPPING_PHYSICAL_NAME_KEY)) {
      field.metadata.getString(COLUMN_MAPPING_PHYSICAL_NAME_KEY)
    } else {
      field.name
    }
}

object DeltaColumnMapping extends DeltaColumnMappingBase with DeltaColumnMappingBaseEdge
