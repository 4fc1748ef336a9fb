package com.nortevik.photon

import com.nortevik.sql.serialization.protobuf.{DataType => ProtoDataType, SimpleDataType}

import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate._
import org.apache.spark.sql.types._

object PhotonExprCompiler extends PredicateHelper {

  import SimpleDataType._
  import Expr.Tag._

  // Supported types are boolean, integral, floating point, string, binary, timestamp, date,
  // decimal, geography and geometry. Structs are supported if all their fields are; arrays and
  // maps are supported only with the conf flag enabled.
  def supportsDataType(dt: DataType): Boolean = dt match {
    case BooleanType | ByteType | ShortType | IntegerType | LongType | FloatType | DoubleType |
        StringType | BinaryType | TimestampType | DateType | _: DecimalType |
        GeographyType | GeometryType =>
      true
    case structType: StructType =>
      // An empty struct is rejected, since forall alone would accept it.
      structType.fields.size > 0 && structType.fields.forall(anonfunSupportsDataType1)
    case arrayType: ArrayType =>
      // Arrays and maps are rejected whenever the flag is off, whatever their element types.
      arrayAndMapTypesEnabled && supportsDataType(arrayType.elementType)
    case mapType: MapType =>
      arrayAndMapTypesEnabled &&
      // Nested types as map keys are not supported.
      !isNestedType(mapType.keyType) &&
      supportsDataType(mapType.keyType) && supportsDataType(mapType.valueType)
    case u: UserDefinedType[_] if !u.isInstanceOf[PythonUserDefinedType] =>
      // PythonUserDefinedType extends UserDefinedType, so it is excluded here and falls
      // through to the unsupported case.
      supportsDataType(u.sqlType)
    case _ => false
  }

  def isNestedType(ty: DataType): Boolean = ty match {
    case _: ArrayType | _: MapType | _: StructType => true
    // A user-defined type is nested exactly when its underlying SQL type is.
    case u: UserDefinedType[_] => isNestedType(u.sqlType)
    case _ => false
  }

  def hasNestedType(expressions: Seq[Expression]): Boolean = {
    expressions.exists(anonfunHasNestedType1)
  }

  def supportsBetween(dt: DataType): Boolean = dt match {
    case ByteType | ShortType | IntegerType | LongType | FloatType | DoubleType | TimestampType =>
      true
    case DateType | _: DecimalType =>
      true
    case _ => false
  }

  /**
   * Returns whether photon supports the given [[DataType]] in In / InSet predicate or not.
   */
  def supportedByIn(dt: DataType): Boolean = dt match {
    case BooleanType | ByteType | ShortType | IntegerType | LongType | FloatType | DoubleType |
        StringType | TimestampType | DateType | _: DecimalType =>
      true
    case _ => false
  }

  def supportedScalarSubqueryType(dt: DataType): Boolean = dt match {
    // Geography, geometry and every user-defined type are rejected here, even where
    // supportsDataType would accept them.
    case GeographyType | GeometryType => false
    case _: UserDefinedType[_] => false
    case _ => PhotonExprCompiler.supportsDataType(dt)
  }

  private def isIntegralType(dt: DataType) = dt match {
    case ByteType | ShortType | IntegerType | LongType => true
    case _ => false
  }

  def supportsDataTypes(expressions: Seq[Expression]): Boolean = {
    expressions.forall(anonfunSupportsDataTypes1)
  }

  def supportedLiteral(d: DataType): Boolean = {
    // Support is judged on the type's default literal, so a type counts only if that default value
    // matches SupportedLiteral.
    Literal.default(d) match {
      case SupportedLiteral(_) => true
      case _ => false
    }
  }

  /**
   * Returns true if all option keys are supported, otherwise false.
   */
  def supportedFromJsonOptions(options: Map[String, String]): Boolean = {
    options.keys.forall(anonfunSupportedFromJsonOptions1)
  }

  /**
   * Returns the given struct, array or map schema made nullable at all levels.
   */
  def nullableSchema(schema: DataType): DataType = {
    // Any type other than struct, array or map has no case and throws a MatchError.
    schema match {
      case t: StructType =>
        t.asNullable
      case t: ArrayType =>
        t.asNullable
      case t: MapType =>
        t.asNullable
    }
  }

  /**
   * Returns true if all option keys are supported, otherwise false.
   */
  def supportedToJsonOptions(options: Map[String, String]): Boolean = {
    options.keys.forall(anonfunSupportedToJsonOptions1)
  }

  /**
   * Returns true if we support the base type for this column as a native type in to_json.
   */
  def supportsToJsonDataType(dt: DataType): Boolean = {
    // Both general type support and the helper1 check must hold.
    PhotonExprCompiler.supportsDataType(dt) && helper1(dt)
  }

  // Converts one expression, appending the unsupported expressions found to unsupported and the
  // converted Expr protos to exprs.
  def anonfunToProtos1(
      exprCtx: ExprContext,
      unsupported: collection.mutable.Buffer[Expression],
      exprs: collection.mutable.Buffer[Expr],
      e: Expression): collection.mutable.Buffer[Expr] = {
    // A Left result adds its unsupported expressions and a Right result adds its converted protos;
    // the other side adds nothing. The exprs buffer is returned.
    val result = tryToProto(e, exprCtx)
    unsupported ++= result.left.getOrElse(Nil)
    exprs ++= result.right.getOrElse(Nil)
  }

