package com.nortevik.sql.io.parquet

import java.nio.{ByteBuffer, ByteOrder}
import java.util

import scala.collection.mutable.Buffer

import org.apache.parquet.column.{ColumnDescriptor, ColumnWriter}
import org.apache.parquet.io.api.Binary
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.SpecializedGetters
import org.apache.spark.sql.catalyst.expressions.codegen._
import org.apache.spark.sql.catalyst.util.DateTimeUtils
import org.apache.spark.sql.internal.SQLConf.ParquetOutputTimestampType
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String
import org.apache.spark.sql.types.StructTypeEdge._

/**
 * This class can write structured rows to a sequence of [[ColumnWriter]]. The underlying
 * structure of the write support is a tree. Each node of the tree produces a [[WriterAndDesc]],
 * a tuple containing a [[ValueWriter]] and the [[SeriablizableColumnDescriptor]]s of the leaf
 * columns it writes.
 *
 *  The tree is created using the following call graph:
 *
 *                  (1)                    (2)           (3)
 *       root -> makeFieldWriters -> makeFieldWriter -> makeWriter -> primitive
 *
 * The three nodes required to construct a primitive value seem a bit convoluted (see calls (1),
 * (2) & (3)), unfortunately the logic required is only doable using two mutual recursive
 * functions. This particular call graph is the result of a fusion between two function call trees:
 *
 *      makeFieldWriters -> makeFieldWriter -> makeWriter
 * and
 *      makeFieldWriter -> makeWriter -> makeFieldWriters -> makeFieldWriter
 *
 * The fusion is necessary to allow the joining of definition and repetition levels
 * called node (2) in the diagram above.
 *
 * The [[ColumnDescriptor]] (Desc) of a primitive field depends on the ColumnDescriptor of
 * the parent. More specifically repetition and definition are inherited and incremented.
 * So in order to construct the primitive writer we need all parents of the primitive to provide
 * a [[ColumnDescriptor]] (Desc) to node (2). This [[ColumnDescriptor]] current path is stored in
 * the [[WriterAndDesc]]. Only primitives are required to create a [[ColumnDescriptor]], so calls
 * 1 & 3 are only delegation methods to distribute the [[ColumnDescriptor]] creation to the
 * children.
 *
 * Given the path calls (1) -> (2) -> (3) the children of a node need to provide ALL their direct
 * children (inheritance) with their [[ColumnDescriptor]]. I.e:
 *  - The [[StructType]] case provides [[makeFieldWriters]] with a [[ColumnDescriptor]] based on its
 *    parent. [[makeFieldWriters]] creates multiple field writers using [[makeFieldWriter]]. These
 *    field writers require a [[ColumnDescriptor]] (= inheritance). So the [[ColumnDescriptor]]
 *    for field 'n' is derived from [[ColumnDescriptor]] of the struct itself and the field
 *    itself (= 2 levels of inheritance).
 *  - The [[ArrayType]] or [[MapType]] case provide a [[ColumnDescriptor]] to [[makeFieldWriter]]
 *    derived from their own [[ColumnDescriptor]], but extended with an additional level of
 *    repetition. These [[makeFieldWriter]] instances provide the fan-out to multiple children
 *    writers: The key & value for a map, or the element for an array. Both children can cause
 *    additional fan-out [[StructType]].
 *
 *  @param schema of the incoming rows (Cannot be null)
 *  @param writeLegacyParquetFormat if true write in the legacy Parquet format, this influences
 *                                  the writers for [[DecimalType]] and [[ArrayType]]
 *  @param outputTimestampType configures which Parquet timestamp type to use when Spark writes data
 *                             to Parquet files.
 */
