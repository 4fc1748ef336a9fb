package org.apache.spark.sql.util

import java.io.ByteArrayInputStream
import java.net.URI

import com.nortevik.spark.util.UsageLogging
import com.google.protobuf.ByteString

import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.catalog.{
  BucketSpec, CatalogColumnStat, CatalogStatistics, CatalogTable, FunctionResource}
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder
import org.apache.spark.sql.catalyst.expressions.{
  Attribute, AttributeReference, ExprId, Expression, NamedExpression, StructFieldsOperation}
import org.apache.spark.sql.catalyst.plans.logical
import org.apache.spark.sql.catalyst.plans.logical.{Assignment, ColumnStat, Histogram}
import org.apache.spark.sql.catalyst.plans.logical.proto.SqlExpression.EmbeddedNonSqlExpression
import org.apache.spark.sql.catalyst.plans.logical.{common => commonProto}
import org.apache.spark.sql.execution.collect.UnsafeRowBatchUtils
import org.apache.spark.sql.types
import org.apache.spark.sql.types.{AbstractDataType, StructType}
import org.apache.spark.unsafe.types.UTF8String

/**
 * Each anonfun* method forwards its argument to a single deserialize* method and adds no logic of
 * its own. Numbered variants with the same signature behave identically.
 */
class ProtoSerializer extends UsageLogging with Logging {
  /**
   * Deserialize abstract data type
   *
   * @return recovered abstract data type.
   */
  def anonfunDeserializeExpr7(
      dataType: commonProto.DataType): AbstractDataType = deserializeAbstractDataType(dataType)

  def anonfunDeserializeExpr8(
      b: commonProto.JavaObject): Function0[Any] = deserializeObject[Function0[Any]](b)

