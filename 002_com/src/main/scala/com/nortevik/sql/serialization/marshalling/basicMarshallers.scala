/*
 * Converts basic values to and from protobuf messages through a MarshallingContext: strings,
 * UUIDs, JVM classes, Spark data types, abstract data types and execution environment names.
 * DataTypeMarshaller calls itself for the inner types of structs, arrays and maps, and uses
 * JavaClassMarshaller for object and user-defined types. AbstractDataTypeMarshaller handles
 * AnyDataType itself and hands every other type to DataTypeMarshaller. Strings go through
 * ctx.toProto with a chosen redactor: field names and field metadata get ctx.secretsRedactor,
 * while class names and Python UDT strings get ctx.noRedactor.
 */
package com.nortevik.sql.serialization.marshalling

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import scala.collection.JavaConverters._

import com.nortevik.sql.serialization.protobuf
import org.apache.spark.sql.types._
import org.apache.spark.sql.types.AbstractDataTypeEdge.{AbstractDataType, AnyDataType}

/** Strings as WrappedString messages, passed through the secrets redactor. */
object WrappedStringMarshaller extends Marshaller[String, protobuf.WrappedString] {
  /**
   * Given ctx.secretsRedactor, unlike class names, which use ctx.noRedactor.
   */
  override def toProto(a: String, ctx: MarshallingContext): protobuf.WrappedString =
    ctx.toProto(a, ctx.secretsRedactor)

  override def fromProto(p: protobuf.WrappedString, ctx: MarshallingContext): String =
    ctx.fromProto(p)
}

object UUIDMarshaller extends Marshaller[UUID, protobuf.UniqueId] {
  /**
   * The UUID is stored as its two 64-bit halves, and fromProto rebuilds it from the same halves,
   * so the round trip gives an equal UUID.
   */
  override def toProto(a: UUID, ctx: MarshallingContext): protobuf.UniqueId =
    protobuf.UniqueId.newBuilder()
      .setMostSignificantBits(a.getMostSignificantBits)
      .setLeastSignificantBits(a.getLeastSignificantBits)
      .build()

  override def fromProto(p: protobuf.UniqueId, ctx: MarshallingContext): UUID =
    new UUID(p.getMostSignificantBits, p.getLeastSignificantBits)
}

/** JVM classes by name. */
object JavaClassMarshaller extends Marshaller[Class[_], protobuf.JavaClass] {
  /**
   * The cache is shared by all threads and keyed by class name only. A class loaded once under one
   * context class loader is returned to later callers, whatever their loader.
   */
  private val classes = new ConcurrentHashMap[String, Class[_]]()

  /** Loads the class through the context class loader, once per name. */
  def memoizedClassForName(name: String): Class[_] = {
    // If Class.forName throws, computeIfAbsent stores nothing, so the next call for that name
    // tries again. A null context class loader falls back to this object's loader, and true runs
    // the class's static initialisers.
    classes.computeIfAbsent(name, n =>
      Class.forName(n, true, Option(Thread.currentThread.getContextClassLoader)
        .getOrElse(getClass.getClassLoader)))
  }

  override def toProto(a: Class[_], ctx: MarshallingContext): protobuf.JavaClass =
    // Class names are written unredacted, so the name read back can be loaded as it stands.
    protobuf.JavaClass.newBuilder().setName(ctx.toProto(a.getName, ctx.noRedactor)).build()

  override def fromProto(p: protobuf.JavaClass, ctx: MarshallingContext): Class[_] =
    memoizedClassForName(ctx.fromProto(p.getName))
}

/** Spark SQL data types as DataType messages. */
object DataTypeMarshaller extends Marshaller[DataType, protobuf.DataType] {

  /**
   * Holds only the types without parameters. Decimal, struct, array, map, char, varchar, interval,
   * object and UDT types are handled by their own cases in toProto.
   */
  private val simpleDataTypeToProtoMap: Map[DataType, protobuf.SimpleDataType] = Map(
    BooleanType -> protobuf.SimpleDataType.BOOLEAN_TYPE,
    ByteType -> protobuf.SimpleDataType.BYTE_TYPE,
    ShortType -> protobuf.SimpleDataType.SHORT_TYPE,
    IntegerType -> protobuf.SimpleDataType.INTEGER_TYPE,
    LongType -> protobuf.SimpleDataType.LONG_TYPE,
    FloatType -> protobuf.SimpleDataType.FLOAT_TYPE,
    DoubleType -> protobuf.SimpleDataType.DOUBLE_TYPE,
    StringType -> protobuf.SimpleDataType.STRING_TYPE,
    BinaryType -> protobuf.SimpleDataType.BINARY_TYPE,
    DateType -> protobuf.SimpleDataType.DATE_TYPE,
    TimestampType -> protobuf.SimpleDataType.TIMESTAMP_TYPE,
    TimestampNTZType -> protobuf.SimpleDataType.TIMESTAMP_NTZ_TYPE,
    CalendarIntervalType -> protobuf.SimpleDataType.CALENDAR_INTERVAL_TYPE,
    NullType -> protobuf.SimpleDataType.NULL_TYPE)

