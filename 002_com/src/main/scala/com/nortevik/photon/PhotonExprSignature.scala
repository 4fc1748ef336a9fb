package com.nortevik.photon

import scala.collection.JavaConverters._

import com.nortevik.photon.proto.Expr
import com.nortevik.sql.serialization.marshalling.{MarshallingContext, MarshallingException}
import com.nortevik.sql.serialization.protobuf.{DataType, SimpleDataType}
import com.nortevik.sql.serialization.protobuf.SimpleDataType._

import org.apache.spark.sql.types.DecimalType

/**
 * Photon Expression argument property.
 */
object ArgProp extends Enumeration {
  type ArgProp = Value

  // The expression has 0, 1, 2 or 3 arguments. Each argument is either a column (COL) or a
  // literal value (VAL).
  val COL = Value(0x02)
  val VAL = Value(0x03)

  val COL_COL = Value(0x04)
  val COL_VAL = Value(0x05)
  val VAL_COL = Value(0x06)
  val VAL_VAL = Value(0x07)

  val COL_COL_COL = Value(0x08)
  val COL_COL_VAL = Value(0x09)
  val COL_VAL_COL = Value(0x0A)
  val COL_VAL_VAL = Value(0x0B)
  val VAL_COL_COL = Value(0x0C)
  val VAL_COL_VAL = Value(0x0D)
  val VAL_VAL_COL = Value(0x0E)
  val VAL_VAL_VAL = Value(0x0F)

  val VARARG = Value(0x40) // The expression has variable argument(s).

  // Invalid means that we are unable to represent the property of the argument list, and therefore
  // the expression is not supported.
  val INVALID = Value(0x41)

  /**
   * Returns an ArgProp for an arity 1 function.
   */
  def apply(isVal: Boolean): ArgProp = {
    // COL is 0x02, and a literal sets bit 0, so true gives 0x03, which is VAL.
    ArgProp(COL.id | toInt(isVal))
  }

  /**
   * Returns an ArgProp for an arity 2 function.
   */
  def apply(leftIsVal: Boolean, rightIsVal: Boolean): ArgProp = {
    // Arity 2 sets bit 0x04, and each argument adds one bit, 1 meaning VAL. For example, (true,
    // false) gives 0x04 | 1 << 1 | 0 = 0x06, which is VAL_COL.
    ArgProp(COL_COL.id | toInt(leftIsVal) << 1 | toInt(rightIsVal))
  }

  /**
   * Returns an ArgProp for an arity 3 function.
   */
  def apply(firstIsVal: Boolean, secondIsVal: Boolean, thirdIsVal: Boolean): ArgProp = {
    // Arity 3 sets bit 0x08, with the first argument in the highest bit. For example, (false,
    // true, true) gives 0x08 | 0 | 2 | 1 = 0x0B, which is COL_VAL_VAL.
    ArgProp(
      COL_COL_COL.id | toInt(firstIsVal) << 2 | toInt(secondIsVal) << 1 | toInt(thirdIsVal)
    )
  }

  private def toInt(bool: Boolean): Int = if (bool) 1 else 0
}

object PhotonExprSignature {

  /**
   * Constructs a Photon Expression Signature from a Photon proto Expr.
   */
  def fromExpr(expr: Expr): PhotonExprSignature = {

    // Vararg tags are matched first, so they yield VARARG whatever their child count is.
    val argProp = (expr.getChildrenCount, expr.getTag) match {
      case (_, Expr.Tag.COALESCE | Expr.Tag.CASE_WHEN | Expr.Tag.MAKE_STRUCT | Expr.Tag.IN |
           Expr.Tag.LAZY_OR | Expr.Tag.LAZY_AND | Expr.Tag.MAKE_ARRAY | Expr.Tag.CONCAT |
           Expr.Tag.CONCAT_WS | Expr.Tag.MAKE_TIMESTAMP | Expr.Tag.ANSI_MAKE_TIMESTAMP |
           Expr.Tag.AT_LEAST_N_NON_NULLS | Expr.Tag.MURMUR3_HASH | Expr.Tag.XXH64_HASH |
           Expr.Tag.WIDTH_BUCKET | Expr.Tag.MAKE_MAP_EXCEPTION_POLICY |
           Expr.Tag.MAKE_MAP_LAST_WIN_POLICY | Expr.Tag.GET_MAP_VALUE | Expr.Tag.REGEXP_REPLACE |
           Expr.Tag.ARRAY_TRANSFORM | Expr.Tag.ARRAY_TRANSFORM_WITH_INDEX | Expr.Tag.AES_ENCRYPT |
           Expr.Tag.AES_DECRYPT | Expr.Tag.ARRAY_FILTER | Expr.Tag.ARRAY_FILTER_WITH_INDEX |
           Expr.Tag.ARRAY_EXISTS | Expr.Tag.ARRAY_FOR_ALL | Expr.Tag.RANGE_IN_SORTED_POINT |
           Expr.Tag.REPLICATE_ROWS | Expr.Tag.SEQUENCE) =>
        ArgProp.VARARG
      case (0, _) => ArgProp(isVal = expr.hasLiteral)
      case (1, _) => ArgProp(isVal = expr.getChildren(0).hasLiteral)
      case (2, _) => ArgProp(
        expr.getChildren(0).hasLiteral,
        expr.getChildren(1).hasLiteral)
      case (3, _) => ArgProp(
        expr.getChildren(0).hasLiteral,
        expr.getChildren(1).hasLiteral,
        expr.getChildren(2).hasLiteral)
      // A non-vararg expression with more than three children cannot be encoded.
      case _ => ArgProp.INVALID
    }

    val argTypes = expr.getChildrenList.asScala.map(_.getType)
    val distinctArgTypes = argProp match {
      // For vararg signature, only the first argument is enough.
      case ArgProp.VARARG =>
        // If a vararg expression has no children, this gives an empty list.
        argTypes.take(1)
      // For invalid signature, we don't care about the children's type
      case ArgProp.INVALID =>
        Seq.empty
      case _ =>
        argTypes
    }
    PhotonExprSignature(
      expr.getTag,
      expr.getType,
      distinctArgTypes,
      argProp
    )
  }

