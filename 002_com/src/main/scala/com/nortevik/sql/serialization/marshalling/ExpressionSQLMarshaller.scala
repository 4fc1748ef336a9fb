/*
 * Converts Spark Catalyst expression trees to and from a flat sequence of ExpressionSQLStruct
 * records. Each record is tagged with the name of a protobuf Expression.Tag constant, points to
 * its children by index into the same sequence and to its parent by parentId.
 * ExpressionSQLMarshaller.toSQLStruct reserves a node's slot before recursing, so a parent's index
 * is lower than its children's. The shape helpers at the bottom (binary, unary, sequence, unary
 * aggregate, leaf) recurse through that same method. LiteralSQLMarshaller writes array, map and
 * struct elements as further literal records linked by index. Decoding starts from the records
 * whose parentId is -1 and follows the stored indices down, taking subquery plans from a map keyed
 * by expression id.
 */
package com.nortevik.sql.serialization.marshalling

import java.math.BigInteger

import scala.collection.mutable.{AbstractBuffer, ArrayBuffer, ListBuffer}

import com.nortevik.sql.expressions.{RangeJoinBin, RangeJoinBinGenerator, PointInRange, RangeOverlap}
import com.nortevik.sql.serialization.protobuf
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate._
import org.apache.spark.sql.catalyst.expressions.objects.StaticInvoke
import org.apache.spark.sql.catalyst.util.{ArrayBasedMapData, ArrayData, GenericArrayData, MapData}
import org.apache.spark.sql.execution.{BaseSubqueryExec, InSubqueryExec, ScalarSubquery}
import org.apache.spark.sql.types._
import org.apache.spark.sql.types.AbstractDataTypeEdge.AbstractDataType
import org.apache.spark.sql.types.{UserDefinedTypeEdge => UserDefinedType}
import org.apache.spark.unsafe.types.{CalendarInterval, UTF8String}
import org.apache.spark.util.{UtilsEdge => Utils}
import org.apache.spark.sql.types.StructTypeEdge._

/**
 * The two toSQLStruct/fromSQLStruct directions mirror each other: a branch that writes a given
 * optional sub-struct pairs with a decode branch that reads the same sub-struct back with .get.
 */
object ExpressionSQLMarshaller {