class ParquetColumnarWriteSupport(
    schema: StructType,
    writeLegacyParquetFormat: Boolean,
    outputTimestampType: ParquetOutputTimestampType.Value) {
  import ParquetColumnarWriteSupport._

  // A `ValueWriter` is responsible for writing a field of an `InternalRow` to parquet.
  type ValueWriter = (SpecializedGetters, Int, Int, Array[ColumnWriter]) => Unit

  // A `WriterAndDesc` contains a `ValueWriter` for a parquet field and a sequence ColumnDescriptors.
  type WriterAndDesc = (ValueWriter, Seq[SeriablizableColumnDescriptor])

  // A `CodeAndDesc` contains Java code that will construct a field writer, and a sequence of
  // ColumnDescriptors.
  type CodeAndDesc = (String, Seq[SeriablizableColumnDescriptor])

  // Create field writers.
  private val (rootFieldWriters, leafColumnDescriptors) = {
    // Leaf descriptors come out depth first, and each one's index is its slot in the writers array
    // passed to write. For example, struct<a:int, b:struct<c:int, d:int>, e:int> gives a=0, c=1,
    // d=2, e=3.
    makeFieldWriters(root, schema.fields)
  }

  /**
   * Returns the [[ColumnDescriptor]]s which provides the complete schema for the incoming rows.
   */
  def descriptors(): Array[ColumnDescriptor] = {
    // The order here is the order of leafColumnDescriptors, so writers(i) handed to write must be
    // the ColumnWriter built for descriptors()(i).
    leafColumnDescriptors.map(_.toDescriptor).toArray
  }

  /**
   * This method writes one (root level) row using the [[ValueWriter]]s created by
   * [[makeFieldWriters]] and the [[ColumnWriter]]s passed into this write support class.
   */
  def write(row: InternalRow, writers: Array[ColumnWriter]): Unit = {
    var i = 0
    val length = rootFieldWriters.length
    while (i < length) {
      // Each root field is read at its own ordinal, and its repetition level is 0 because it
      // begins a new record.
      rootFieldWriters(i)(row, i, 0, writers)
      i += 1
    }
  }

  /**
   * Creates [[ValueWriter]]s for each field in a [[StructType]]. This method is also responsible
   * for creating nested writers for complex types.
   */
  private def makeFieldWriters(
      root: SeriablizableColumnDescriptor,
      fields: Array[StructField]): (Array[ValueWriter], Seq[SeriablizableColumnDescriptor]) = {
    val cols = Buffer.empty[SeriablizableColumnDescriptor]
    // cols.size is the number of leaf columns taken by earlier fields, so it is the index offset
    // for this field's first leaf, not the field's position in the struct.
    val fieldWriters = fields.map { field =>
      // Create a field for the current struct field, this will be used as the base for recursion
      // into the struct children.
      val desc = root.field(cols.size, field.name, field.nullable)

      // Create the writer and add its descriptions to the buffer + return our field writer.
      val (fieldWriter, fieldCols) = makeFieldWriter(desc, field.dataType, field.nullable)
      // This must happen before the next field's descriptor is made, because that descriptor's
      // index is read from cols.size.
      cols ++= fieldCols
      fieldWriter
    }
    Tuple2(fieldWriters, cols)
  }

  /**
   * Create a [[ValueWriter]] and the corresponding [[SeriablizableColumnDescriptor]]s
   * for a (nested) field. This function mainly handles nullable fields, and delegates the rest of
   * the work to [[makeWriter]].
   */
  private def makeFieldWriter(
      desc: SeriablizableColumnDescriptor,
      dataType: DataType,
      nullable: Boolean): WriterAndDesc = {

    // The inner writer is built first because the null branch needs cols.size to know how many
    // leaf columns to fill.
    val (writer, cols) = makeWriter(desc, dataType)
    val nullSafeWriter = if (nullable) {
      // Wrap the writer with a null check that writes nulls for all columns of the field.
      val startIndex = desc.index
      // [startIndex, endIndex) is the contiguous run of leaf columns owned by this field, nested
      // columns included.
      val endIndex = startIndex + cols.size
      // field() adds one definition level for a nullable field, so a null here is written one
      // level lower. That level means every ancestor is defined but this field is not.
      val definitionLevel = desc.maxDefinitionLevel - 1
      (row: SpecializedGetters, ordinal: Int, repLevel: Int, writers: Array[ColumnWriter]) =>
        if (!row.isNullAt(ordinal)) {
          writer(row, ordinal, repLevel, writers)
        } else {
          // A null struct, list or map still needs one null entry in every leaf column below it,
          // or those columns fall out of step with the others.
          writeNulls(startIndex, endIndex, repLevel, definitionLevel, writers)
        }
    } else {
      writer
    }
    Tuple2(nullSafeWriter, cols)
  }

  /**
   * Create a [[ValueWriter]] and the corresponding [[SeriablizableColumnDescriptor]]s for a
   * (nested) field.
   */
  private def makeWriter(
      desc: SeriablizableColumnDescriptor,
      dataType: DataType): WriterAndDesc = {

    def primitive(
        typeName: PrimitiveTypeName,
        length: Int = 0)(
        writer: ValueWriter): WriterAndDesc = {
      Tuple2(writer, desc.dataType(typeName, length) :: Nil)
    }

    // These are read once when the tree is built and captured by the closures, so writing a row
    // does no descriptor lookups.
    val index = desc.index
    val definitionLevel = desc.maxDefinitionLevel
    dataType match {
      case BooleanType =>
        primitive(PrimitiveTypeName.BOOLEAN) { (row, ordinal, repLevel, writers) =>
          writers(index).write(row.getBoolean(ordinal), repLevel, definitionLevel)
        }

      case ByteType =>
        primitive(PrimitiveTypeName.INT32) { (row, ordinal, repLevel, writers) =>
          writers(index).write(row.getByte(ordinal), repLevel, definitionLevel)
        }

      case ShortType =>
        primitive(PrimitiveTypeName.INT32) { (row, ordinal, repLevel, writers) =>
          writers(index).write(row.getShort(ordinal), repLevel, definitionLevel)
        }

      case IntegerType | DateType =>
        primitive(PrimitiveTypeName.INT32) { (row, ordinal, repLevel, writers) =>
          writers(index).write(row.getInt(ordinal), repLevel, definitionLevel)
        }

      case LongType =>
        primitive(PrimitiveTypeName.INT64) { (row, ordinal, repLevel, writers) =>
          writers(index).write(row.getLong(ordinal), repLevel, definitionLevel)
        }

      case FloatType =>
        primitive(PrimitiveTypeName.FLOAT) { (row, ordinal, repLevel, writers) =>
          writers(index).write(row.getFloat(ordinal), repLevel, definitionLevel)
        }

      case DoubleType =>
        primitive(PrimitiveTypeName.DOUBLE) { (row, ordinal, repLevel, writers) =>
          writers(index).write(row.getDouble(ordinal), repLevel, definitionLevel)
        }

      case StringType =>
        primitive(PrimitiveTypeName.BINARY) { (row, ordinal, repLevel, writers) =>
          // The reused variant tells Parquet the array may change after the call, so Parquet
          // copies whatever it has to keep.
          val binary = Binary.fromReusedByteArray(row.getUTF8String(ordinal).getBytes)
          writers(index).write(binary, repLevel, definitionLevel)
        }

      case BinaryType =>
        primitive(PrimitiveTypeName.BINARY) { (row, ordinal, repLevel, writers) =>
          val binary = Binary.fromReusedByteArray(row.getBinary(ordinal))
          writers(index).write(binary, repLevel, definitionLevel)
        }

      case TimestampType => outputTimestampType match {
        case ParquetOutputTimestampType.INT96 =>
          // One 12-byte buffer per writer, overwritten for every value. The Binary returned for a
          // value points into it and only holds that value until the next write.
          val buffer = new Array[Byte](12)
          primitive(PrimitiveTypeName.INT96) { (row, ordinal, repLevel, writers) =>
            val binary = timestampToBinary(row.getLong(ordinal), buffer)
            writers(index).write(binary, repLevel, definitionLevel)
          }
        case ParquetOutputTimestampType.TIMESTAMP_MICROS =>
          primitive(PrimitiveTypeName.INT64) { (row, ordinal, repLevel, writers) =>
            writers(index).write(row.getLong(ordinal), repLevel, definitionLevel)
          }
        case ParquetOutputTimestampType.TIMESTAMP_MILLIS =>
          primitive(PrimitiveTypeName.INT64) { (row, ordinal, repLevel, writers) =>
            // Spark timestamps are microseconds, so this drops the sub-millisecond part.
            val millis = DateTimeUtils.microsToMillis(row.getLong(ordinal))
            writers(index).write(millis, repLevel, definitionLevel)
          }
      }

      // Cases are tried in order. Precision up to Decimal.MAX_INT_DIGITS (9) fits in an int, so
      // toInt cannot overflow here. Legacy format skips both integer encodings and falls through
      // to the fixed-length cases.
      case DecimalType.Fixed(precision, scale)
        if precision <= Decimal.MAX_INT_DIGITS && !writeLegacyParquetFormat =>
        primitive(PrimitiveTypeName.INT32) { (row, ordinal, repLevel, writers) =>
          val decimal = row.getDecimal(ordinal, precision, scale).toUnscaledLong.toInt
          writers(index).write(decimal, repLevel, definitionLevel)
        }

      case DecimalType.Fixed(precision, scale)
        if precision <= Decimal.MAX_LONG_DIGITS && !writeLegacyParquetFormat =>
        primitive(PrimitiveTypeName.INT64) { (row, ordinal, repLevel, writers) =>
          val decimal = row.getDecimal(ordinal, precision, scale).toUnscaledLong
          writers(index).write(decimal, repLevel, definitionLevel)
        }

      case DecimalType.Fixed(precision, scale)
        if precision <= Decimal.MAX_LONG_DIGITS =>
        // This is the smallest byte count whose two's complement range holds every value of this
        // precision. Precision 9 gives 4 bytes, 10 gives 5, and 18 gives 8.
        val numBytes = Decimal.minBytesForPrecision(precision)
        val buffer = new Array[Byte](numBytes)
        primitive(PrimitiveTypeName.FIXED_LEN_BYTE_ARRAY, numBytes) {
            (row, ordinal, repLevel, writers) =>
          val decimal = row.getDecimal(ordinal, precision, scale)
          val binary = decimalToBinaryLegacy(decimal, buffer)
          writers(index).write(binary, repLevel, definitionLevel)
        }

      case DecimalType.Fixed(precision, scale) =>
        val numBytes = Decimal.minBytesForPrecision(precision)
        val buffer = new Array[Byte](numBytes)
        primitive(PrimitiveTypeName.FIXED_LEN_BYTE_ARRAY, numBytes) {
            (row, ordinal, repLevel, writers) =>
          val decimal = row.getDecimal(ordinal, precision, scale)
          val binary = decimalToBinary(decimal, buffer)
          writers(index).write(binary, repLevel, definitionLevel)
        }

      case StructType(fields) =>
        // Struct fields get their descriptors from desc itself, so they start at this struct's
        // column index and inherit its levels.
        val (fieldWriters, cols) = makeFieldWriters(desc, fields)
        val length = fieldWriters.length
        val writer: ValueWriter = (getter, ordinal, repLevel, writers) => {
          // getStruct needs the field count to build the nested row.
          val row = getter.getStruct(ordinal, length)
          var i = 0
          while (i < length) {
            fieldWriters(i)(row, i, repLevel, writers)
            i += 1
          }
        }
        Tuple2(writer, cols)

      case ArrayType(elementType, containsNull) =>
        val elementDesc = if (writeLegacyParquetFormat) {
          // Standard mode:
          //   <list-repetition> group <name> (LIST) {
          //     repeated group list {
          //                    ^ reuse
          //       <element-repetition> <element-type> element;
          //     }
          //   }

          // Legacy mode:
          //   <list-repetition> group <name> (LIST) {
          //     repeated group bag {
          //       optional <element-type> array;
          //                               ^ reuse
          //     }
          //   }
          if (containsNull) desc.repeated("bag").field("array", containsNull)
          else desc.repeated("array")
        } else {
          // repeated adds one repetition and one definition level. element adds one more
          // definition level only when elements may be null.
          desc.repeated("list").field("element", containsNull)
        }
        val (elementWriter, cols) = makeFieldWriter(elementDesc, elementType, containsNull)

        // TODO lots of these lookups can be pushed outwards...
        // TODO push cols to array cos it is not going to change
        val startIndex = desc.index
        val endIndex = startIndex + cols.size
        // Every element after the first is written at this list's own repetition level.
        val repetitionLevel = elementDesc.maxRepetitionLevel
        val writer: ValueWriter = (row, ordinal, repLevel, writers) => {
          val array = row.getArray(ordinal)
          var i = 0
          val numElements = array.numElements()
          if (numElements > 0) {
            // The first element keeps the caller's level, because it is where the enclosing record
            // or list entry begins. A top-level [1, 2, 3] is written with repetition levels 0, 1,
            // 1.
            var repLevel_ = repLevel
            while (i < numElements) {
              elementWriter(array, i, repLevel_, writers)
              repLevel_ = repetitionLevel
              i += 1
            }
          } else {
            // An empty list is written as a null at this list's own definition level, one above
            // the level a null list gets. For an optional list of nullable ints at top level: null
            // list 0, empty list 1, null element 2, value 3.
            writeNulls(startIndex, endIndex, repLevel, definitionLevel, writers)
          }
        }

        Tuple2(writer, cols)

      case MapType(keyType, valueType, valueContainsNull) =>
        val mapDescription = desc.repeated("key_value")
        // Map keys are never nullable, so no null wrapper or extra definition level is added for
        // them. They start at offset 0 within key_value.
        val (keyWriter, keyCols) = makeFieldWriter(mapDescription.field("key", false), keyType, false)
        val (valueWriter, valueCols) = makeFieldWriter(
          mapDescription.field(keyCols.length, "value", valueContainsNull), valueType, valueContainsNull)
        // Key columns must come before value columns to match the index offsets given above.
        val cols = keyCols ++ valueCols
        val startIndex = desc.index
        val endIndex = startIndex + cols.size
        val repetitionLevel = mapDescription.maxRepetitionLevel
        val writer: ValueWriter = (row, ordinal, repLevel, writers) => {
          val map = row.getMap(ordinal)
          var repLevel_ = repLevel
          val numElements = map.numElements()
          if (numElements > 0) {
            val keyArray = map.keyArray()
            val valueArray = map.valueArray()
            var i = 0
            while (i < numElements) {
              keyWriter(keyArray, i, repLevel_, writers)
              // Key and value for one entry share the same repetition level, so they line up as
              // one repeated group.
              valueWriter(valueArray, i, repLevel_, writers)
              repLevel_ = repetitionLevel
              i += 1
            }
          } else {
            // An empty map is written like an empty list: a null in every key and value column at
            // this map's own definition level.
            writeNulls(startIndex, endIndex, repLevel, definitionLevel, writers)
          }
        }
        Tuple2(writer, cols)

      // A UDT is written as its underlying sqlType with the same descriptor, so it adds no path
      // element or level.
      case udt: UserDefinedType[_] => makeWriter(desc, udt.sqlType)

      // Unsupported types fail while the writer tree is built, before any row is written.
      case t => sys.error(s"Unsupported data type $t.")
    }
  }

  /**
   * Generate code to write a row. This method creates the writer code for the different fields
   * of a row, it is also responsible for creating writers for complex types. The writer code for
   * the fields is generated using [[genFieldWriters]].
   */
  def genCode(
      inputs: Seq[ExprCode],
      writers: String,
      ctx: CodegenContext): CodeAndDesc = {
    // The root call uses the literal 0 as its repetition level, the same as write does for each
    // root field.
    genFieldWriters(root, schema.fields, inputs.toIndexedSeq, "0", writers, ctx)
  }

  /**
   * Helper function to generate the [[ExprCode]]s based on the schema for the incoming rows. The
   * input to this method is a java expression that facilitates access to a row.
   */
  def genCode(row: String, writers: String, ctx: CodegenContext): CodeAndDesc = {
    genCode(genSchemaInputs(row, schema.fields, ctx), writers, ctx)
  }

  /**
   * Create field writers for a (nested) [[StructType]].
   */
  private def genFieldWriters(
      desc: SeriablizableColumnDescriptor,
      fields: IndexedSeq[StructField],
      inputs: IndexedSeq[ExprCode],
      repetitionLevel: String,
      writers: String,
      ctx: CodegenContext): CodeAndDesc = {
    val length = fields.length
    // Fields and input expressions are paired by position, so the counts must match.
    require(length == inputs.length, "Number of fields does not match the number of inputs.")

    val code = new StringBuilder
    val cols = Buffer.empty[SeriablizableColumnDescriptor]
    var i = 0
    while (i < length) {
      val field = fields(i)
      val (writeFieldCode, fieldCols) = genFieldWriter(
        desc.field(cols.length, field.name, field.nullable),
        field.dataType,
        field.nullable,
        inputs(i),
        repetitionLevel,
        writers,
        ctx)
      cols ++= fieldCols
      if (i > 0) {
        code.append("\n")
      }
      code.append(writeFieldCode)
      i += 1
    }
    (code.toString(), cols)
  }

  /**
   * Create a field writer for a field. This function mainly handles nullable fields, and
   * delegates the rest of the work to [[genValueWriter]].
   */
  private def genFieldWriter(
      desc: SeriablizableColumnDescriptor,
      dataType: DataType,
      nullable: Boolean,
      ev: ExprCode,
      repetitionLevel: String,
      writers: String,
      ctx: CodegenContext): CodeAndDesc = {

    val (code, cols) = genValueWriter(desc, dataType, ev, repetitionLevel, writers, ctx)

    // Create a null safe writer if the field is nullable.
    val nullSafeCode = if (nullable) {
      // ev.isNull is a Java boolean expression evaluated in the generated code.
      s"""
         |if (!(${ev.isNull})) {
         |  $code
         |} else {
         |  ${genNullWriter(desc, cols.size, repetitionLevel, writers)}
         |}
         """.stripMargin
    } else {
      code
    }
    (nullSafeCode, cols)
  }

  /**
   * Generate the code that writes a (nested) value, and the corresponding
   * [[SeriablizableColumnDescriptor]]s.
   */
  private def genValueWriter(
      desc: SeriablizableColumnDescriptor,
      dataType: DataType,
      ev: ExprCode,
      repetitionLevel: String,
      writers: String,
      ctx: CodegenContext): CodeAndDesc = {

    val definitionLevel = desc.maxDefinitionLevel

    // Generates the write call for a primitive (leaf) column.
    def primitive(
        typeName: PrimitiveTypeName,
        typeLength: Int,
        code: String): CodeAndDesc = {
      // The column index and definition level are baked in as literals. Only the repetition level
      // stays a variable, because it changes per element.
      val write = s"$writers[${desc.index}].write($code, $repetitionLevel, $definitionLevel);"
      write -> (desc.dataType(typeName, typeLength) :: Nil)
    }

    dataType match {
      case BooleanType =>
        primitive(PrimitiveTypeName.BOOLEAN, 0, ev.value)

      // Byte and short values widen to int in the generated Java call, matching the INT32 column.
      case ByteType | ShortType | IntegerType | DateType =>
        primitive(PrimitiveTypeName.INT32, 0, ev.value)

      case LongType =>
        primitive(PrimitiveTypeName.INT64, 0, ev.value)

      case FloatType =>
        primitive(PrimitiveTypeName.FLOAT, 0, ev.value)

      case DoubleType =>
        primitive(PrimitiveTypeName.DOUBLE, 0, ev.value)

      case StringType =>
        primitive(PrimitiveTypeName.BINARY, 0,
          s"$binary.fromReusedByteArray((${ev.value}).getBytes())")

      case BinaryType =>
        primitive(PrimitiveTypeName.BINARY, 0,
          s"$binary.fromReusedByteArray(${ev.value})")

      case TimestampType => outputTimestampType match {
        case ParquetOutputTimestampType.INT96 =>
          // One buffer field per timestamp column, reused for every row. The Binary is only valid
          // until the next value is written.
          val buffer = genByteArray("ts", 12, ctx)
          primitive(PrimitiveTypeName.INT96, 0,
            s"$support.timestampToBinary(${ev.value}, $buffer)")
        case ParquetOutputTimestampType.TIMESTAMP_MICROS =>
          primitive(PrimitiveTypeName.INT64, 0, ev.value)
        case ParquetOutputTimestampType.TIMESTAMP_MILLIS =>
          primitive(PrimitiveTypeName.INT64, 0, s"$dateTimeUtils.toMillis(${ev.value})")
      }

      case DecimalType.Fixed(precision, _)
        if precision <= Decimal.MAX_INT_DIGITS && !writeLegacyParquetFormat =>
        // Same bound as the interpreted path: precision up to 9 makes the int cast lossless.
        primitive(PrimitiveTypeName.INT32, 0, s"(int)(${ev.value}).toUnscaledLong()")

      case DecimalType.Fixed(precision, _)
        if precision <= Decimal.MAX_LONG_DIGITS && !writeLegacyParquetFormat =>
        primitive(PrimitiveTypeName.INT64, 0, s"(${ev.value}).toUnscaledLong()")

      case DecimalType.Fixed(precision, _) if precision <= Decimal.MAX_LONG_DIGITS =>
        val numBytes = Decimal.minBytesForPrecision(precision)
        val buffer = genByteArray("dec", numBytes, ctx)
        val code: String = s"$support.decimalToBinaryLegacy(${ev.value}, $buffer)"
        primitive(PrimitiveTypeName.FIXED_LEN_BYTE_ARRAY, numBytes, code)

      case DecimalType.Fixed(precision, _) =>
        val numBytes = Decimal.minBytesForPrecision(precision)
        val buffer = genByteArray("dec", numBytes, ctx)
        val code = s"$support.decimalToBinary(${ev.value}, $buffer)"
        primitive(PrimitiveTypeName.FIXED_LEN_BYTE_ARRAY, numBytes, code)

      case StructType(fields) =>
        // Fresh names keep nested structs, arrays and maps from clashing once all their helper
        // methods land in one generated class.
        val name = ctx.freshName("writeStruct")

        val row = ctx.freshName("row")
        // Fields of the nested struct are read by ordinal from the row parameter of the generated
        // method.
        val inputs = genSchemaInputs(row, fields, ctx)
        val localRepetitionLevel = ctx.freshName("repetitionLevel")
        val (code, cols) = genFieldWriters(
          desc,
          fields,
          inputs,
          localRepetitionLevel,
          writers,
          ctx)

        ctx.addNewFunction(name,
          s"""
             |private void $name(
             |    InternalRow $row,
             |    $columnWriterArrayClass $writers,
             |    int $localRepetitionLevel) {
             |  $code
             |}
         """.stripMargin)
        val code_ = s"$name(${ev.value}, $writers, $repetitionLevel);"
        (code_, cols)

      case ArrayType(elementType, containsNull) =>
        // arrayDesc gives the list's repetition level and its empty-list null level. elementDesc
        // is where the element's own columns start.
        val (elementDesc, arrayDesc) = if (writeLegacyParquetFormat) {
          // Standard mode:
          //   <list-repetition> group <name> (LIST) {
          //     repeated group list {
          //                    ^ reuse
          //       <element-repetition> <element-type> element;
          //     }
          //   }

          // Legacy mode:
          //   <list-repetition> group <name> (LIST) {
          //     repeated group bag {
          //       optional <element-type> array;
          //                               ^ reuse
          //     }
          //   }
          if (containsNull) {
            val arrayDesc = desc.repeated("bag")
            val elementDesc = arrayDesc.field("array", containsNull)
            (elementDesc, arrayDesc)
          } else {
            // Without nullable elements, the repeated node is itself the element, so no extra
            // definition level is added.
            val arrayDesc = desc.repeated("array")
            (arrayDesc, arrayDesc)
          }
        } else {
          val arrayDesc = desc.repeated("list")
          val elementDesc = arrayDesc.field("element", containsNull)
          (elementDesc, arrayDesc)
        }

        val elementName = ctx.freshName("writeArray")

        val array = ctx.freshName("array")
        val length = ctx.freshName("length")
        val index = ctx.freshName("index")
        val localRepetitionLevel = ctx.freshName("repetitionLevel")

        val (elementCode, cols) = genFieldWriter(
          elementDesc,
          elementType,
          containsNull,
          genFieldAccessor(array, elementType, index, ctx),
          localRepetitionLevel,
          writers,
          ctx)

        ctx.addNewFunction(elementName,
          s"""
             |private void $elementName(
             |    ArrayData $array,
             |    $columnWriterArrayClass $writers,
             |    int $localRepetitionLevel) {
             |  final int $length = $array.numElements();
             |  if ($length > 0) {
             |    for (int $index = 0; $index < $length; $index++) {
             |      $elementCode
             |      $localRepetitionLevel = ${arrayDesc.maxRepetitionLevel};
             |    }
             |  } else {
             |    ${genNullWriter(arrayDesc, cols.size, localRepetitionLevel, writers)}
             |  }
             |}
         """.stripMargin)
        val code = s"$elementName(${ev.value}, $writers, $repetitionLevel);"
        (code, cols)

      case MapType(keyType, valueType, valueContainsNull) =>
        val mapDesc = desc.repeated("key_value")
        val keyDesc = mapDesc.field("key", false)

        val name = ctx.freshName("writeMap")

        val map = ctx.freshName("map")
        val keys = ctx.freshName("keys")
        val values = ctx.freshName("values")
        val length = ctx.freshName("length")
        val index = ctx.freshName("index")
        val localRepetitionLevel = ctx.freshName("repetitionLevel")

        val (keyCode, keyDescriptors) = genFieldWriter(
          keyDesc,
          keyType,
          nullable = false,
          genFieldAccessor(keys, keyType, index, ctx),
          localRepetitionLevel,
          writers,
          ctx)

        // Value columns start after every key column, as in makeWriter.
        val valueDesc = mapDesc.field(keyDescriptors.length, "value", valueContainsNull)
        val (valueCode, valueCols) = genFieldWriter(
          valueDesc,
          valueType,
          valueContainsNull,
          genFieldAccessor(values, valueType, index, ctx),
          localRepetitionLevel,
          writers,
          ctx)
        val cols = keyDescriptors ++ valueCols

        ctx.addNewFunction(name,
          s"""
             |private void $name(
             |    MapData $map,
             |    $columnWriterArrayClass $writers,
             |    int $localRepetitionLevel) {
             |  final int $length = $map.numElements();
             |  if ($length > 0) {
             |    final ArrayData $keys = $map.keyArray();
             |    final ArrayData $values = $map.valueArray();
             |    for (int $index = 0; $index < $length; $index++) {
             |      $keyCode
             |      $valueCode
             |      $localRepetitionLevel = ${mapDesc.maxRepetitionLevel};
             |    }
             |  } else {
             |    ${genNullWriter(mapDesc, cols.length, localRepetitionLevel, writers)}
             |  }
             |}
         """.stripMargin)
        val code = s"$name(${ev.value}, $writers, $repetitionLevel);"
        Tuple2(code, cols)

      case udt: UserDefinedType[_] =>
        genValueWriter(desc, udt.sqlType, ev, repetitionLevel, writers, ctx)

      case t => sys.error(s"Unsupported data type $t.")
    }
  }

  /**
   * Helper functions that generates an empty, and reusable, length byte array.
   */
  private def genByteArray(prefix: String, size: Int, ctx: CodegenContext): String = {
    // The field is allocated once when the generated class is set up. The name returned, not the
    // prefix, must be used in code, because the context may change it to keep it unique.
    ctx.addMutableState("byte[]", s"${prefix}_buffer", v => s"$v = new byte[$size];")
  }

  /**
   * Helper function to generate a null writer for a column or sequence of columns. This method
   * will mostly be used to write null or empty collections. It writes a null with the given
   * repetition level, and the definition level at the point where the value became null, to
   * every column of the value.
   */
  private def genNullWriter(
      col: SeriablizableColumnDescriptor,
      numCols: Int,
      repetitionLevel: String,
      writers: String): String = {
    // Same convention as makeFieldWriter: one level below this node's own, meaning the node is
    // missing.
    val definitionLevel = col.maxDefinitionLevel - 1
    // A single column needs no loop. Otherwise every column in [index, index + numCols) gets the
    // same null entry.
    if (numCols == 1) {
      s"$writers[${col.index}].writeNull($repetitionLevel, $definitionLevel);"
    } else {
      s"""
         |for (int i = ${col.index}; i < ${col.index + numCols}; i++) {
         |  $writers[i].writeNull($repetitionLevel, $definitionLevel);
         |}
       """.stripMargin
    }
  }

  /**
   * Helper function to generate an accessor for data in a container (Array, Map, Row).
   */
  private def genFieldAccessor(
      container: String,
      dataType: DataType,
      index: String,
      ctx: CodegenContext): ExprCode = {
    // Both expressions read the same container at the same index, so the null check and the value
    // always refer to one element.
    ExprCode(
      isNull = JavaCode.isNullExpression(s"$container.isNullAt($index)"),
      value = JavaCode.expression(CodeGenerator.getValue(container, dataType, index), dataType)
    )
  }

  /**
   * Helper function to generate the root level accessors for a row with a given schema. The input
   * to this method is a java expression that facilitates access to a row.
   */
  private def genSchemaInputs(
      row: String,
      fields: Array[StructField],
      ctx: CodegenContext): IndexedSeq[ExprCode] = {
    fields.zipWithIndex.map { case (f, i) =>
      // Root inputs are read at their schema position, so field order must match the row layout.
      genFieldAccessor(row, f.dataType, i.toString, ctx)
    }
  }
}

