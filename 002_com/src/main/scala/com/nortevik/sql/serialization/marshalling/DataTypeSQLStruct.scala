package com.nortevik.sql.serialization.marshalling

/**
 * A data type kept flat: a nested type is another entry of the same array, referred to by its
 * index, and `fields` lists the indices of an entry's nested types. Exactly one of the
 * type-specific members is set; each defaults to None.
 */
case class DataTypeSQLStruct(
    parentId: Int,
    fields: Seq[Int] = Nil,
    simpleType: Option[SimpleDataTypeSQLStruct] = None,
    structType: Option[StructTypeSQLStruct] = None,
    arrayType: Option[ArrayTypeSQLStruct] = None,
    mapType: Option[MapTypeSQLStruct] = None,
    decimalType: Option[DecimalTypeSQLStruct] = None,
    charType: Option[CharTypeSQLStruct] = None,
    varCharType: Option[VarCharTypeSQLStruct] = None,
    pythonUserDefinedType: Option[PythonUDTSQLStruct] = None,
    userDefinedType: Option[UDTSQLStruct] = None,
    dayTimeIntervalType: Option[DayTimeIntervalTypeSQLStruct] = None,
    yearMonthIntervalType: Option[YearMonthIntervalTypeSQLStruct] = None,
    objectType: Option[JavaClassSQLStruct] = None,
    anyType: Option[AnyDataTypeSQLStruct] = None)

/** A type written as a SimpleDataType, by the name of its enum value. */
case class SimpleDataTypeSQLStruct(name: String)

case class StructTypeSQLStruct(structFields: Seq[FieldSQLStruct])

/** A struct field; dataType is the index of the field's type. */
case class FieldSQLStruct(
    name: String,
    dataType: Int,
    nullable: Boolean,
    metadata: MetadataSQLStruct)

case class ArrayTypeSQLStruct(containsNull: Boolean, elementType: Int)

case class MapTypeSQLStruct(keyType: Int, valueType: Int, valueContainsNull: Boolean)

case class DecimalTypeSQLStruct(precision: Int, scale: Int)

case class CharTypeSQLStruct(length: Int)

case class VarCharTypeSQLStruct(length: Int)

case class PythonUDTSQLStruct(pyUDT: String, serializedPyClass: String, sqlDataType: Int)

/** A user-defined type; sqlDataType is None when the type has no SQL type. */
case class UDTSQLStruct(
    udtClass: JavaClassSQLStruct,
    userClass: JavaClassSQLStruct,
    pyUDT: String,
    serializedPyClass: String,
    sqlDataType: Option[Int])

/** The start and end fields, stored as Ints (the types hold them as bytes). */
case class DayTimeIntervalTypeSQLStruct(startField: Int, endField: Int)

case class YearMonthIntervalTypeSQLStruct(startField: Int, endField: Int)

case class AnyDataTypeSQLStruct()

/** Field metadata as its JSON; None for empty metadata. */
case class MetadataSQLStruct(jsonRepr: Option[String])

case class JavaClassSQLStruct(name: String)