  /*
   * Convert a SQL struct, whose children are looked up in arr, to a Catalyst Expression
   */
  def fromSQLStruct(a: ExpressionSQLStruct,
                    arr: Seq[ExpressionSQLStruct],
                    subqueries: Map[Long, BaseSubqueryExec]): Expression = {
    // Tags are stored as enum constant names, so valueOf maps the string back; a name the enum
    // does not define throws IllegalArgumentException before any branch runs. A record missing the
    // sub-struct its tag implies fails on .get with NoSuchElementException.
    protobuf.Expression.Tag.valueOf(a.tag) match {
      case protobuf.Expression.Tag.ADD =>
        // Only the two operands are stored; the third Add field that toSQLStruct matches away is
        // not restored, so the node comes from the two-argument constructor. The same holds for
        // IntegralDivide below.
        BinaryExpressionSQLMarshaller.fromSQLStruct(new Add(_, _), a, arr, subqueries)
      case protobuf.Expression.Tag.EQUAL_TO =>
        BinaryExpressionSQLMarshaller.fromSQLStruct(EqualTo(_, _), a, arr, subqueries)
      case protobuf.Expression.Tag.AND =>
        BinaryExpressionSQLMarshaller.fromSQLStruct(And(_, _), a, arr, subqueries)
      case protobuf.Expression.Tag.LESS_THAN =>
        BinaryExpressionSQLMarshaller.fromSQLStruct(LessThan(_, _), a, arr, subqueries)
      case protobuf.Expression.Tag.GREATER_THAN =>
        BinaryExpressionSQLMarshaller.fromSQLStruct(GreaterThan(_, _), a, arr, subqueries)
      case protobuf.Expression.Tag.INTEGRAL_DIVIDE =>
        BinaryExpressionSQLMarshaller.fromSQLStruct(new IntegralDivide(_, _), a, arr, subqueries)
      case protobuf.Expression.Tag.UNBOUNDED_FOLLOWING =>
        // Frame boundary objects carry no data; the by-name argument is returned as the singleton
        // itself.
        LeafExpressionSQLMarshaller.fromSQLStruct(UnboundedFollowing)
      case protobuf.Expression.Tag.UNBOUNDED_PRECEDING =>
        LeafExpressionSQLMarshaller.fromSQLStruct(UnboundedPreceding)
      case protobuf.Expression.Tag.CURRENT_ROW =>
        LeafExpressionSQLMarshaller.fromSQLStruct(CurrentRow)
      case protobuf.Expression.Tag.SUM =>
        // The second Sum field is not stored, so only the child is supplied here; Max and Min
        // companions serve directly as the factory.
        UnaryAggregateExpressionSQLMarshaller.fromSQLStruct(Sum(_), a, arr, subqueries)
      case protobuf.Expression.Tag.MAX =>
        UnaryAggregateExpressionSQLMarshaller.fromSQLStruct(Max, a, arr, subqueries)
      case protobuf.Expression.Tag.MIN =>
        UnaryAggregateExpressionSQLMarshaller.fromSQLStruct(Min, a, arr, subqueries)
      case protobuf.Expression.Tag.COUNT =>
        SeqExpressionSQLMarshaller.fromSQLStruct(Count(_), a, arr, subqueries)
      case protobuf.Expression.Tag.RANGE_JOIN_BIN_GENERATOR =>
        val expr = a.rangeJoinBinGenerator.get
        // Start and end bins are separate child records, each decoded recursively from its stored
        // index.
        RangeJoinBinGenerator(fromSQLStruct(arr(expr.startBin), arr, subqueries),
          fromSQLStruct(arr(expr.endBin), arr, subqueries))
      case protobuf.Expression.Tag.RANGE_JOIN_BIN =>
        val expr = a.rangeJoinBin.get
        // binSize was written as a Literal of a java BigDecimal, which comes back as a Decimal
        // literal; a zero value or any other expression falls back to BigDecimal.ONE, so a stored
        // 0 yields RangeJoinBin(child, 1).
        val binSize = fromSQLStruct(arr(expr.binSize), arr, subqueries) match {
          case Literal(b: Decimal, _) if !b.isZero => b.toJavaBigDecimal
          case _ => java.math.BigDecimal.ONE
        }
        RangeJoinBin(fromSQLStruct(arr(expr.child), arr, subqueries), binSize)
      case protobuf.Expression.Tag.RANGE_OVERLAP =>
        val expr = a.rangeOverlap.get
        // Unlike RangeJoinBin, the bin size here is a Double kept inline in the sub-struct rather
        // than a child record.
        RangeOverlap(fromSQLStruct(arr(expr.child), arr, subqueries),
          fromSQLStruct(arr(expr.range1Start), arr, subqueries),
          fromSQLStruct(arr(expr.range1End), arr, subqueries),
          fromSQLStruct(arr(expr.range2Start), arr, subqueries),
          fromSQLStruct(arr(expr.range2End), arr, subqueries),
          expr.binSize)
      case protobuf.Expression.Tag.POINT_IN_RANGE =>
        val expr = a.pointInRange.get
        PointInRange(fromSQLStruct(arr(expr.child), arr, subqueries),
          fromSQLStruct(arr(expr.point), arr, subqueries),
          fromSQLStruct(arr(expr.rangeStart), arr, subqueries),
          fromSQLStruct(arr(expr.rangeEnd), arr, subqueries),
          expr.binSize)
      case protobuf.Expression.Tag.STATIC_INVOKE =>
        val expr = a.staticInvoke.get
        // The result type is the first top-level type in the sub-struct's own type list, and input
        // types come from their own list, not from the shifted dataTypes list built by
        // toSQLStruct. An absent isDeterministic flag falls back to true.
        StaticInvoke(JavaClassSQLMarshaller.fromSQLStruct(expr.javaClass),
          DataTypeSQLMarshaller.fromSQLStruct(expr.dataType).head,
          expr.functionName,
          expr.arguments.map(arg => fromSQLStruct(arr(arg), arr, subqueries)),
          AbstractDataTypeSQLMarshaller.fromSQLStruct(expr.inputTypes),
          expr.propagateNull,
          expr.returnNullable,
          when(expr.isDeterministic.isDefined)(expr.isDeterministic.get).getOrElse(true)
        )
      case protobuf.Expression.Tag.CAST =>
        val expr = a.cast.get
        // The target type is the first top-level entry of the type list; the fourth Cast field is
        // not stored and is left to the constructor.
        Cast(fromSQLStruct(arr(expr.child), arr, subqueries),
          DataTypeSQLMarshaller.fromSQLStruct(expr.dataType)(0), expr.timeZoneId)
      case protobuf.Expression.Tag.SPECIFIED_WINDOW_FRAME =>
        val expr = a.windowFrame.get
        // Only ROW_FRAME and RANGE_FRAME are accepted; UNDEFINED, which toSQLStruct writes for any
        // other frame type, ends in a MarshallingException.
        val frameType = protobuf.SpecifiedWindowFrame.FrameType.valueOf(expr.frameType) match {
          case protobuf.SpecifiedWindowFrame.FrameType.ROW_FRAME => RowFrame
          case protobuf.SpecifiedWindowFrame.FrameType.RANGE_FRAME => RangeFrame
          case other => throw new MarshallingException(s"Unknown frame type: ${other}")
        }
        SpecifiedWindowFrame(frameType,
          fromSQLStruct(arr(expr.lower), arr, subqueries),
          fromSQLStruct(arr(expr.upper), arr, subqueries))
      case protobuf.Expression.Tag.WINDOW_SPEC_DEFINITION =>
        val expr = a.windowSpec.get
        // The order and frame children are cast, so they must have been written as SortOrder and
        // window frame records; a child that decodes to another type fails with
        // ClassCastException.
        WindowSpecDefinition(
          expr.partitionSpec.map(i => fromSQLStruct(arr(i), arr, subqueries)),
          expr.orderSpec.map(i => fromSQLStruct(arr(i), arr, subqueries).asInstanceOf[SortOrder]),
          fromSQLStruct(arr(expr.frameSpecification), arr, subqueries).asInstanceOf[WindowFrame])
      case protobuf.Expression.Tag.WINDOW_EXPRESSION =>
        val expr = a.windowExpression.get
        WindowExpression(fromSQLStruct(arr(expr.windowFunction), arr, subqueries),
          fromSQLStruct(arr(expr.windowSpec), arr, subqueries).asInstanceOf[WindowSpecDefinition])
      case protobuf.Expression.Tag.AGGREGATE_EXPRESSION =>
        val expr = a.aggregateExpression.get
        // UNDEFINED, which toSQLStruct writes for any mode outside these four, is rejected with a
        // MarshallingException.
        val  mode = protobuf.AggregateExpression.AggregateMode.valueOf(expr.aggregateMode) match {
          case protobuf.AggregateExpression.AggregateMode.PARTIAL => Partial
          case protobuf.AggregateExpression.AggregateMode.PARTIAL_MERGE => PartialMerge
          case protobuf.AggregateExpression.AggregateMode.FINAL => Final
          case protobuf.AggregateExpression.AggregateMode.COMPLETE => Complete
          case other => throw new MarshallingException(s"Unknown aggregate mode: ${other}")
        }
        val resultIds = expr.resultIds.map(id => ExprId(id))
        // An UnknownExpression in function position becomes an UnknownAggregateFunction whose
        // buffer attributes are rebuilt from the result ids. For example, ids [7] give an
        // attribute named c_7 with ExprId 7 and NullType. The input buffer attributes are fresh
        // instances of those attributes.
        val aggFn = fromSQLStruct(arr(expr.aggregateFunction), arr, subqueries) match {
          case f: AggregateFunction => f
          case u: UnknownExpression => {
            val aggBufferAttributes =
              resultIds.map(exprId => AttributeReference("c_" + exprId.id, NullType)(exprId = exprId))
            UnknownAggregateFunction(u.nodeName, u.nullable, u.dataType, u.children,
              aggBufferAttributes.map(_.newInstance()), aggBufferAttributes, None)
          }
          case other => throw new MarshallingException("Cannot Expression to AggregateFunction: " + other)
        }
        // Stock Spark's AggregateExpression keeps one result id, the first recorded
        AggregateExpression(aggFn, mode, expr.isDistinct, None, resultIds.head)
      case protobuf.Expression.Tag.SORT_ORDER =>
        val expr = a.sortOrder.get
        // The child is read from the sub-struct's own field, not from the children list, where
        // toSQLStruct puts it last.
        val child = fromSQLStruct(arr(expr.child), arr, subqueries)
        val direction = protobuf.SortOrder.Direction.valueOf(expr.direction) match {
          case protobuf.SortOrder.Direction.ASCENDING => Ascending
          case protobuf.SortOrder.Direction.DESCENDING => Descending
          case other => throw new MarshallingException(s"Unknown sorting direction: $other")
        }
        val nullOrdering = protobuf.SortOrder.NullOrdering.valueOf(expr.nullOrdering) match {
          case protobuf.SortOrder.NullOrdering.NULLS_FIRST => NullsFirst
          case protobuf.SortOrder.NullOrdering.NULLS_LAST => NullsLast
          case other => throw new MarshallingException(s"Unknown null ordering: $other")
        }
        SortOrder(child, direction, nullOrdering,
          expr.sameOrderExpressions.map(i => fromSQLStruct(arr(i), arr, subqueries)))
      case protobuf.Expression.Tag.ALIAS =>
        val expr = a.alias.get
        // The Alias keeps its stored exprId, qualifier and non-inheritable metadata keys; explicit
        // metadata is decoded only when the record has it.
        Alias(fromSQLStruct(arr(expr.child), arr, subqueries), expr.name)(
          ExprId(expr.exprId),
          expr.qualifier,
          when(expr.explicitMetadata.isDefined)(
            MetadataSQLMarshaller.fromSQLStruct(expr.explicitMetadata.get)),
          expr.nonInheritableMetadataKeys)
      case protobuf.Expression.Tag.SCALAR_SUBQUERY =>
        val expr = a.subquery.get
        // The plan is not part of the records; it must be in subqueries under the same expression
        // id. The throw sits in getOrElse's by-name default, so it runs only on a miss.
        ScalarSubquery(subqueries.getOrElse(expr.exprId,
          throw new MarshallingException(s"Couldn't find matching subquery ${expr.exprId} for Expression: ${a}")),
          ExprId(expr.exprId))
      case protobuf.Expression.Tag.IN_SUBQUERY =>
        val expr = a.subquery.get
        val exprId = ExprId(expr.exprId)
        // For IN subqueries the sub-struct also carries the tested child's index as an Option;
        // .get fails if it is absent.
        val child = fromSQLStruct(arr(expr.child.get), arr, subqueries)
        val plan = subqueries.getOrElse(expr.exprId,
          throw new MarshallingException(s"Couldn't find matching subquery ${expr.exprId} for Expression: ${a}"))
        InSubqueryExec(child, plan, exprId)
      case protobuf.Expression.Tag.ATTRIBUTE_REFERENCE =>
        val attrRef = a.attributeReference.get
        val root = DataTypeSQLMarshaller.fromSQLStruct(attrRef.dataType)
        // The attribute's type list must decode to exactly one top-level type, otherwise the
        // assert fails.
        assert(root.length == 1)
        AttributeReference(
          attrRef.name, root(0), attrRef.nullable,
          MetadataSQLMarshaller.fromSQLStruct(attrRef.metadata)
        )(ExprId(attrRef.exprId), attrRef.qualifier)
      case protobuf.Expression.Tag.LITERAL =>
        // Literal values, including nested array, map and struct elements, are rebuilt by
        // LiteralSQLMarshaller from the same arr.
        LiteralSQLMarshaller.fromSQLStruct(a.literal.get, arr)
      case protobuf.Expression.Tag.UNKNOWN_GENERATOR =>
        val unknownGen = a.unknownGenerator.get
        val root = DataTypeSQLMarshaller.fromSQLStruct(unknownGen.elementSchema)
        assert(root.length == 1)
        // The element schema must decode to a single StructType before the cast below.
        assert(root(0).isInstanceOf[StructType])
        UnknownGenerator(
          unknownGen.name,
          root(0).asInstanceOf[StructType],
          unknownGen.children.map(i => fromSQLStruct(arr(i), arr, subqueries))
        )
      case protobuf.Expression.Tag.UNKNOWN_AGGREGATE_FUNCTION =>
        val unknownAggFn = a.unknownAggFn.get
        val root = DataTypeSQLMarshaller.fromSQLStruct(unknownAggFn.dataType)
        assert(root.length == 1)
        // Input and buffer attribute records are decoded like any expression and cast back to
        // AttributeReference.
        UnknownAggregateFunction(
          unknownAggFn.nodeName,
          unknownAggFn.nullable,
          root(0),
          unknownAggFn.children.map(i => fromSQLStruct(arr(i), arr, subqueries)),
          unknownAggFn.inputAttrs.map(i =>
            fromSQLStruct(arr(i), arr, subqueries).asInstanceOf[AttributeReference]),
          unknownAggFn.attrs.map(i =>
            fromSQLStruct(arr(i), arr, subqueries).asInstanceOf[AttributeReference]),
          unknownAggFn.hasFixedBufferSize
        )
      // UNDEFINED shares this branch because toSQLStruct writes unmatched expressions with this
      // sub-struct, nullable true and an empty type list. Such a node comes back as an
      // UnknownExpression with its node name, its children and NullType.
      case protobuf.Expression.Tag.UNKNOWN_EXPRESSION | protobuf.Expression.Tag.UNDEFINED =>
        val unknownExpr = a.unknownExpression.get
        // An empty type list yields no root, and the data type then defaults to NullType.
        val root = when(!unknownExpr.dataType.isEmpty) {
          DataTypeSQLMarshaller.fromSQLStruct(unknownExpr.dataType)
        }
        UnknownExpression(
          unknownExpr.nodeName,
          unknownExpr.nullable,
          when(root.isDefined)(root.get(0)).getOrElse(NullType),
          unknownExpr.children.map(i => fromSQLStruct(arr(i), arr, subqueries))
        )
      // Any tag the enum accepts but no branch above covers ends here.
      case _ => throw new MarshallingException(s"Cannot convert SQL Struct to Expression: ${a}")
    }
  }