/**
 * Convertion, defaults & utilities in the companion object.
 */
object ParquetColumnarWriteSupport {

  /**
   * Define an empty SeriablizableColumnDescriptor to start field generation from.
   */
  private val root = new SeriablizableColumnDescriptor(0, Nil, null, 0, 0, 0)

  // Class name of Parquet Binary.
  private val binary = classOf[Binary].getCanonicalName

  // Canonical name of the write support class so it can be used in generated Java code.
  private val support = classOf[ParquetColumnarWriteSupport].getCanonicalName + "$.MODULE$"

  // Canonical name of the DateTimeUtils class so it can be used in generated Java code.
  private val dateTimeUtils = DateTimeUtils.getClass.getCanonicalName + ".MODULE$"

  // Canonical name of the ColumnWriter Array class so it can be used in generated Java code.
  private val columnWriterArrayClass = classOf[Array[ColumnWriter]].getCanonicalName

  /**
   * Write nulls using the current set of parquet writers.
   */
  def writeNulls(
      startIndex: Int,
      endIndex: Int,
      repetitionLevel: Int,
      definitionLevel: Int,
      writers: Array[ColumnWriter]): Unit = {
    var i = startIndex
    while (i < endIndex) {
      // All columns get the same levels, because the null or empty value sits above every one of
      // them.
      writers(i).writeNull(repetitionLevel, definitionLevel)
      i += 1
    }
  }

