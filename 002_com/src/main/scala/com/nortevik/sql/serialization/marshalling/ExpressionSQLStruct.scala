package com.nortevik.sql.serialization.marshalling

/**
 * An expression kept flat: tag is the name of its protobuf Expression tag, children are the
 * indices of its child expressions in the same array, and dataTypes holds the entries of the data
 * types it records (the roots have parentId -1). Exactly one of the class-specific members is set;
 * each defaults to None, so a new member with a None default leaves existing calls compiling.
 */
case class ExpressionSQLStruct(
    tag: String,
    parentId: Int,
    children: Seq[Int] = Nil,
    dataTypes: Seq[DataTypeSQLStruct] = Nil,
    // Class-specific members
    unaryExpression: Option[UnaryExpressionSQLStruct] = None,
    binaryExpression: Option[BinaryExpressionSQLStruct] = None,
    seqExpression: Option[SeqExpressionSQLStruct] = None,
    unaryAggregateExpression: Option[UnaryAggregateExpressionSQLStruct] = None,
    leafExpression: Option[LeafExpressionSQLStruct] = None,
    rangeJoinBinGenerator: Option[RangeJoinBinGeneratorSQLStruct] = None,
    rangeJoinBin: Option[RangeJoinBinSQLStruct] = None,
    rangeOverlap: Option[RangeOverlapSQLStruct] = None,
    pointInRange: Option[PointInRangeSQLStruct] = None,
    staticInvoke: Option[StaticInvokeSQLStruct] = None,
    cast: Option[CastSQLStruct] = None,
    windowFrame: Option[SpecifiedWindowFrameSQLStruct] = None,
    windowSpec: Option[WindowSpecDefinitionSQLStruct] = None,
    windowExpression: Option[WindowExpressionSQLStruct] = None,
    aggregateExpression: Option[AggregateExpressionSQLStruct] = None,
    sortOrder: Option[SortOrderSQLStruct] = None,
    alias: Option[AliasSQLStruct] = None,
    subquery: Option[SubqueryExpressionSQLStruct] = None,
    attributeReference: Option[AttributeReferenceSQLStruct] = None,
    literal: Option[LiteralSQLStruct] = None,
    unknownGenerator: Option[UnknownGeneratorSQLStruct] = None,
    unknownAggFn: Option[UnknownAggregateFunctionSQLStruct] = None,
    unknownExpression: Option[UnknownExpressionSQLStruct] = None)

case class UnaryExpressionSQLStruct(child: Int)

case class BinaryExpressionSQLStruct(left: Int, right: Int)

case class SeqExpressionSQLStruct(children: Seq[Int])

case class UnaryAggregateExpressionSQLStruct(child: Int)

case class LeafExpressionSQLStruct()

case class RangeJoinBinGeneratorSQLStruct(startBin: Int, endBin: Int)

/** binSize is the index of the bin size, written as a decimal literal. */
case class RangeJoinBinSQLStruct(child: Int, binSize: Int)

case class RangeOverlapSQLStruct(
    child: Int,
    range1Start: Int,
    range1End: Int,
    range2Start: Int,
    range2End: Int,
    binSize: Double)

case class PointInRangeSQLStruct(
    child: Int,
    point: Int,
    rangeStart: Int,
    rangeEnd: Int,
    binSize: Double)

/**
 * dataType and inputTypes hold data type entries of their own (roots with parentId -1);
 * isDeterministic is None when it was not recorded, which reads as deterministic.
 */
case class StaticInvokeSQLStruct(
    javaClass: JavaClassSQLStruct,
    dataType: Seq[DataTypeSQLStruct],
    functionName: String,
    propagateNull: Boolean,
    returnNullable: Boolean,
    arguments: Seq[Int],
    inputTypes: Seq[DataTypeSQLStruct],
    isDeterministic: Option[Boolean])

case class CastSQLStruct(child: Int, dataType: Seq[DataTypeSQLStruct], timeZoneId: Option[String])

/** frameType is the name of a protobuf SpecifiedWindowFrame.FrameType value. */
case class SpecifiedWindowFrameSQLStruct(lower: Int, upper: Int, frameType: String)

case class WindowSpecDefinitionSQLStruct(
    partitionSpec: Seq[Int],
    orderSpec: Seq[Int],
    frameSpecification: Int)

case class WindowExpressionSQLStruct(windowFunction: Int, windowSpec: Int)

/** aggregateMode is the name of a protobuf AggregateExpression.AggregateMode value. */
case class AggregateExpressionSQLStruct(
    aggregateFunction: Int,
    aggregateMode: String,
    isDistinct: Boolean,
    resultIds: Seq[Long])

/** direction and nullOrdering are the names of protobuf SortOrder enum values. */
case class SortOrderSQLStruct(
    child: Int,
    direction: String,
    nullOrdering: String,
    sameOrderExpressions: Seq[Int])

case class AliasSQLStruct(
    name: String,
    exprId: Long,
    qualifier: Seq[String],
    explicitMetadata: Option[MetadataSQLStruct],
    nonInheritableMetadataKeys: Seq[String],
    child: Int)

/** A subquery expression by the id of its subquery; child is set for IN subqueries. */
case class SubqueryExpressionSQLStruct(exprId: Long, child: Option[Int])

case class AttributeReferenceSQLStruct(
    name: String,
    dataType: Seq[DataTypeSQLStruct],
    nullable: Boolean,
    exprId: Long,
    qualifier: Seq[String],
    metadata: MetadataSQLStruct)

/**
 * A literal value. dataType holds the literal's type for a top-level literal (None for the
 * elements of a complex literal, whose type follows from the parent's). Exactly one value member
 * is set, or none for null; literalsValue holds the indices of the element literals of an array
 * (one list), a map (keys, values) or a struct (one list per field).
 */
case class LiteralSQLStruct(
    dataType: Option[Seq[DataTypeSQLStruct]] = None,
    booleanValue: Option[Boolean] = None,
    intValue: Option[Int] = None,
    longValue: Option[Long] = None,
    floatValue: Option[Float] = None,
    doubleValue: Option[Double] = None,
    bytesValue: Option[Array[Byte]] = None,
    stringValue: Option[String] = None,
    intervalValue: Option[CalendarIntervalSQLStruct] = None,
    literalsValue: Option[Seq[Seq[Int]]] = None)

case class CalendarIntervalSQLStruct(months: Int, micros: Long, days: Int)

case class UnknownGeneratorSQLStruct(
    name: String,
    elementSchema: Seq[DataTypeSQLStruct],
    children: Seq[Int])

case class UnknownAggregateFunctionSQLStruct(
    nodeName: String,
    nullable: Boolean,
    dataType: Seq[DataTypeSQLStruct],
    children: Seq[Int],
    hasFixedBufferSize: Option[Boolean],
    inputAttrs: Seq[Int],
    attrs: Seq[Int])

case class UnknownExpressionSQLStruct(
    nodeName: String,
    nullable: Boolean,
    dataType: Seq[DataTypeSQLStruct],
    children: Seq[Int])