  /*
   * Rebuild the top-level expressions (those without a parent) of arr.
   */
  def fromSQLStruct(arr: Seq[ExpressionSQLStruct],
                    subqueries: Map[Long, BaseSubqueryExec]): Seq[Expression] = {
    // Only records with parentId -1 are roots, so each top-level expression must be encoded with
    // parentId -1 to be returned; results follow the roots' order in arr. Encoding Add(a, b) with
    // -1 gives [Add(parent -1), a(parent 0), b(parent 0)], and only index 0 is decoded here,
    // pulling in 1 and 2 by index.
    arr.filter(e => e.parentId == -1).map(e => fromSQLStruct(e, arr, subqueries))
  }

  /*
   * Convert a Catalyst expression into SQL structs appended to arr and return its index.
   */
  def toSQLStruct(e: Expression, arr: AbstractBuffer[ExpressionSQLStruct], parentId: Int): Int = {
    val idx = arr.length
    // The slot is reserved with null before the match, so this node keeps the lower index while
    // its children append after it; the finished record then overwrites the null.
    arr.append(null)
    arr(idx) = e match {
      case Add(left, right, _) =>
        // Only the operands are stored; the third Add field is dropped, as with IntegralDivide and
        // the second Sum field below.
        BinaryExpressionSQLMarshaller.toSQLStruct(
          protobuf.Expression.Tag.ADD.name(), parentId, left, right, arr, idx)
      case EqualTo(left, right) =>
        BinaryExpressionSQLMarshaller.toSQLStruct(
          protobuf.Expression.Tag.EQUAL_TO.name(), parentId, left, right, arr, idx)
      case And(left, right) =>
        BinaryExpressionSQLMarshaller.toSQLStruct(
          protobuf.Expression.Tag.AND.name(), parentId, left, right, arr, idx)
      case LessThan(left, right) =>
        BinaryExpressionSQLMarshaller.toSQLStruct(
          protobuf.Expression.Tag.LESS_THAN.name(), parentId, left, right, arr, idx)
      case GreaterThan(left, right) =>
        BinaryExpressionSQLMarshaller.toSQLStruct(
          protobuf.Expression.Tag.GREATER_THAN.name(), parentId, left, right, arr, idx)
      case IntegralDivide(left, right, _) =>
        BinaryExpressionSQLMarshaller.toSQLStruct(
          protobuf.Expression.Tag.INTEGRAL_DIVIDE.name(), parentId, left, right, arr, idx)
      case UnboundedFollowing =>
        LeafExpressionSQLMarshaller.toSQLStruct(
          protobuf.Expression.Tag.UNBOUNDED_FOLLOWING.name(), parentId)
      case UnboundedPreceding =>
        LeafExpressionSQLMarshaller.toSQLStruct(
          protobuf.Expression.Tag.UNBOUNDED_PRECEDING.name(), parentId)
      case CurrentRow =>
        LeafExpressionSQLMarshaller.toSQLStruct(
          protobuf.Expression.Tag.CURRENT_ROW.name(), parentId)
      case Sum(child, _) =>
        UnaryAggregateExpressionSQLMarshaller.toSQLStruct(
        protobuf.Expression.Tag.SUM.name(), parentId, child, arr, idx)
      case Min(child) =>
        UnaryAggregateExpressionSQLMarshaller.toSQLStruct(
        protobuf.Expression.Tag.MIN.name(), parentId, child, arr, idx)
      case Max(child) =>
        UnaryAggregateExpressionSQLMarshaller.toSQLStruct(
        protobuf.Expression.Tag.MAX.name(), parentId, child, arr, idx)
      // Count holds a sequence of children, so it goes through SeqExpressionSQLMarshaller.
      case Count(children) =>
        SeqExpressionSQLMarshaller.toSQLStruct(
        protobuf.Expression.Tag.COUNT.name(), parentId, children, arr, idx)
      case RangeJoinBinGenerator(startBin: Expression, endBin: Expression) =>
        // Children are encoded with this node's idx as their parentId, and their returned indices
        // go into both the sub-struct and children.
        val startBinIdx = toSQLStruct(startBin, arr, idx)
        val endBinIdx = toSQLStruct(endBin, arr, idx)
        ExpressionSQLStruct(protobuf.Expression.Tag.RANGE_JOIN_BIN_GENERATOR.name(),
          parentId, rangeJoinBinGenerator = Some(
            RangeJoinBinGeneratorSQLStruct(startBinIdx, endBinIdx)),
          children = Seq(startBinIdx, endBinIdx))
      case RangeJoinBin(child: Expression, binSize: java.math.BigDecimal) =>
        val childIdx = toSQLStruct(child, arr, idx)
        // The BigDecimal bin size is wrapped in a Literal and stored as a child record, which
        // fromSQLStruct reads back as a Decimal literal.
        val binSizeIdx = toSQLStruct(Literal(binSize), arr, idx)
        ExpressionSQLStruct(protobuf.Expression.Tag.RANGE_JOIN_BIN.name(),
          parentId, rangeJoinBin = Some(
            RangeJoinBinSQLStruct(childIdx, binSizeIdx)),
          children = Seq(childIdx, binSizeIdx))
      case RangeOverlap(child: Expression,
      range1Start: Expression, range1End: Expression, range2Start: Expression, range2End: Expression,
      binSize: Double) =>
        val childIdx = toSQLStruct(child, arr, idx)
        val range1StartIdx = toSQLStruct(range1Start, arr, idx)
        val range1EndIdx = toSQLStruct(range1End, arr, idx)
        val range2StartIdx = toSQLStruct(range2Start, arr, idx)
        val range2EndIdx = toSQLStruct(range2End, arr, idx)
        ExpressionSQLStruct(protobuf.Expression.Tag.RANGE_OVERLAP.name(),
          parentId, rangeOverlap = Some(
            RangeOverlapSQLStruct(childIdx, range1StartIdx, range1EndIdx,
              range2StartIdx, range2EndIdx, binSize)),
          children = Seq(childIdx, range1StartIdx, range1EndIdx, range2StartIdx, range2EndIdx))
      case PointInRange(child: Expression,
      point: Expression, rangeStart: Expression, rangeEnd: Expression,
      binSize: Double) =>
        val childIdx = toSQLStruct(child, arr, idx)
        val pointIdx = toSQLStruct(point, arr, idx)
        val rangeStartIdx = toSQLStruct(rangeStart, arr, idx)
        val rangeEndIdx = toSQLStruct(rangeEnd, arr, idx)
        ExpressionSQLStruct(protobuf.Expression.Tag.POINT_IN_RANGE.name(),
          parentId, pointInRange = Some(
            PointInRangeSQLStruct(childIdx, pointIdx, rangeStartIdx, rangeEndIdx, binSize)),
          children = Seq(childIdx, pointIdx, rangeStartIdx, rangeEndIdx))
      case StaticInvoke(javaClass: Class[_], dataType: DataType, functionName: String,
      arguments: Seq[Expression], inputTypes: Seq[AbstractDataType], propagateNull: Boolean,
      returnNullable: Boolean, isDeterministic: Boolean) =>
        // Arguments are appended to arr first; the type trees go into separate buffers that are
        // not part of arr.
        val args = arguments.map(arg => toSQLStruct(arg, arr, idx))
        val inputs = ArrayBuffer.empty[DataTypeSQLStruct]
        // The map is used only for its side effect: each input type is appended to inputs as its
        // own tree with a root parentId of -1.
        inputTypes.map(t => AbstractDataTypeSQLMarshaller.toSQLStruct(t, inputs, -1))
        val dtArr = ArrayBuffer.empty[DataTypeSQLStruct]
        DataTypeSQLMarshaller.toSQLStruct(dataType, dtArr, -1)
        // dataTypes concatenates input and result type records into one list, so every result
        // parentId and field index is shifted by inputs.length while roots keep -1. Example: three
        // input records followed by a result struct [root(-1, fields 1, 2), f(0), g(0)] become
        // root(-1, fields 4, 5), f(3), g(3) at positions 3 to 5.
        val dataTypes = inputs ++ dtArr.map(dt =>
          dt.copy(
            parentId = if (dt.parentId == -1) -1 else dt.parentId + inputs.length,
            fields = dt.fields.map(i => i + inputs.length)
          ))
        // The sub-struct keeps the unshifted dtArr and inputs, which is what fromSQLStruct
        // decodes; isDeterministic is always written as Some.
        ExpressionSQLStruct(protobuf.Expression.Tag.STATIC_INVOKE.name(),
          parentId, staticInvoke = Some(
            StaticInvokeSQLStruct(JavaClassSQLMarshaller.toSQLStruct(javaClass), dtArr,
              functionName, propagateNull, returnNullable, args, inputs, Some(isDeterministic))),
          children = args, dataTypes = dataTypes)
      case Cast(child, dataType, timeZoneId, _) =>
        val childIdx = toSQLStruct(child, arr, idx)
        val dtArr = ArrayBuffer.empty[DataTypeSQLStruct]
        // The target type is flattened into its own buffer with root parentId -1; the fourth Cast
        // field is not stored.
        DataTypeSQLMarshaller.toSQLStruct(dataType, dtArr, -1)
        ExpressionSQLStruct(protobuf.Expression.Tag.CAST.name(),
          parentId, cast = Some(CastSQLStruct(childIdx, dtArr, timeZoneId)),
          children = Seq(childIdx), dataTypes = dtArr)
      case SpecifiedWindowFrame(frameType, lower, upper) =>
        val lowerIdx = toSQLStruct(lower, arr, idx)
        val upperIdx = toSQLStruct(upper, arr, idx)
        // Frame types other than RowFrame and RangeFrame are written as UNDEFINED, which
        // fromSQLStruct rejects.
        val fType = frameType match {
          case RowFrame => protobuf.SpecifiedWindowFrame.FrameType.ROW_FRAME.name
          case RangeFrame => protobuf.SpecifiedWindowFrame.FrameType.RANGE_FRAME.name
          case _ => protobuf.SpecifiedWindowFrame.FrameType.UNDEFINED.name
        }
        ExpressionSQLStruct(protobuf.Expression.Tag.SPECIFIED_WINDOW_FRAME.name(),
          parentId, windowFrame = Some(SpecifiedWindowFrameSQLStruct(lowerIdx, upperIdx, fType)),
          children = Seq(lowerIdx, upperIdx))
      case WindowSpecDefinition(partitionSpec, orderSpec, frameSpecification) =>
        // Partition, order and frame children are appended in that order, and children lists them
        // the same way with the frame last.
        val partitionSp = partitionSpec.map(e => toSQLStruct(e, arr, idx))
        val orderSp = orderSpec.map(e => toSQLStruct(e, arr, idx))
        val frameSp = toSQLStruct(frameSpecification, arr, idx)
        ExpressionSQLStruct(protobuf.Expression.Tag.WINDOW_SPEC_DEFINITION.name(),
          parentId, windowSpec = Some(WindowSpecDefinitionSQLStruct(partitionSp, orderSp, frameSp)),
          children = partitionSp ++ orderSp :+ frameSp)
      case WindowExpression(windowFunction, windowSpec) =>
        val windowFn = toSQLStruct(windowFunction, arr, idx)
        val windowSp = toSQLStruct(windowSpec, arr, idx)
        ExpressionSQLStruct(protobuf.Expression.Tag.WINDOW_EXPRESSION.name(),
          parentId, windowExpression = Some(WindowExpressionSQLStruct(windowFn, windowSp)),
          children = Seq(windowFn, windowSp))
      // The filter field is not stored, so decoding always rebuilds it as None; the single result
      // id becomes a one-element list.
      case AggregateExpression(aggregateFunction, mode, isDistinct, _, resultId) =>
        val childIdx = toSQLStruct(aggregateFunction, arr, idx)
        val aggregateMode = mode match {
          case Partial => protobuf.AggregateExpression.AggregateMode.PARTIAL.name
          case PartialMerge => protobuf.AggregateExpression.AggregateMode.PARTIAL_MERGE.name
          case Final => protobuf.AggregateExpression.AggregateMode.FINAL.name
          case Complete => protobuf.AggregateExpression.AggregateMode.COMPLETE.name
          case _ => protobuf.AggregateExpression.AggregateMode.UNDEFINED.name
        }
        ExpressionSQLStruct(protobuf.Expression.Tag.AGGREGATE_EXPRESSION.name(),
          parentId, aggregateExpression = Some(AggregateExpressionSQLStruct(
            childIdx, aggregateMode, isDistinct, Seq(resultId.id))),
          children = Seq(childIdx))
      case SortOrder(child, direction, nullOrdering, sameOrderExpressions) =>
        val childIdx = toSQLStruct(child, arr, idx)
        val exprs = sameOrderExpressions.map(e => toSQLStruct(e, arr, idx))
        // Directions and null orderings other than the two known ones are written as UNDEFINED
        // names, which fromSQLStruct rejects with a MarshallingException.
        val sortDirection = direction match {
          case Ascending => protobuf.SortOrder.Direction.ASCENDING.name
          case Descending => protobuf.SortOrder.Direction.DESCENDING.name
          case _ => protobuf.SortOrder.Direction.UNDEFINED_DIRECTION.name
        }
        val nullSortOrdering = nullOrdering match {
          case NullsFirst => protobuf.SortOrder.NullOrdering.NULLS_FIRST.name
          case NullsLast => protobuf.SortOrder.NullOrdering.NULLS_LAST.name
          case _ => protobuf.SortOrder.NullOrdering.UNDEFINED_NULL_ORDERING.name
        }
        // children lists the same-order expressions before the child, while the sub-struct keeps
        // the child in its own field.
        ExpressionSQLStruct(protobuf.Expression.Tag.SORT_ORDER.name(),
          parentId, sortOrder = Some(SortOrderSQLStruct(
            childIdx, sortDirection, nullSortOrdering, exprs)),
          children = exprs :+ childIdx)
      case a @ Alias(child: Expression, name: String) =>
        // The name, exprId, qualifier and metadata are read from the matched Alias itself;
        // explicit metadata is written only when defined.
        val childIdx = toSQLStruct(child, arr, idx)
        ExpressionSQLStruct(protobuf.Expression.Tag.ALIAS.name(),
          parentId, alias = Some(AliasSQLStruct(
            a.name, a.exprId.id, a.qualifier,
            when(a.explicitMetadata.isDefined)(MetadataSQLMarshaller.toSQLStruct(a.explicitMetadata.get)),
            a.nonInheritableMetadataKeys, childIdx
          )),
          children = Seq(childIdx))
      case s: ScalarSubquery =>
        // Only the expression id is written; the subquery plan must be supplied later through
        // fromSQLStruct's subqueries map.
        ExpressionSQLStruct(protobuf.Expression.Tag.SCALAR_SUBQUERY.name(),
          parentId, subquery = Some(SubqueryExpressionSQLStruct(s.exprId.id, None)), children = Seq())
      case i: InSubqueryExec =>
        val childIdx = toSQLStruct(i.child, arr, idx)
        ExpressionSQLStruct(protobuf.Expression.Tag.IN_SUBQUERY.name(),
          parentId, subquery = Some(SubqueryExpressionSQLStruct(i.exprId.id, Option(childIdx))), children = Seq(childIdx))
      case ar: AttributeReference =>
        // A reference is a leaf: its type is flattened into dtArr, which is stored both in the
        // sub-struct and as dataTypes.
        val dtArr = ArrayBuffer.empty[DataTypeSQLStruct]
        DataTypeSQLMarshaller.toSQLStruct(ar.dataType, dtArr, -1)
        ExpressionSQLStruct(protobuf.Expression.Tag.ATTRIBUTE_REFERENCE.name(),
          parentId, attributeReference = Some(AttributeReferenceSQLStruct(ar.name, dtArr,
            ar.nullable, ar.exprId.id, ar.qualifier, MetadataSQLMarshaller.toSQLStruct(ar.metadata))),
          children = Seq(), dataTypes = dtArr)
      case Literal(value, dataType) =>
        // The slot at idx is already reserved, so the overload that returns a record fills it as a
        // top-level literal carrying its data type.
        LiteralSQLMarshaller.toSQLStruct(value, dataType, idx, arr, parentId)
      case UnknownGenerator(name, elementSchema, children) =>
        val childrenIdx = children.map(e => toSQLStruct(e, arr, idx))
        val dtArr = ArrayBuffer.empty[DataTypeSQLStruct]
        DataTypeSQLMarshaller.toSQLStruct(elementSchema, dtArr, -1)
        ExpressionSQLStruct(protobuf.Expression.Tag.UNKNOWN_GENERATOR.name(),
          parentId, unknownGenerator = Some(UnknownGeneratorSQLStruct(name, dtArr, childrenIdx)),
          children = childrenIdx, dataTypes = dtArr)
      case UnknownAggregateFunction(nodeName, nullable, dataType, children,
        inputAggBufferAttributes, aggBufferAttributes, hasFixedSizeBufferOverride) =>
        // Children, input buffer attributes and buffer attributes are appended in that order, each
        // attribute as its own AttributeReference record.
        val childrenIdx = children.map(e => toSQLStruct(e, arr, idx))
        val dtArr = ArrayBuffer.empty[DataTypeSQLStruct]
        DataTypeSQLMarshaller.toSQLStruct(dataType, dtArr, -1)
        val inputAggBufferAttributes_ = inputAggBufferAttributes.map(
          e => toSQLStruct(e, arr, idx))
        val aggBufferAttributes_ = aggBufferAttributes.map(
          e => toSQLStruct(e, arr, idx))
        ExpressionSQLStruct(protobuf.Expression.Tag.UNKNOWN_AGGREGATE_FUNCTION.name(),
          parentId, unknownAggFn = Some(
            UnknownAggregateFunctionSQLStruct(nodeName, nullable, dtArr, childrenIdx,
              hasFixedSizeBufferOverride, inputAggBufferAttributes_, aggBufferAttributes_)),
          children = childrenIdx, dataTypes = dtArr)
      case UnknownExpression(nodeName, nullable, dataType, children) =>
        val childrenIdx = children.map(e => toSQLStruct(e, arr, idx))
        val dtArr = ArrayBuffer.empty[DataTypeSQLStruct]
        DataTypeSQLMarshaller.toSQLStruct(dataType, dtArr, -1)
        ExpressionSQLStruct(protobuf.Expression.Tag.UNKNOWN_EXPRESSION.name(),
          parentId, unknownExpression = Some(UnknownExpressionSQLStruct(nodeName, nullable, dtArr, childrenIdx)),
          children = childrenIdx, dataTypes = dtArr)
      case othr =>
        // Any expression not matched above is stored generically, with its node name, nullable
        // fixed to true, an empty type list and its children encoded recursively. It therefore
        // decodes as an UnknownExpression with NullType.
        val childrenIdx = othr.children.map(e => toSQLStruct(e, arr, idx))
        val dtArr = ArrayBuffer.empty[DataTypeSQLStruct]
        ExpressionSQLStruct(protobuf.Expression.Tag.UNDEFINED.name(),
          parentId, unknownExpression = Some(UnknownExpressionSQLStruct(othr.nodeName, true, dtArr, childrenIdx)),
          children = childrenIdx, dataTypes = dtArr)
    }
    // The reserved index is returned so the caller can record it as a child or root.
    idx
  }
}

