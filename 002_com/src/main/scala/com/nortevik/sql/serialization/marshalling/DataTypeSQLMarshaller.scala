/*
 * Converts Spark SQL data types to a flat list of DataTypeSQLStruct records and back. toSQLStruct
 * walks a type tree depth-first, appends one record per node to a shared buffer, and returns that
 * node's index. Each record stores its parent's index and its children's indices, so nesting lives
 * entirely in buffer positions. fromSQLStruct reverses this: it starts at records whose parentId
 * is -1 and follows child indices through the same sequence. Two helper marshallers carry field
 * metadata as JSON text and Java classes as class names.
 */
package com.nortevik.sql.serialization.marshalling

import com.nortevik.sql.serialization.protobuf.SimpleDataType

import org.apache.spark.sql.types._
import org.apache.spark.sql.types.AbstractDataTypeEdge.{AbstractDataType, AnyDataType}
import org.apache.spark.sql.types.StructTypeEdge._

import scala.collection.mutable

import scala.util.{Success, Try}

object DataTypeSQLMarshaller {

  /**
   * Returns the index of dt's record in arr. The slot is reserved before any children are visited,
   * so a parent always sits below its descendants. For example, take ArrayType(ArrayType(X)) with
   * X a simple type, an empty buffer and parentId -1. The outer array lands at 0 with parent -1,
   * the inner at 1 with parent 0, and X at 2 with parent 1. The call returns 0.
   */
  def toSQLStruct(
      dt: DataType, arr: mutable.AbstractBuffer[DataTypeSQLStruct], parentId: Int
  ): Int = {
    val idx = arr.length
    // Placeholder that is filled once the children are written; if a nested call throws, the null
    // stays in the buffer.
    arr.append(null)
    val struct = dt match {
      case DataTypeMarshaller.SimpleDataType(simpleDataType) =>
        DataTypeSQLStruct(
          parentId = parentId, simpleType = Some(SimpleDataTypeSQLStruct(simpleDataType.name)))
      case StructType(structFields) =>
        // Each field's type is written recursively with this struct's index as its parent, and the
        // field keeps only the child's index.
        val fields = structFields.map { field =>
          FieldSQLStruct(
            name = field.name,
            dataType = toSQLStruct(field.dataType, arr, idx),
            nullable = field.nullable,
            metadata = MetadataSQLMarshaller.toSQLStruct(field.metadata))
        }
        DataTypeSQLStruct(
          parentId = parentId,
          structType = Some(StructTypeSQLStruct(structFields = fields)),
          // Explicitly populate the fields
          fields = fields.map(_.dataType))

      case ArrayType(elementType, containsNull) =>
        val eType = toSQLStruct(elementType, arr, idx)
        DataTypeSQLStruct(
          parentId = parentId,
          arrayType = Some(ArrayTypeSQLStruct(containsNull = containsNull, elementType = eType)),
          // Explicitly populate the fields
          fields = Seq(eType))

      case MapType(keyType, valueType, valueContainsNull) =>
        // The key is written before the value, so the key subtree takes the indices right after
        // this map and the value subtree follows it.
        val key = toSQLStruct(keyType, arr, idx)
        val value = toSQLStruct(valueType, arr, idx)
        DataTypeSQLStruct(
          parentId = parentId,
          mapType = Some(MapTypeSQLStruct(
            keyType = key,
            valueType = value,
            valueContainsNull = valueContainsNull)),
          // Explicitly populate the fields
          fields = Seq(key, value))

      case DecimalType.Fixed(precision, scale) =>
        DataTypeSQLStruct(
          parentId = parentId,
          decimalType = Some(DecimalTypeSQLStruct(precision = precision, scale = scale)))

      case CharType(length) =>
        DataTypeSQLStruct(
          parentId = parentId,
          charType = Some(CharTypeSQLStruct(length = length)))

      case VarcharType(length) =>
        DataTypeSQLStruct(
          parentId = parentId,
          varCharType = Some(VarCharTypeSQLStruct(length = length)))

      // Must stay ahead of the UserDefinedType case, because PythonUserDefinedType is a
      // UserDefinedType and would otherwise be caught by that broader pattern.
      case pyUDT: PythonUserDefinedType =>
        val sqlDataType = toSQLStruct(pyUDT.sqlType, arr, idx)
        DataTypeSQLStruct(
          parentId = parentId,
          pythonUserDefinedType = Some(PythonUDTSQLStruct(
            pyUDT = pyUDT.pyUDT,
            serializedPyClass = pyUDT.serializedPyClass,
            sqlDataType = sqlDataType)),
          // Explicitly populate the fields
          fields = Seq(
            sqlDataType
          ))

      case javaUDT: UserDefinedType[_] =>
        // The method recurses into sqlType only when it is non-null, so a UDT without one gets no
        // child record and an empty fields list.
        val sqlDataType = when(javaUDT.sqlType != null
        )(toSQLStruct(javaUDT.sqlType, arr, idx))
        DataTypeSQLStruct(
          parentId = parentId,
          userDefinedType = Some(UDTSQLStruct(
            udtClass = JavaClassSQLMarshaller.toSQLStruct(javaUDT.getClass),
            userClass = if (javaUDT.userClass != null) {
              JavaClassSQLMarshaller.toSQLStruct(javaUDT.userClass)
            } else {
              null
            },
            pyUDT = if (javaUDT.pyUDT != null) javaUDT.pyUDT else null,
            serializedPyClass = if (javaUDT.serializedPyClass != null
            ) {
              javaUDT.serializedPyClass
            } else {
              null
            },
            sqlDataType = sqlDataType)),
          // Explicitly populate the fields
          fields = when(sqlDataType.isDefined)(
            Seq(sqlDataType.get)
          ).getOrElse(Seq.empty))

      case DayTimeIntervalType(startField, endField) =>
        DataTypeSQLStruct(
          parentId = parentId,
          dayTimeIntervalType = Some(
            DayTimeIntervalTypeSQLStruct(startField = startField, endField = endField)))

      case YearMonthIntervalType(startField, endField) =>
        DataTypeSQLStruct(
          parentId = parentId,
          yearMonthIntervalType =
            Some(YearMonthIntervalTypeSQLStruct(startField = startField, endField = endField)))

      case ObjectType(clazz) =>
        DataTypeSQLStruct(
          parentId = parentId,
          objectType = Some(JavaClassSQLMarshaller.toSQLStruct(clazz)))

      // Any other type aborts the whole conversion.
      case _ => throw new MarshallingException(s"Unsupported DataType '$dt'")
    }

    // Fills the reserved slot; this record was built after its children, so their indices are
    // already known.
    arr(idx) = struct
    idx
  }