  def anonfunDeserializeExpr9(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr10(
      inputEncoderOpt: logical.proto.ExpressionEncoderOpt): Option[ExpressionEncoder[_]] = {
    deserializeExpressionEncoderOpt(inputEncoderOpt)
  }

  def anonfunDeserializeExpr11(
      inputEncoder: logical.proto.ExpressionEncoder): ExpressionEncoder[_] = {
    deserializeExpressionEncoder(inputEncoder)
  }

  def anonfunDeserializeExpr12(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr13(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr14(
      exprId: commonProto.ExprId): ExprId = deserializeExprId(exprId)

  def anonfunDeserializeExpr15(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr16(
      javaClass: commonProto.JavaClass): Class[_] = deserializeClass(javaClass)

  def anonfunDeserializeExpr17(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr18(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr19(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr20(
      attr: commonProto.Attribute): Attribute = deserializeAttr(attr)

  def anonfunDeserializeExpr21(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr22(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr23(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr24(
      expr: logical.proto.NamedExpression): NamedExpression = {
    deserializeNamedExpr(expr)
  }

  def anonfunDeserializeExpr25(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr26(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr27(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr28(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr29(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr30(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr31(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr32(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr33(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr34(
      javaClass: commonProto.JavaClass): Class[_] = deserializeClass(javaClass)

  def anonfunDeserializeExpr35(
      structType: commonProto.StructType): StructType = deserializeStructType(structType)

  def anonfunDeserializeExpr36(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr37(
      a: commonProto.AttributeReference): AttributeReference = deserializeAttrRef(a)

  def anonfunDeserializeExpr38(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr39(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr40(
      javaClass: commonProto.JavaClass): Class[_] = deserializeClass(javaClass)

  def anonfunDeserializeExpr41(
      structType: commonProto.StructType): StructType = deserializeStructType(structType)

  def anonfunDeserializeExpr42(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr43(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr44(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr45(
      attr: commonProto.Attribute): Attribute = deserializeAttr(attr)

  def anonfunDeserializeExpr46(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr47(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr48(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr49(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr50(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr51(
      expr: logical.proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializeExpr52(
      p: EmbeddedNonSqlExpression) = {
    // Returns a (uuid, expression) pair instead of the bare expression, so a sequence of these can
    // become a map keyed by uuid. If two entries share a uuid, a map built with toMap keeps only
    // the later one. The expr field is an Option and is unwrapped by fromOption before decoding.
    p.uuid -> deserializeExpr(ProtoSerializer.fromOption(p.expr))
  }

  def anonfunDeserializeExpr53(
      op: logical.proto.StructFieldsOperation): StructFieldsOperation = {
    deserializeStructFieldsOperation(op)
  }
  // Expressions

  def anonfunDeserializeUnaryExpression1(x: String): UTF8String = UTF8String.fromString(x)

  def anonfunDeserializeUnaryExpression2(x: String): UTF8String = UTF8String.fromString(x)

  def anonfunDeserializeUnaryExpression3(x: String): UTF8String = UTF8String.fromString(x)

  def anonfunDeserializeUnaryExpression4(x: String): UTF8String = UTF8String.fromString(x)

  def anonfunDeserializeUnaryExpression5(x: commonProto.JavaObject): Any =
    deserializeObject[Any](x)

  def anonfunDeserializeUnaryExpression6(
      attr: commonProto.Attribute): Attribute = deserializeAttr(attr)

  def anonfunDeserializeUnaryExpression7(
      structType: commonProto.StructType): StructType = deserializeStructType(structType)

  def anonfunDeserializeNaryExpression1(expr: logical.proto.Expression): Expression = {
    deserializeExpr(expr)
  }

  def anonfunDeserializeNaryExpression2(expr: logical.proto.Expression): Expression = {
    deserializeExpr(expr)
  }

  def anonfunDeserializeNaryExpression3(expr: logical.proto.Expression): Expression = {
    deserializeExpr(expr)
  }

  def anonfunDeserializeNaryExpression4(expr: logical.proto.Expression): Expression = {
    deserializeExpr(expr)
  }

  def anonfunDeserializeSortOrder1(expr: logical.proto.Expression): Expression = {
    deserializeExpr(expr)
  }

  def anonfunDeserializeMergeIntoClause1(expr: logical.proto.Expression): Expression = {
    deserializeExpr(expr)
  }

  def anonfunDeserializeMergeIntoClause2(expr: logical.proto.Expression): Expression = {
    deserializeExpr(expr)
  }

  def anonfunDeserializeMergeIntoClause3(expr: logical.proto.Expression): Expression = {
    deserializeExpr(expr)
  }

  def anonfunDeserializeMergeIntoClause4(expr: logical.proto.Expression): Expression = {
    deserializeExpr(expr)
  }

  def anonfunDeserializeMergeIntoClause5(expr: logical.proto.Expression): Expression = {
    deserializeExpr(expr)
  }

  def anonfunDeserializeNamedExpr1(m: commonProto.Metadata): types.Metadata =
    // The metadata travels as JSON text and is rebuilt by parsing it, so malformed text fails here
    // rather than later.
    types.Metadata.fromJson(ProtoSerializer.fromOption(m.jsonRepr))

  def anonfunDeserializeNamedExpr2(
      f: commonProto.JavaObject): Function1[Any, Any] = deserializeObject[Function1[Any, Any]](f)

  def anonfunDeserializeNamedExpr3(
      expr: logical.proto.NamedExpression): NamedExpression = {
    deserializeNamedExpr(expr)
  }

  def anonfunDeserializeInternalRows1(
      rows: commonProto.InternalRows,
      b: ByteString): Iterator[_] = {
    // Only the schema's column count is used to decode the rows; field names and types play no
    // part here. rows.schema is an Option, and get throws NoSuchElementException when it is
    // absent, even if the byte string is empty. toByteArray copies the payload, so the stream
    // reads its own array.
    UnsafeRowBatchUtils.decodeUnsafeRows(
      new ByteArrayInputStream(b.toByteArray),
      deserializeStructType(rows.schema.get).length)
  }
  /**
   * Deserialize function resource
   *
   * @return a recovered function resource.
   */
  def anonfunDeserializeCatalogFunction1(
      f: commonProto.FunctionResource): FunctionResource = deserializeFunctionResources(f)

  def anonfunDeserializeSQLFunction3(
      structType: commonProto.StructType): StructType = deserializeStructType(structType)
  /**
   * Helper methods to deserialize actions for merge into.
   */
  def anonfunDeserializeMergeAction1(expr: logical.proto.Expression): Expression = {
    deserializeExpr(expr)
  }

  def anonfunDeserializeMergeAction2(expr: logical.proto.Expression): Expression = {
    deserializeExpr(expr)
  }

  def anonfunDeserializeMergeAction3(
      assignment: logical.proto.Assignment): Assignment = {
    deserializeAssignment(assignment)
  }

  def anonfunDeserializeMergeAction4(expr: logical.proto.Expression): Expression = {
    deserializeExpr(expr)
  }

  def anonfunDeserializeMergeAction5(expr: logical.proto.Expression): Expression = {
    deserializeExpr(expr)
  }

  def anonfunDeserializeMergeAction6(
      assignment: logical.proto.Assignment): Assignment = {
    deserializeAssignment(assignment)
  }

  def anonfunDeserializeMergeAction7(expr: logical.proto.Expression): Expression = {
    deserializeExpr(expr)
  }

  def anonfunDeserializeCatalogTable1(b: commonProto.BucketSpec): BucketSpec = {
    deserializeBucketSpec(b)
  }

  def anonfunDeserializeCatalogTable2(s: logical.proto.CatalogStatistics): CatalogStatistics = {
    deserializeStatistics(s)
  }

  def anonfunDeserializeCatalogTables1(t: logical.proto.CatalogTable): CatalogTable = {
    deserializeCatalogTable(t)
  }

  def anonfunDeserializePartition1(s: logical.proto.CatalogStatistics): CatalogStatistics = {
    deserializeStatistics(s)
  }

  /********/
  /* Misc */
  /********/
  def anonfunDeserializeStorage1(x: String): URI = new URI(x)

  /**
   * Sizes and counts arrive as decimal strings and are parsed into BigInt, so values beyond Long
   * range stay exact. For example, "18446744073709551616" (2^64) parses exactly. Non-numeric text
   * throws NumberFormatException.
   */
  def anonfunDeserializeStatistics1(x: String): BigInt = BigInt(x)

  /**
   * Same decimal-string parsing as above: exact for any length, NumberFormatException on
   * non-numeric text.
   */
  def anonfunDeserializeStatistics2(x: String): BigInt = BigInt(x)

  def anonfunDeserializeAttributeStats1(
      entry: logical.proto.StatEntry): (Attribute, ColumnStat) =
    (deserializeAttr(entry.getKey), deserializeColStat(entry.getValue))

  /**
   * Decimal string to exact BigInt; non-numeric text throws NumberFormatException.
   */
  def anonfunDeserializeColStat1(v: String): BigInt = BigInt(v)

  def anonfunDeserializeColStat2(v: commonProto.JavaObject): Any =
    deserializeObject[Any](v)

  def anonfunDeserializeColStat3(v: commonProto.JavaObject): Any =
    deserializeObject[Any](v)

  /**
   * Decimal string to exact BigInt; non-numeric text throws NumberFormatException.
   */
  def anonfunDeserializeColStat4(v: String): BigInt = BigInt(v)

  def anonfunDeserializeColStat5(hist: logical.proto.Histogram): Histogram =
    deserializeHistogram(hist)

  def anonfunDeserializeCatalogColStats1(
      entry: logical.proto.CatalogColumnStatEntry): (String, CatalogColumnStat) =
    // Catalog column stats are keyed by plain column name, not by attribute. The value field is
    // optional in the message and is unwrapped with fromOption before decoding.
    entry.getKey -> deserializeCatalogColStat(ProtoSerializer.fromOption(entry.value))

  /**
   * Decimal string to exact BigInt; non-numeric text throws NumberFormatException.
   */
  def anonfunDeserializeCatalogColStat1(v: String): BigInt = BigInt(v)

  /**
   * Decimal string to exact BigInt; non-numeric text throws NumberFormatException.
   */
  def anonfunDeserializeCatalogColStat2(v: String): BigInt = BigInt(v)
}