/**
 * Only a top-level literal record carries its data type; nested array, map and struct elements are
 * untyped literal records whose type is supplied by the enclosing type during decoding.
 */
object LiteralSQLMarshaller {
  /**
   * Writes a nested element: it reserves its own slot, records no data type and returns that
   * slot's index to the enclosing literal.
   */
  def toSQLStruct(value: Any,
                  dataType: DataType,
                  arr: AbstractBuffer[ExpressionSQLStruct],
                  parentId: Int): Int = {
    val index = arr.length
    arr.append(null)
    val literal = toLiteralSQLStruct(value, dataType, index, arr, topLevel = false)
    // children holds the flattened index lists, so the record lists every element record it points
    // to.
    val literals = if (literal.literalsValue.isDefined) {
      literal.literalsValue.get.flatten
    } else { Nil }
    val dataTypes = literal.dataType.getOrElse(Nil)
    arr(index) = ExpressionSQLStruct(protobuf.Expression.Tag.LITERAL.name,
      parentId, literal = Some(literal), children = literals, dataTypes = dataTypes)
    index
  }

  /**
   * Top-level overload: the caller has already reserved index and stores the returned record there
   * itself.
   */
  def toSQLStruct(value: Any,
                  dataType: DataType,
                  index: Int,
                  arr: AbstractBuffer[ExpressionSQLStruct],
                  parentId: Int): ExpressionSQLStruct = {
    // topLevel true records the data type, which fromSQLStruct(LiteralSQLStruct, ...) requires.
    val literal = toLiteralSQLStruct(value, dataType, index, arr, topLevel = true)
    val literals = if (literal.literalsValue.isDefined) {
      literal.literalsValue.get.flatten
    } else { Nil }
    val dataTypes = literal.dataType.getOrElse(Nil)
    ExpressionSQLStruct(protobuf.Expression.Tag.LITERAL.name,
      parentId, literal = Some(literal), children = literals, dataTypes = dataTypes)
  }