  def fromSQLStruct(arr: Seq[DataTypeSQLStruct]): Seq[DataType] = {
    // Only records with parentId -1 count as top-level, so callers of toSQLStruct must pass -1 for
    // each root they want back. Results follow buffer order.
    arr.filter(_.parentId == -1).map(fromSQLStruct(_, arr))
  }

  /**
   * Each record's payload options are tried in this fixed order, and the first one present decides
   * the type. Child records are fetched by index from arr, so arr must be the full buffer that
   * toSQLStruct produced.
   */
  def fromSQLStruct(dt: DataTypeSQLStruct, arr: Seq[DataTypeSQLStruct]): DataType =
    if (dt == null) {
      throw new MarshallingException(s"Unknown DataType '$dt'")
    } else dt.simpleType
      .map { simpleType =>
        // The stored name goes back to the protobuf enum and then to a Spark type; valueOf throws
        // on a name the enum lacks.
        val simpleProtoType = SimpleDataType.valueOf(simpleType.name)
        DataTypeMarshaller.protoToSimpleDataTypeMap.get(simpleProtoType) match {
          case Some(simpleDataType) => simpleDataType
          case None =>
            throw new MarshallingException(s"Unknown simple DataType: '$simpleProtoType'")
        }
      }
      .orElse(dt.structType.map { structType =>
        StructType(structType.structFields.map { field =>
          val dataType = fromSQLStruct(arr(field.dataType), arr)
          StructField(
            name = field.name,
            dataType = dataType,
            nullable = field.nullable,
            metadata = MetadataSQLMarshaller.fromSQLStruct(field.metadata))
        })
      })
      .orElse(dt.arrayType.map { a =>
        val eType = fromSQLStruct(arr(a.elementType), arr)
        ArrayType(eType, containsNull = a.containsNull)
      })
      .orElse(dt.mapType.map { m =>
        val keyType = fromSQLStruct(arr(m.keyType), arr)
        val valueType = fromSQLStruct(arr(m.valueType), arr)
        MapType(keyType, valueType, valueContainsNull = m.valueContainsNull)
      })
      .orElse(dt.decimalType.map { d =>
        DecimalType(precision = d.precision, scale = d.scale)
      })
      .orElse(dt.charType.map { c =>
        CharType(length = c.length)
      })
      .orElse(dt.varCharType.map { v =>
        VarcharType(length = v.length)
      })
      .orElse(dt.pythonUserDefinedType.map { p =>
        new PythonUserDefinedType(
          sqlType = fromSQLStruct(arr(p.sqlDataType), arr),
          pyUDT = p.pyUDT,
          serializedPyClass = p.serializedPyClass)
      })
      .orElse(dt.userDefinedType.map { udt =>
        // If the UDT class loads, it is built with its no-argument constructor and the stored
        // sqlType record is ignored. Otherwise an UnknownUDT keeps the names and rebuilds sqlType,
        // which is then mandatory.
        val maybeClass = JavaClassSQLMarshaller.tryFromSQLStruct(udt.udtClass)
        maybeClass
          .map { udtClass =>
            udtClass.newInstance().asInstanceOf[DataType]
          }
          .getOrElse(UnknownUDT(
            udtClassName = udt.udtClass.name,
            userClassName = if (udt.userClass != null) udt.userClass.name else null,
            pyUDT = udt.pyUDT,
            serializedPyClass = udt.serializedPyClass,
            sqlType = fromSQLStruct(
              arr(udt.sqlDataType.getOrElse(
                throw new MarshallingException(s"UnknownUDT $udt has no member sqlDataType"))),
              arr)))
      })
      .orElse(dt.dayTimeIntervalType.map { d =>
        // Interval fields are narrowed back to Byte for Spark's constructors.
        DayTimeIntervalType(startField = d.startField.toByte, endField = d.endField.toByte)
      })
      .orElse(dt.yearMonthIntervalType.map { y =>
        YearMonthIntervalType(startField = y.startField.toByte, endField = y.endField.toByte)
      })
      .orElse(dt.objectType.map { o =>
        ObjectType(JavaClassSQLMarshaller.fromSQLStruct(o))
      })
      .getOrElse(throw new MarshallingException(s"Unknown DataType '$dt'"))
}