  private def convert1(s: SimpleDataType): ProtoDataType = {
    ProtoDataType.newBuilder().setSimpleType(s).build()
  }

  private def assertOneChild1[T](children: Seq[T]): Seq[T] = {
    // Aggregates using this wrapper must produce exactly one final expression; any other count
    // throws.
    if (children.size != 1) {
      throw new IllegalArgumentException(s"Expected exactly one child but got $children")
    }
    children
  }

  private def getFirstOrAnyValueInfo1(
      t: ProtoDataType,
      e: Expression,
      ignoreNulls: Boolean): OpaqueAggInfo = {
    val partialTag =
      if (ignoreNulls) AGG_FIRST_PARTIAL_IGNORE_NULLS else AGG_FIRST_PARTIAL
    // String inputs get their own merge tag; every other simple type shares the generic one.
    val mergeTag = ctx.toProto(e.dataType).getSimpleType match {
      case STRING_TYPE => AGG_FIRST_STRING_MERGE
      case _ => AGG_FIRST_MERGE
    }
    // Only the first final expression is kept and any others are dropped.
    OpaqueAggInfo(t, partialTag, mergeTag, AGG_FIRST_FINAL, finalWrapper = exprs => exprs.head :: Nil)
  }

  /**
   * Tag and wrapper information for an Opaque Expression node of the aggregate function af
   * with data type t.
   */
  private def anonfunOpaqueAggregationInfo2(af: AggregateFunction, t: ProtoDataType): OpaqueAggInfo = {
    // Aggregates with no matching case throw a MatchError. This includes First with a null child,
    // and StddevSamp or VarianceSamp without nullOnDivideByZero.
    af match {
      case AnyValue(child, ignoreNullsExpr) =>
        getFirstOrAnyValueInfo1(t, child, ignoreNulls = ignoreNullsExpr)
      // This must stay ahead of the general Average case, which would otherwise catch decimal
      // averages. It tests sumDataType rather than dataType, and it sets no final tag.
      case _: Average if af.asInstanceOf[Average].sumDataType.isInstanceOf[DecimalType] =>
        OpaqueAggInfo(t, partialTag = AGG_AVG_DECIMAL_PARTIAL, mergeTag = AGG_AVG_DECIMAL_MERGE,
          finalTag = null, finalWrapper = assertOneChild1)
      case _: Average =>
        OpaqueAggInfo(t, partialTag = AGG_AVG_PARTIAL, mergeTag = AGG_AVG_MERGE,
          finalTag = AVG_FINAL, finalWrapper = assertOneChild1)
      case First(child, _) if child != null =>
        getFirstOrAnyValueInfo1(t, child, af.asInstanceOf[First].ignoreNulls)
      case Last(child, ignoreNullsExpr) =>
        val partialTag =
          if (ignoreNullsExpr) AGG_LAST_PARTIAL_IGNORE_NULLS else AGG_LAST_PARTIAL
        val mergeTag = ctx.toProto(child.dataType).getSimpleType match {
          case STRING_TYPE => AGG_LAST_STRING_MERGE
          case _ => AGG_LAST_MERGE
        }
        OpaqueAggInfo(t, partialTag, mergeTag, AGG_LAST_FINAL, finalWrapper = exprs => exprs.head :: Nil)
      case _: Sum if af.asInstanceOf[Sum].dataType.isInstanceOf[DecimalType] =>
        // checkOverflow selects the ANSI decimal tags for all three phases.
        if (af.asInstanceOf[Sum].checkOverflow) {
          OpaqueAggInfo(t,
            partialTag = AGG_SUM_DECIMAL_ANSI_PARTIAL,
            mergeTag = AGG_SUM_DECIMAL_ANSI_MERGE,
            finalTag = AGG_SUM_DECIMAL_ANSI_FINAL,
            finalWrapper = assertOneChild1)
        } else {
          OpaqueAggInfo(t,
            partialTag = AGG_SUM_DECIMAL_PARTIAL,
            mergeTag = AGG_SUM_DECIMAL_MERGE,
            finalTag = AGG_SUM_DECIMAL_FINAL,
            finalWrapper = assertOneChild1)
        }
      case _: StddevPop =>
        // The stddev and variance cases share the central-moment partial and merge tags; only the
        // final tag differs.
        OpaqueAggInfo(t,
          partialTag = AGG_CENTRAL_MOMENT_PARTIAL,
          mergeTag = AGG_CENTRAL_MOMENT_MERGE,
          finalTag = Expr.Tag.STDDEV_POP_FINAL,
          finalWrapper = assertOneChild1)
      case _: StddevSamp if af.asInstanceOf[StddevSamp].nullOnDivideByZero => // stddev_samp
        OpaqueAggInfo(t,
          partialTag = AGG_CENTRAL_MOMENT_PARTIAL,
          mergeTag = AGG_CENTRAL_MOMENT_MERGE,
          finalTag = Expr.Tag.STDDEV_SAMP_FINAL,
          finalWrapper = assertOneChild1)
      case _: VarianceSamp if af.asInstanceOf[VarianceSamp].nullOnDivideByZero => // var_samp
        OpaqueAggInfo(t,
          partialTag = AGG_CENTRAL_MOMENT_PARTIAL,
          mergeTag = AGG_CENTRAL_MOMENT_MERGE,
          finalTag = Expr.Tag.VAR_SAMP_FINAL,
          finalWrapper = assertOneChild1)
    }
  }
}