  private def toLiteralSQLStruct(value: Any,
                                 dataType: DataType,
                                 idx: Int,
                                 arr: AbstractBuffer[ExpressionSQLStruct],
                                 topLevel: Boolean): LiteralSQLStruct = {
    // The value is matched against the type UserDefinedType.sqlType returns for dataType, while
    // dtArr, when written, records dataType itself.
    val sqlType = UserDefinedType.sqlType(dataType)
    // Nested elements get None here, so only top-level literals flatten their type.
    val dtArr = when(topLevel) {
      val dataTypeArr = ArrayBuffer.empty[DataTypeSQLStruct]
      DataTypeSQLMarshaller.toSQLStruct(dataType, dataTypeArr, -1)
      dataTypeArr
    }

    // Convert the value into a LiteralSQLStruct.
    (value, sqlType) match {
      // A null value or NullType writes no value field; buildValue reads a record with nothing but
      // dataType as null.
      case (null, _) | (_, NullType) => LiteralSQLStruct(dataType = dtArr)
      // ── Primitives
      case (v: Boolean, BooleanType) =>
        LiteralSQLStruct(dataType = dtArr, booleanValue = Some(v))
      // Byte and Short are widened into intValue, and buildValue narrows them back according to
      // the data type.
      case (v: Byte, ByteType) => LiteralSQLStruct(dataType = dtArr, intValue = Some(v.toInt))
      case (v: Short, ShortType) => LiteralSQLStruct(dataType = dtArr, intValue = Some(v.toInt))
      // Dates and year-month intervals share the Int field, timestamps and day-time intervals the
      // Long field; buildValue separates them by data type.
      case (v: Int, IntegerType | DateType | _: YearMonthIntervalType) =>
        LiteralSQLStruct(dataType = dtArr, intValue = Some(v))
      case (v: Long, LongType | TimestampType | TimestampNTZType | _: DayTimeIntervalType) =>
        LiteralSQLStruct(dataType = dtArr, longValue = Some(v))
      case (v: Float, FloatType) => LiteralSQLStruct(dataType = dtArr, floatValue = Some(v))
      case (v: Double, DoubleType) => LiteralSQLStruct(dataType = dtArr, doubleValue = Some(v))
      case (v: Decimal, t: DecimalType) =>
        // Only the unscaled value is stored, as BigInteger.toByteArray bytes; scale and precision
        // come from the DecimalType on decoding. Example: 12.34 at scale 2 has unscaled value
        // 1234, written as bytes 0x04 0xD2.
        LiteralSQLStruct(dataType = dtArr,
          bytesValue = Some(v.toJavaBigDecimal.unscaledValue.toByteArray))
      case (v: CalendarInterval, CalendarIntervalType) =>
        LiteralSQLStruct(dataType = dtArr, intervalValue = Some(intervalToSQL(v)))
      case (v: Array[Byte], BinaryType) =>
        LiteralSQLStruct(dataType = dtArr, bytesValue = Some(v))
      case (v: UTF8String, StringType) =>
        LiteralSQLStruct(dataType = dtArr, stringValue = Some(v.toString))

      // ── Complex types
      case (v: ArrayData, ArrayType(et, _)) =>
        // Each element becomes its own literal record with parent idx. For an int array [1, 2]
        // whose record is at 5, records 6 and 7 are added and literalsValue is Seq(Seq(6, 7)).
        val children = arrayToSQL(v, et, arr, idx)
        LiteralSQLStruct(dataType = dtArr,
          literalsValue = Some(Seq(children)))

      case (map: MapData, MapType(kt, vt, _)) =>
        // Keys and values become two index lists in MapData array order; buildValue requires both
        // lists and equal lengths.
        val keys = arrayToSQL(map.keyArray, kt, arr, idx)
        val values = arrayToSQL(map.valueArray, vt, arr, idx)
        LiteralSQLStruct(dataType = dtArr,
          literalsValue = Some(Seq(keys, values)))

      case (row: InternalRow, structType: StructType) =>
        val literals = ArrayBuffer.empty[Seq[Int]]
        // Each field value is read with its field type and stored as a one-element index list, so
        // n fields give n lists; buildValue requires that count to match.
        structType.fields.zipWithIndex.foreach { case (field, index) =>
           literals.append(Seq(toSQLStruct(row.get(index, field.dataType),
             field.dataType, arr, idx)))
        }
        LiteralSQLStruct(dataType = dtArr, literalsValue = Some(literals))

      case (_: java.io.Serializable, _: ObjectType) =>
        // ObjectType values are Java-serialized with Utils.serialize and read back with
        // Utils.deserialize.
        LiteralSQLStruct(dataType = dtArr, bytesValue = Some(Utils.serialize(value)))

      // Any other value and type pairing, including a value whose class does not fit the type,
      // throws here.
      case _ =>
        throw new MarshallingException(s"Cannot convert ${dataType.catalogString} Literal to proto message: "
          + s"$value")
    }
  }