object AbstractDataTypeSQLMarshaller {

  /**
   * Concrete DataTypes delegate unchanged; only AnyDataType gets its own record here, with an
   * anyType payload and no children.
   */
  def toSQLStruct(
      dt: AbstractDataType, arr: mutable.AbstractBuffer[DataTypeSQLStruct], parentId: Int
  ): Int = {
    dt match {
      case dataType: DataType => DataTypeSQLMarshaller.toSQLStruct(dataType, arr, parentId)
      case anyDataType =>
        val idx = arr.length
        arr.append(null)
        arr(idx) = anyDataType match {
          case AnyDataType => DataTypeSQLStruct(
              parentId = parentId, anyType = Some(AnyDataTypeSQLStruct()))
          case _ => throw new MarshallingException(s"Unsupported AbstractDataType '$anyDataType'")
        }
        idx
    }
  }

  def fromSQLStruct(arr: Seq[DataTypeSQLStruct]): Seq[AbstractDataType] = {
    arr.filter(_.parentId == -1).map(fromSQLStruct(_, arr))
  }

  def fromSQLStruct(dt: DataTypeSQLStruct, arr: Seq[DataTypeSQLStruct]): AbstractDataType =
    // anyType is checked first because DataTypeSQLMarshaller has no branch for it and would throw;
    // a null record falls through and throws there.
    if (dt != null && dt.anyType.isDefined) AnyDataType
    else DataTypeSQLMarshaller.fromSQLStruct(dt, arr)
}

object MetadataSQLMarshaller extends SQLStructMarshaller[Metadata, MetadataSQLStruct] {
  /**
   * Empty metadata is encoded as an absent JSON string rather than an empty JSON object, and
   * fromSQLStruct turns None back into Metadata.empty.
   */
  override def toSQLStruct(a: Metadata): MetadataSQLStruct = {
    val metadata = Metadata.empty
    a match {
      // Backticks make this an equality test against the local value rather than a new binding
      // that would match everything.
      case `metadata` => MetadataSQLStruct(jsonRepr = None)
      case _ => MetadataSQLStruct(jsonRepr = Some(a.json))
    }
  }

  def fromSQLStruct(m: MetadataSQLStruct): Metadata = {
    m.jsonRepr match {
      case Some(json) => Metadata.fromJson(json)
      case None => Metadata.empty
    }
  }
}

object JavaClassSQLMarshaller extends SQLStructMarshaller[Class[_], JavaClassSQLStruct] {
  override def toSQLStruct(a: Class[_]): JavaClassSQLStruct = {
    JavaClassSQLStruct(name = a.getName)
  }

  /**
   * Any failure of the name lookup is captured in the Try rather than thrown.
   */
  def tryFromSQLStruct(a: JavaClassSQLStruct): Try[Class[_]] =
    Try(JavaClassMarshaller.memoizedClassForName(a.name))

  /**
   * Names that cannot be resolved become classOf[UnknownClass], so deserialisation continues
   * instead of failing.
   */
  def fromSQLStruct(a: JavaClassSQLStruct): Class[_] =
    tryFromSQLStruct(a) match {
      case Success(value) => value
      case _ => classOf[UnknownClass]
    }
}