  /**
   * Helper function for converting byte arrays to Binary values.
   */
  def bytesToBinary(bytes: Array[Byte]): Binary = {
    // The array is wrapped, not copied, so it must not change while Parquet may still read it.
    Binary.fromReusedByteArray(bytes)
  }

  /**
   * Helper function for converting String values to Binary values.
   */
  def stringToBinary(string: UTF8String): Binary = {
    Binary.fromReusedByteArray(string.getBytes)
  }

  /**
   * Helper function for converting Timestamp values to Binary.
   */
  def timestampToBinary(ts: Long, buffer: Array[Byte]): Binary = {
    // INT96 layout: the nanoseconds of the day followed by the Julian day, little endian.
    val (julianDay, timeOfDayNanos) = DateTimeUtils.toJulianDay(ts)
    val buf = ByteBuffer.wrap(buffer)
    // 8 bytes of nanoseconds plus 4 bytes of Julian day fill exactly the 12-byte INT96 buffer,
    // which must be at least that long.
    buf.order(ByteOrder.LITTLE_ENDIAN).putLong(timeOfDayNanos).putInt(julianDay)
    Binary.fromReusedByteArray(buffer)
  }

  /**
   * Helper function for converting Decimal values to Binary.
   */
  def decimalToBinary(decimal: Decimal, buffer: Array[Byte]): Binary = {
    // BigInteger.toByteArray gives the shortest big-endian two's complement form, at least one
    // byte long. It is never longer than minBytesForPrecision for a value that fits the precision.
    val bytes = decimal.toJavaBigDecimal.unscaledValue().toByteArray

    val binary = if (bytes.length == buffer.length) {
      // When the length already matches, the fresh array from toByteArray is used directly and
      // buffer is left untouched.
      bytes
    } else {
      // The leading bytes are filled with the sign so the value keeps its meaning at the wider
      // fixed width. With a 5-byte buffer, -1 ([FF]) becomes FF FF FF FF FF and 255 ([00 FF])
      // becomes 00 00 00 00 FF.
      val signByte = if (bytes.head < 0) -1: Byte else 0: Byte
      util.Arrays.fill(buffer, 0, buffer.length - bytes.length, signByte)
      System.arraycopy(bytes, 0, buffer, buffer.length - bytes.length, bytes.length)
      buffer
    }
    Binary.fromReusedByteArray(binary)
  }