  /**
   * Copies the three interval components by name; buildValue passes them to the constructor in
   * months, days, microseconds order.
   */
  private def intervalToSQL(interval: CalendarInterval): CalendarIntervalSQLStruct = {
    CalendarIntervalSQLStruct(
      months = interval.months,
      micros = interval.microseconds,
      days = interval.days)
  }

  /**
   * Visits each element with the element type, encodes it as a nested literal under idx and
   * returns the indices in element order.
   */
  private def arrayToSQL(a: ArrayData,
                         dt: DataType,
                         arr: AbstractBuffer[ExpressionSQLStruct],
                         idx: Int): Seq[Int] = {
    val indices = ListBuffer.empty[Int]
    a.foreach(dt, (_, element) => {
      indices.append(toSQLStruct(element, dt, arr, idx))
    })
    indices
  }

  /**
   * For top-level literals only: dataType must be present, and its first decoded type is used both
   * for the value and for the Literal.
   */
  def fromSQLStruct(b: LiteralSQLStruct,
                    arr: Seq[ExpressionSQLStruct]): Literal = {
    val dt = DataTypeSQLMarshaller.fromSQLStruct(b.dataType.get)
    val value = buildValue(b, dt(0), arr)
    Literal(value, dt(0))
  }

  def buildValue(b: LiteralSQLStruct, dt: DataType, arr: Seq[ExpressionSQLStruct]): Any = {
    // A record with every field other than dataType set to None holds null. This runs before the
    // type match, so null elements of any type decode to null.
    if (b.copy(dataType = None).productIterator.forall(_ == None)) {
      return null
    }

    dt match {
      case NullType => null
      case BooleanType => b.booleanValue.get
      case ByteType => b.intValue.get.toByte
      case ShortType => b.intValue.get.toShort
      case IntegerType | DateType | _: YearMonthIntervalType => b.intValue.get
      case LongType | TimestampType | TimestampNTZType | _: DayTimeIntervalType => b.longValue.get
      case FloatType => b.floatValue.get
      case DoubleType => b.doubleValue.get
      case DecimalType.Fixed(precision, scale) =>
        // Continuing the encoding example, bytes 0x04 0xD2 with DecimalType(4, 2) give 1234 at
        // scale 2, which is 12.34.
        Decimal(new java.math.BigDecimal(new BigInteger(b.bytesValue.get), scale), precision, scale)
      case CalendarIntervalType =>
        val interval = b.intervalValue.get
        new CalendarInterval(interval.months, interval.days, interval.micros)
      case BinaryType => b.bytesValue.get
      case StringType => UTF8String.fromString(b.stringValue.get)
      case ArrayType(elementType, _) =>
        // Arrays keep their element indices in the first and only index list, decoded with
        // elementType.
        arrayFromSQL(b.literalsValue.get.head, elementType, arr)

      // The guard needs exactly two index lists; otherwise, or with null or unequal lists,
      // decoding ends in failFromProto.
      case MapType(keyType, valueType, _) if b.literalsValue.get.length == 2 =>
        val keys = b.literalsValue.get(0)
        val values = b.literalsValue.get(1)
        if (keys != null && values != null && keys.length == values.length) {
          new ArrayBasedMapData(arrayFromSQL(keys, keyType, arr),
            arrayFromSQL(values, valueType, arr))
        } else {
          failFromProto(b, dt)
        }

      case StructType(fields) if b.literalsValue.get.length == fields.length =>
        val values: Array[Any] = fields.zip(b.literalsValue.get).zipWithIndex.map {
          // Each field takes the head of its one-element index list and decodes that record with
          // the field's own type; a field count mismatch falls through to failFromProto.
          case ((field, idx), _) => buildValue(arr(idx.head).literal.get, field.dataType, arr)
        }
        new GenericInternalRow(values)

      case _: ObjectType =>
        Utils.deserialize[AnyRef](b.bytesValue.get)
      // UDTs are checked last and resolved through their sqlType
      case u: UserDefinedType[_] => buildValue(b, u.sqlType, arr)
      case _ => failFromProto(b, dt)
    }
  }
  private def arrayFromSQL(literals: Seq[Int], dt: DataType,
                           arr: Seq[ExpressionSQLStruct]): ArrayData = {
    // Each index names a nested literal record, decoded with the element type and kept in
    // index-list order.
    new GenericArrayData(literals.map(i => buildValue(arr(i).literal.get, dt, arr)))
  }