  /** The Spark type of each simple proto type. */
  val protoToSimpleDataTypeMap: Map[protobuf.SimpleDataType, DataType] =
    // Each proto value appears once in the forward map, so swapping gives a one-to-one inverse.
    simpleDataTypeToProtoMap.map(_.swap)

  /** Matches the data types that are written as a SimpleDataType. */
  object SimpleDataType {
    /**
     * A lookup by equality: IntegerType gives Some(INTEGER_TYPE), while DecimalType(10, 2) gives
     * None and so falls through to the decimal case.
     */
    def unapply(dt: DataType): Option[protobuf.SimpleDataType] = simpleDataTypeToProtoMap.get(dt)
  }

  override def toProto(dt: DataType, ctx: MarshallingContext): protobuf.DataType = {
    val bld = protobuf.DataType.newBuilder()
    // The simple types are matched first. Each remaining case sets a different sub-message of the
    // same builder.
    dt match {
      case SimpleDataType(simpleType) =>
        bld.setSimpleType(simpleType)
      case d: DecimalType =>
        bld.getDecimalTypeBuilder.setPrecision(d.precision).setScale(d.scale)
      case StructType(fields) =>
        val structBld = bld.getStructTypeBuilder
        // Fields are written in schema order, and each field's type is converted by a recursive
        // call.
        fields.foreach { f =>
          val fieldBld = structBld.addFieldsBuilder()
            .setName(ctx.toProto(f.name, ctx.secretsRedactor))
            .setDataType(toProto(f.dataType, ctx))
            .setNullable(f.nullable)
          // Empty metadata is left unset, and fromProto turns an unset field back into
          // Metadata.empty, so the round trip gives equal fields.
          if (f.metadata != Metadata.empty) {
            fieldBld.setMetadata(ctx.toProto(f.metadata.json, ctx.secretsRedactor))
          }
        }
      case ArrayType(elementType, containsNull) =>
        bld.getArrayTypeBuilder
          .setElementType(toProto(elementType, ctx))
          .setContainsNull(containsNull)
      case MapType(keyType, valueType, valueContainsNull) =>
        bld.getMapTypeBuilder
          .setKeyType(toProto(keyType, ctx))
          .setValueType(toProto(valueType, ctx))
          .setValueContainsNull(valueContainsNull)
      case CharType(length) =>
        bld.getCharTypeBuilder.setLength(length)
      case VarcharType(length) =>
        bld.getVarcharTypeBuilder.setLength(length)
      // The start and end fields are bytes in Spark and are widened here; fromProto narrows them
      // back with toByte.
      case DayTimeIntervalType(startField, endField) =>
        bld.getDayTimeIntervalTypeBuilder.setStartField(startField).setEndField(endField)
      case YearMonthIntervalType(startField, endField) =>
        bld.getYearMonthIntervalTypeBuilder.setStartField(startField).setEndField(endField)
      case ObjectType(cls) =>
        bld.setObjectType(JavaClassMarshaller.toProto(cls, ctx))
      // Only udtClass is read back by fromProto, which re-creates the UDT from it. The user class,
      // SQL type and Python strings are written but not used when reading.
      case udt: UserDefinedType[_] =>
        val udtBld = bld.getUserDefinedTypeBuilder
          .setUdtClass(JavaClassMarshaller.toProto(udt.getClass, ctx))
          .setUserClass(JavaClassMarshaller.toProto(udt.userClass, ctx))
        // Each optional member is written only when it is not null, so null values leave their
        // proto fields unset.
        Option(udt.sqlType).foreach(t => udtBld.setSqlDataType(toProto(t, ctx)))
        Option(udt.pyUDT).foreach(p => udtBld.setPyUdt(ctx.toProto(p, ctx.noRedactor)))
        Option(udt.serializedPyClass).foreach(p =>
          udtBld.setSerializedPyClass(ctx.toProto(p, ctx.noRedactor)))
      // Any other type fails at once with MarshallingException rather than producing a partial
      // message.
      case other =>
        throw new MarshallingException(s"Cannot convert DataType to proto message: $other")
    }
    bld.build()
  }