  /**
   * Helper function for converting Decimal values to Binary in the legacy format.
   */
  def decimalToBinaryLegacy(decimal: Decimal, buffer: Array[Byte]): Binary = {
    val unscaledLong = decimal.toUnscaledLong
    // Write the unscaled values as bytes in big endian order
    var i = 0
    // Big endian: the first byte takes the highest used bits. For 5 bytes the shifts are 32, 24,
    // 16, 8 and 0. The arithmetic shift carries the sign into the top byte of negative values.
    var shift = 8 * (buffer.length - 1)
    while (i < buffer.length) {
      buffer(i) = (unscaledLong >> shift).toByte
      i += 1
      shift -= 8
    }
    Binary.fromReusedByteArray(buffer)
  }
}

/**
 * This class holds the state of a [[ColumnDescriptor]] in a serializable form in order to create
 * them incrementally. Please refer to [[ParquetColumnarWriteSupport]] for more details on the
 * call graph.
 */
case class SeriablizableColumnDescriptor(
    index: Int,
    path: Seq[String],
    typeName: PrimitiveTypeName,
    typeLength: Int,
    maxRepetitionLevel: Int,
    maxDefinitionLevel: Int) {

  /**
   * Creates a child [[SeriablizableColumnDescriptor]] for [[StructType]] fields. This method
   * should be called on the parent. Call chain StructType(1) -> makeFieldWriters
   * -> makeFieldWriter -> makeWriter -> StructType(2). It increases the maximum definition level
   * for the optional fields.
   */
  def field(ordinal: Int, name: String, optional: Boolean): SeriablizableColumnDescriptor = copy(
    index = index + ordinal,
    path = path :+ name,
    maxDefinitionLevel = if (optional) maxDefinitionLevel + 1 else maxDefinitionLevel
  )

  /**
   * Create a child [[SeriablizableColumnDescriptor]] for a primitive (row or field) value. This
   * method is supposed to be called on the parent. Call chain: Primitive -> makeWriter ->
   * makeFieldWriter -> makeFieldWriters (= parent). It increases the maximum definition level when
   * the field is optional.
   */
  def field(name: String, optional: Boolean): SeriablizableColumnDescriptor = field(
    0, name, optional)

  /**
   * Create a child [[SeriablizableColumnDescriptor]] for a collection of primitive values. This
   * method is supposed to be called on the parent. Call chains: Array -> makeFieldWriter ->
   * makeWriter -> makeFieldWriter (= parent), and Map -> makeFieldWriter -> makeWriter ->
   * makeFieldWriter (= parent). It increases the current repetition & definition levels.
   */
  def repeated(name: String): SeriablizableColumnDescriptor = copy(
    path = path :+ name,
    maxRepetitionLevel = maxRepetitionLevel + 1,
    maxDefinitionLevel = maxDefinitionLevel + 1
  )

  /**
   * Create a child [[SeriablizableColumnDescriptor]] for a primitive type, this should only be
   * called at the leaves. Call chains are Primitive -> makeWriter -> makeFieldWriter <-
   * makeFieldWriters (= root). This method is also responsible for setting the actual type of the
   * [[ColumnDescriptor]].
   */
  def dataType(
      typeName: PrimitiveTypeName,
      typeLength: Int): SeriablizableColumnDescriptor = copy(
    typeName = typeName,
    typeLength = typeLength
  )

  /**
   * Create a [[ColumnDescriptor]] for the current fields in this descriptor.
   */
  def toDescriptor: ColumnDescriptor = {
    // Only descriptors that went through dataType() have a type. Root, struct, list and map nodes
    // keep typeName null and must not be turned into ColumnDescriptors.
    if (typeName == null) throw new NullPointerException("primitiveTypeName")
    new ColumnDescriptor(
      path.toArray,
      typeName,
      typeLength,
      maxRepetitionLevel,
      maxDefinitionLevel)
  }
}