  /**
   * Returns Nothing so it can close any branch of buildValue's match.
   */
  private def failFromProto(struct: LiteralSQLStruct, dataType: DataType): Nothing =
    throw new MarshallingException(s"Cannot convert SQL Struct to ${dataType.catalogString} Literal: $struct")
}

/**
 * Stores a single child under the parent's index, in both the sub-struct and children; decoding
 * applies the factory to the decoded child.
 */
object UnaryExpressionSQLMarshaller {
  def toSQLStruct(tag: String, parentId: Int, child: Expression,
                  arr: AbstractBuffer[ExpressionSQLStruct], idx: Int): ExpressionSQLStruct = {
    val childIdx = ExpressionSQLMarshaller.toSQLStruct(child, arr, idx)
    ExpressionSQLStruct(tag, parentId,
      unaryExpression = Some(UnaryExpressionSQLStruct(childIdx)), children=Seq(childIdx))
  }

  def fromSQLStruct(factory: Expression => UnaryExpression,
                    expr: ExpressionSQLStruct,
                    arr: Seq[ExpressionSQLStruct],
                    subqueries: Map[Long, BaseSubqueryExec]): UnaryExpression = {
    // .get fails if the record was not written with a unaryExpression sub-struct.
    val unaryExpr = expr.unaryExpression.get
    factory(ExpressionSQLMarshaller.fromSQLStruct(arr(unaryExpr.child), arr, subqueries))
  }
}