  /**
   * The has-checks run in a fixed order, and the first one that is set decides the result. A
   * message with none of them set fails at the end.
   */
  override def fromProto(p: protobuf.DataType, ctx: MarshallingContext): DataType = {
    if (p.hasSimpleType) {
      // The getOrElse default is by-name, so the exception is built only when the enum value has
      // no Spark type.
      protoToSimpleDataTypeMap.getOrElse(p.getSimpleType,
        throw new MarshallingException(s"Unknown simple DataType: '${p.getSimpleType}'"))
    } else if (p.hasDecimalType) {
      DecimalType(p.getDecimalType.getPrecision, p.getDecimalType.getScale)
    } else if (p.hasStructType) {
      // Fields come back in list order, each name read through the context and each type read
      // recursively.
      StructType(p.getStructType.getFieldsList.asScala.map { f =>
        StructField(
          ctx.fromProto(f.getName),
          fromProto(f.getDataType, ctx),
          f.getNullable,
          if (f.hasMetadata) Metadata.fromJson(ctx.fromProto(f.getMetadata)) else Metadata.empty)
      })
    } else if (p.hasArrayType) {
      ArrayType(fromProto(p.getArrayType.getElementType, ctx), p.getArrayType.getContainsNull)
    } else if (p.hasMapType) {
      val m = p.getMapType
      MapType(fromProto(m.getKeyType, ctx), fromProto(m.getValueType, ctx), m.getValueContainsNull)
    } else if (p.hasCharType) {
      CharType(p.getCharType.getLength)
    } else if (p.hasVarcharType) {
      VarcharType(p.getVarcharType.getLength)
    } else if (p.hasDayTimeIntervalType) {
      val d = p.getDayTimeIntervalType
      // The stored ints are narrowed to bytes, so only values written from bytes come back
      // unchanged.
      DayTimeIntervalType(d.getStartField.toByte, d.getEndField.toByte)
    } else if (p.hasYearMonthIntervalType) {
      val y = p.getYearMonthIntervalType
      YearMonthIntervalType(y.getStartField.toByte, y.getEndField.toByte)
    } else if (p.hasObjectType) {
      ObjectType(JavaClassMarshaller.fromProto(p.getObjectType, ctx))
    } else if (p.hasUserDefinedType) {
      // A UDT class has a no-argument constructor, as Spark's UDT registration requires.
      JavaClassMarshaller.fromProto(p.getUserDefinedType.getUdtClass, ctx)
        .getConstructor().newInstance().asInstanceOf[UserDefinedType[_]]
    } else {
      // Reached for an empty message or one whose set field is none of the above.
      throw new MarshallingException(s"Cannot convert proto message to DataType: $p")
    }
  }
}

/** The abstract data types that expressions declare as input types: data types and AnyDataType. */
object AbstractDataTypeMarshaller extends Marshaller[AbstractDataType, protobuf.DataType] {
  /**
   * DataType is checked before AnyDataType. AnyDataType has its own message field, and any other
   * abstract type fails.
   */
  override def toProto(a: AbstractDataType, ctx: MarshallingContext): protobuf.DataType = a match {
    case dt: DataType => DataTypeMarshaller.toProto(dt, ctx)
    case AnyDataType =>
      protobuf.DataType.newBuilder().setAnyType(protobuf.AnyDataType.newBuilder()).build()
    case other =>
      throw new MarshallingException(s"Cannot convert AbstractDataType to proto message: $other")
  }

  /**
   * anyType is checked first; without it the message is read as an ordinary data type.
   */
  override def fromProto(p: protobuf.DataType, ctx: MarshallingContext): AbstractDataType =
    if (p.hasAnyType) AnyDataType else DataTypeMarshaller.fromProto(p, ctx)
}

/** The environment a query ran in, from its name (a value of the profile's ExecutionEnv). */
object ExecutionEnvMarshaller {
  /**
   * Java enum valueOf matches the name exactly and is case-sensitive. It throws
   * IllegalArgumentException for a name not in ExecutionEnv.
   */
  def toProto(env: String): protobuf.QueryProfile.ExecutionEnv =
    protobuf.QueryProfile.ExecutionEnv.valueOf(env)
}