  /**
   * Converts a DataType to a Photon TypeId value in byte, or None if it is not supported.
   */
  protected def typeToPhoton(t: DataType): Option[Byte] = {
    var currentType = t
    // User-defined types may wrap each other, so they are unwrapped until an underlying SQL type
    // is reached.
    while (currentType.hasUserDefinedType) {
      currentType = currentType.getUserDefinedType.getSqlDataType
    }
    if (currentType.hasDecimalType) {
      val sqlType =
        DecimalType(
          currentType.getDecimalType.getPrecision, currentType.getDecimalType.getScale
        )
      // A decimal whose precision and scale match none of the three extractors is unsupported.
      return sqlType match {
        case Decimal4Type(_) => Some(16)
        case Decimal8Type(_) => Some(17)
        case Decimal16Type(_) => Some(18)
        case _ => None
      }
    }
    if (currentType.hasStructType) {
      return Some(19)
    }
    if (currentType.hasArrayType) {
      return Some(21)
    }
    if (currentType.hasMapType) {
      // Map and array types share the same id.
      return Some(21)
    }
    if (currentType.hasSimpleType) {
      return currentType.getSimpleType match {
        case BOOLEAN_TYPE => Some(2)
        case BYTE_TYPE => Some(3)
        case SHORT_TYPE => Some(4)
        case INTEGER_TYPE => Some(5)
        case LONG_TYPE => Some(6)
        case FLOAT_TYPE => Some(7)
        case DOUBLE_TYPE => Some(8)
        case STRING_TYPE => Some(10)
        case DATE_TYPE => Some(9) // PhotonTypeId.DATE_TYPE
        case TIMESTAMP_TYPE => Some(11)
        case INTERNAL_AGG_STATE_16_TYPE => Some(14)
        case INTERNAL_AGG_STATE_32_TYPE => Some(15)

        case BINARY_TYPE => Some(20)
        case GEOGRAPHY_TYPE => Some(22)
        case GEOMETRY_TYPE => Some(23)

        // These simple types have no Photon id, so the signature is rejected.
        case CALENDAR_INTERVAL_TYPE | TIMESTAMP_NTZ_TYPE | NULL_TYPE => None
        case SimpleDataType.UNDEFINED => Some(0)
      }
    }
    None
  }
}

/**
 * Photon Expression Signature
 */
case class PhotonExprSignature(
    op: Expr.Tag,
    retType: DataType,
    argTypes: Seq[DataType],
    argProp: ArgProp.Value) {

  /**
   * Returns true iff the Expression Signature is supported in Native Execution.
   */
  def isSupported(): Boolean = {
    // If toPrimitives gives None, the result is false and JniApi is never called.
    toPrimitives().map((JniApi.isExprSupported _).tupled(_)).getOrElse(false)
  }

  /**
   * Returns a human-readable string of this signature.
   */
  def toString(ctx: MarshallingContext): String = {

    /**
     * Converts the Protobuf DataType to Normalized Catalyst DataType string.
     * Returns the Protobuf DataType toString value if deserialization fails.
     */
    def protoToStringFailSafe(dataType: DataType, ctx: MarshallingContext): String = {
      try {
        ctx.fromProto(dataType).simpleString
      } catch {
        // Only marshalling failures fall back to the proto text. Any other exception propagates.
        case _: MarshallingException => dataType.toString
      }
    }

    // The format is the tag name, the return type, the argument types in parentheses and the
    // ArgProp name, for example "ADD int(int, int) COL_VAL".
    s"${op.getValueDescriptor.getName} ${
      protoToStringFailSafe(retType, ctx)
    }(${
      argTypes.indices.map(i =>
        s"${if (i != 0) ", " else ""}${
          protoToStringFailSafe(argTypes(i), ctx)
        }"
      ).mkString
    }) ${argProp.toString}"
  }

  // Returns the signature in primitive format to be passed to JNI call or `None` if any of the
  // argument or return type is not supported in Photon.
  private def toPrimitives(): Option[
    (
        Int, // Expr.Tag
        Byte, // return PhotonTypeId
        Int, // number of arguments
        Byte, // first argument PhotonTypeId
        Byte, // second argument PhotonTypeId
        Byte, // third argument PhotonTypeId
        Int // ArgProp
    )
  ] = {
    // Every argument type is converted before the return type, and any unsupported one makes the
    // whole signature unsupported.
    val argTypesOpt = argTypes.map(PhotonExprSignature.typeToPhoton)
    if (argTypesOpt.exists(_.isEmpty)) return None
    // There are three slots because fromExpr never yields more than three argTypes. Unused slots
    // stay 0.
    val primitiveArgTypes = new Array[Byte](3)
    for (i <- argTypes.indices) {
      primitiveArgTypes(i) = argTypesOpt(i).get
    }
    val primitiveRetType = PhotonExprSignature.typeToPhoton(retType)
    if (primitiveRetType.isEmpty) return None
    Some(
      (op.getNumber, primitiveRetType.get, argTypes.size, primitiveArgTypes(0),
        primitiveArgTypes(1), primitiveArgTypes(2), argProp.id)
    )
  }
}