/**
 * The left operand is encoded before the right, so its subtree takes the lower indices; decoding
 * reads both from the sub-struct, not from children.
 */
object BinaryExpressionSQLMarshaller {
  def toSQLStruct(tag: String, parentId: Int, left: Expression, right: Expression,
                  arr: AbstractBuffer[ExpressionSQLStruct], idx: Int): ExpressionSQLStruct = {
    val leftIdx = ExpressionSQLMarshaller.toSQLStruct(left, arr, idx)
    val rightIdx = ExpressionSQLMarshaller.toSQLStruct(right, arr, idx)
    ExpressionSQLStruct(tag, parentId, binaryExpression = Some(BinaryExpressionSQLStruct(leftIdx, rightIdx)),
      children=Seq(leftIdx, rightIdx))
  }

  def fromSQLStruct(factory: (Expression, Expression) => BinaryExpression,
                    expr: ExpressionSQLStruct,
                    arr: Seq[ExpressionSQLStruct],
                    subqueries: Map[Long, BaseSubqueryExec]): Expression = {
    val binaryExpr = expr.binaryExpression.get
    factory(ExpressionSQLMarshaller.fromSQLStruct(arr(binaryExpr.left), arr, subqueries),
      ExpressionSQLMarshaller.fromSQLStruct(arr(binaryExpr.right), arr, subqueries))
  }
}

/**
 * Children are encoded in order under the parent's index, and decoding hands the factory the
 * decoded children in the same order, an empty list included.
 */
object SeqExpressionSQLMarshaller {
  def toSQLStruct(tag: String, parentId: Int, children: Seq[Expression],
                  arr: AbstractBuffer[ExpressionSQLStruct], idx: Int): ExpressionSQLStruct = {
    val childrenIdx = children.map(child => ExpressionSQLMarshaller.toSQLStruct(child, arr, idx))
    ExpressionSQLStruct(tag, parentId, seqExpression = Some(SeqExpressionSQLStruct(childrenIdx)),
      children=childrenIdx)
  }

  def fromSQLStruct(factory: Seq[Expression] => Expression,
                    expr: ExpressionSQLStruct,
                    arr: Seq[ExpressionSQLStruct],
                    subqueries: Map[Long, BaseSubqueryExec]): Expression = {
    val seqExpr = expr.seqExpression.get
    factory(seqExpr.children.map(i => ExpressionSQLMarshaller.fromSQLStruct(arr(i), arr, subqueries)))
  }
}

/**
 * Same shape as the unary helper, but under the unaryAggregateExpression sub-struct; Sum, Min and
 * Max use it.
 */
object UnaryAggregateExpressionSQLMarshaller {
  def toSQLStruct(tag: String, parentId: Int, child: Expression,
                  arr: AbstractBuffer[ExpressionSQLStruct], idx: Int): ExpressionSQLStruct = {
    val childIdx = ExpressionSQLMarshaller.toSQLStruct(child, arr, idx)
    ExpressionSQLStruct(tag, parentId,
      unaryAggregateExpression = Some(UnaryAggregateExpressionSQLStruct(childIdx)),
      children=Seq(childIdx))
  }

  def fromSQLStruct(factory: Expression => Expression,
                    expr: ExpressionSQLStruct,
                    arr: Seq[ExpressionSQLStruct],
                    subqueries: Map[Long, BaseSubqueryExec]): Expression = {
    val unaryAggExpr = expr.unaryAggregateExpression.get
    factory(ExpressionSQLMarshaller.fromSQLStruct(arr(unaryAggExpr.child), arr, subqueries))
  }
}

/**
 * Writes an empty leafExpression sub-struct with no children; decoding evaluates the by-name
 * factory and returns its result.
 */
object LeafExpressionSQLMarshaller {
  def toSQLStruct(tag: String, parentId: Int): ExpressionSQLStruct = {
    ExpressionSQLStruct(tag, parentId,
      leafExpression = Some(LeafExpressionSQLStruct()), children=Seq())
  }

  def fromSQLStruct(factory: => Expression): Expression = factory
}
