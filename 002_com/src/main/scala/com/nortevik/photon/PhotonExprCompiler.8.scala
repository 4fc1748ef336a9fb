package com.nortevik.photon

import java.util.Locale

import com.nortevik.photon.PhotonUDTUtils.GetUDTStructField
import com.nortevik.sql.expressions.aggregate.{BlockBloomFilterAggregate, HyperLogLogPlusPlusDeclarative}
import com.nortevik.sql.optimizer.EphemeralSubstring
import com.nortevik.sql.serialization.protobuf.SimpleDataType.{DOUBLE_TYPE => DoubleProto}
import com.nortevik.sql.serialization.protobuf.WrappedString
import com.google.protobuf.ByteString

import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate._
import org.apache.spark.sql.catalyst.expressions.objects.AssertNotNull
import org.apache.spark.sql.catalyst.optimizer.NormalizeNaNAndZero
import org.apache.spark.sql.catalyst.util.{ArrayData, HyperLogLogPlusPlusHelper}
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

/**
 * Compiles a Catalyst expression to a serialized Photon expression.
 */
object PhotonExprCompiler {

  /**
   * Describes an aggregate whose buffer is opaque to Spark: its Photon type, the tags used for
   * the partial, merge and final aggregation, and how to pick its children.
   */
  case class OpaqueAggInfo(
      dataType: com.nortevik.sql.serialization.protobuf.DataType,
      partialAggTag: Expr.Tag,
      mergeAggTag: Expr.Tag,
      finalAggTag: Expr.Tag,
      childrenExtractor: Seq[Expr] => Seq[Expr])

  object OpaqueAggInfo {
    /**
     * The function is returned alongside its info so a pattern can also bind its concrete type, as
     * the decimal Average case does.
     */
    def unapply(aggregateFunction: AggregateFunction)
      : Option[(OpaqueAggInfo, AggregateFunction)] = {
      opaqueAggregationInfo(aggregateFunction)
        .map(info => (info, aggregateFunction))
    }
  }

  /** Spark represents `a BETWEEN b AND c` as `a >= b AND a <= c`. This extractor detects these
   * And nodes and returns (lower bound, value, upper bound, matched predicates). */
  object Between {
    def unapply(expr: Expression): Option[(Expression, Expression, Expression, Seq[Expression])] =
      expr match {
        // The value must be on the left of both comparisons; a form such as `b <= a` does not
        // match.
        case And(gte @ GreaterThanOrEqual(value1, lower),
                 lte @ LessThanOrEqual(value2, upper))
          if supportsBetween(value1.dataType) &&
            value1.semanticEquals(value2) =>
          // The matched predicates are returned alongside the bounds.
          Some((lower, value1, upper, Seq(gte, lte)))
        // The IsNotNull form matches only as a left-nested And whose three value expressions are
        // semantically equal.
        case And(And(notNull @ IsNotNull(value1), gte @ GreaterThanOrEqual(value2, lower)),
                 lte @ LessThanOrEqual(value3, upper))
          if supportsBetween(value1.dataType) &&
            value1.semanticEquals(value2) &&
            value2.semanticEquals(value3) =>
          Some((lower, value1, upper, Seq(notNull, gte, lte)))
        case _ => None
      }
  }

  /**
   * An operand to a decimal arithmetic expression, i.e. a decimal-typed sub-expression.
   */
  object ArithmeticOperand {
    def unapply(expr: Expression): Option[(Expression)] = {
      if (expr.dataType.isInstanceOf[DecimalType]) {
        Some((expr))
      } else {
        None
      }
    }
  }

  /** Extractor to pick out decimal arithmetic to send to Photon. */
  object DecimalArithmetic {
    def unapply(expr: Expression): Option[(Expression, Expression, Expr.Tag)] = {
      expr match {
        // Both operands must be decimal-typed; a mixed-type operation matches none of these cases.
        case Add(ArithmeticOperand(lhsExpr), ArithmeticOperand(rhsExpr), evalMode) =>
          // Any mode other than ANSI, including TRY, uses the non-ANSI tag.
          val tag = if (evalMode != EvalMode.ANSI) Expr.Tag.DECIMAL_ADD else Expr.Tag.ANSI_DECIMAL_ADD
          Some((lhsExpr, rhsExpr, tag))
        case Subtract(ArithmeticOperand(lhsExpr), ArithmeticOperand(rhsExpr), evalMode) =>
          val tag = if (evalMode != EvalMode.ANSI) Expr.Tag.DECIMAL_SUBTRACT else Expr.Tag.ANSI_DECIMAL_SUBTRACT
          Some((lhsExpr, rhsExpr, tag))
        case Multiply(ArithmeticOperand(lhsExpr), ArithmeticOperand(rhsExpr), evalMode) =>
          // For multiply and divide, literal operand types are adjusted against the expression's
          // decimal result type before being sent.
          val (adjustedLhsExpr, adjustedRhsExpr) = adjustDecimalLiteralTypeForMultiply(lhsExpr, rhsExpr, expr.dataType.asInstanceOf[DecimalType])
          val tag = if (evalMode != EvalMode.ANSI) Expr.Tag.DECIMAL_MULTIPLY else Expr.Tag.ANSI_DECIMAL_MULTIPLY
          Some((adjustedLhsExpr, adjustedRhsExpr, tag))
        case Divide(ArithmeticOperand(lhsExpr), ArithmeticOperand(rhsExpr), evalMode) =>
          val (adjustedLhsExpr, adjustedRhsExpr) = adjustDecimalLiteralTypeForDivide(lhsExpr, rhsExpr, expr.dataType.asInstanceOf[DecimalType])
          val tag = if (evalMode != EvalMode.ANSI) Expr.Tag.DECIMAL_DIVIDE else Expr.Tag.ANSI_DECIMAL_DIVIDE
          Some((adjustedLhsExpr, adjustedRhsExpr, tag))
        case Remainder(ArithmeticOperand(lhsExpr), ArithmeticOperand(rhsExpr), evalMode) =>
          val tag = if (evalMode != EvalMode.ANSI) Expr.Tag.DECIMAL_MOD else Expr.Tag.ANSI_DECIMAL_MOD
          Some((lhsExpr, rhsExpr, tag))
        case _ => None
      }
    }
  }

  /**
   * Pulls out a chain of field accesses, starting from the outermost (i.e., rightmost in SQL).
   * For example, given `a.b.c`, pulls out (`a`, [ `b`, `c` ]) where `b` is represented by
   * ordinal in its parent's schema, etc.
   */
  object GetStructFieldPath {

    def unapply(expr: Expression): Option[(Expression, Seq[Int])] = expr match {

      // The recursion builds the path root-first. For `a.b.c` the inner call returns (a, [b]), and
      // the ordinal of c is appended, giving (a, [b, c]).
      case GetStructField(child, ordinal, maybeName) =>
        // Collapse nested Gets into one expression.
        unapply(child) match {
          case Some((root, path)) =>
            Some((root, path ++ Seq(ordinal)))
          case None =>
            // When the child is not itself a field access, it becomes the root with a one-element
            // path.
            Some((child, Seq(ordinal)))
        }

      // Interpret GetUDTStructField as a regular struct field access.
      case GetUDTStructField(child, ordinal, _) =>
        // Collapse nested Gets into one expression.
        unapply(child) match {
          case Some((root, path)) =>
            Some((root, path ++ Seq(ordinal)))
          case None =>
            Some((child, Seq(ordinal)))
        }

      case _ =>
        None
    }
  }

  object ArrayOfScalarElements {
    def unapply(expr: Expression): Option[Expression] = expr.dataType match {
      // Matches only arrays whose element type is not nested, and returns the array expression
      // itself.
      case ArrayType(elementType, _) if !isNestedType(elementType) => Some(expr)
      case _ => None
    }
  }

  case class ExprContext(
      // Map of AttributeReference ID (i.e. exprId) and metadata to column index.
      attrToIdx: AttributeMap[Int],
      // Context for compiling aggregate expressions.
      aggExprCtx: AggExprContext)

  object ExprContext {

    def fromPlan(plan: SparkPlan): ExprContext = {
      // Columns are bound by position in the plan's output.
      fromAttributes(plan.output)
    }

    def fromAttributeMap(map: AttributeMap[Int]): ExprContext = {
      // Plain contexts are created with spilling disabled; only fromAttributesForSpilling enables
      // it.
      ExprContext(map, UnpackedAggExprContext(spilling = false))
    }

    def fromAttributes(attributes: Seq[Attribute]): ExprContext = {
      ExprContext(AttributeMap(attributes.zipWithIndex), UnpackedAggExprContext(spilling = false))
    }

    def fromAttributesForSpilling(attributes: Seq[Attribute]): ExprContext = {
      ExprContext(AttributeMap(attributes.zipWithIndex), UnpackedAggExprContext(spilling = true))
    }

    def forAggResultExprs(
        groupingExpressions: Seq[NamedExpression],
        aggregateExpressions: Seq[AggregateExpression]): ExprContext = {
      // Only grouping expressions are bound as plain attributes; aggregate results are resolved
      // through ResultAggExprContext.
      val attrToIdx: AttributeMap[Int] = AttributeMap(
        groupingExpressions.map(_.toAttribute).zipWithIndex)
      val resultAttrToAggExpr =
        AttributeMap(aggregateExpressions.flatMap(ae => {
          ae.resultAttributes.map(_ -> ae)
        }))
      // Aggregate results follow the grouping columns. With 2 grouping expressions and 3
      // aggregates, the aggregates land at columns 2, 3 and 4.
      val aggExprToIdx = aggregateExpressions.zipWithIndex.map {
        case (ae, aeIndex) => ae -> (aeIndex + groupingExpressions.size)
      }.toMap
      ExprContext(attrToIdx, ResultAggExprContext(resultAttrToAggExpr, aggExprToIdx))
    }

    def forWindowAggResultExprs(
        childPlan: SparkPlan,
        windowExpressions: Seq[WindowExpression]): ExprContext = {
      // Window results follow the child's output. With 4 child columns, the first window
      // expression is column 4.
      val aggExprToIdx = windowExpressions.zipWithIndex.map {
        case (ae, aeIndex) => ae -> (aeIndex + childPlan.output.size)
      }.toMap
      ExprContext(AttributeMap(childPlan.output.zipWithIndex),
        WindowAggExprContext(aggExprToIdx))
    }

    def forPackExprs(
        numGroupingExprs: Int,
        aggExprs: Seq[AggregateExpression]): ExprContext = {
      // Buffer attributes of all aggregates are flattened in order after the grouping columns.
      // With 1 grouping expression, avg (sum, count) and then min map to columns 1, 2 and 3.
      val aggBufferAttrToIdx = AttributeMap(aggExprs
        .flatMap(_.aggregateFunction.inputAggBufferAttributes)
        .zipWithIndex
        .map { case (attr, index) => attr -> (numGroupingExprs + index) })
      ExprContext(aggBufferAttrToIdx, PackAggBufferAttributesExprContext)
    }
  }

  /**
   * Matches HyperLogLog++ aggregates when approximate count distinct is enabled.
   *
   * Supports the following aggregate functions:
   * - [[HyperLogLogPlusPlusDeclarative]], whose sketch is kept as an array
   * - [[HyperLogLogPlusPlus]]
   *
   * @return (child, whether the sketch is an array, relativeSD, number of sketch words)
   */
  object AnyHyperLogLogPlusPlus {
    def unapply(
        expr: Expression): Option[(Expression, Boolean, Double, Int)]  = expr match {
      // The declarative relativeSD is an expression and is validated as a double literal. Both
      // forms match only when approximate count distinct is enabled.
      case ae: HyperLogLogPlusPlusDeclarative if approxCountDistinctEnabled =>
        val relativeSD = HyperLogLogPlusPlus.validateDoubleLiteral(ae.relativeSD)
        // The word count is derived from relativeSD, so the sketch width depends on the requested
        // precision.
        Some((ae.child, true, relativeSD, new HyperLogLogPlusPlusHelper(relativeSD).numWords))
      case ae: HyperLogLogPlusPlus if approxCountDistinctEnabled =>
        Some((ae.child, false, ae.relativeSD, new HyperLogLogPlusPlusHelper(ae.relativeSD).numWords))
      case _ =>
        None
    }
  }

  sealed trait AggExprContext

  /**
   * Context for compiling the children of an aggregate function, where agg buffer attributes are
   * read from the unpacked aggregation buffer.
   */
  case class UnpackedAggExprContext(spilling: Boolean) extends AggExprContext

  /**
   * Context for compiling the pack agg buffer expressions, where the agg buffer attributes are
   * kept intact so they can later be bound to the output agg buffer.
   */
  case object PackAggBufferAttributesExprContext extends AggExprContext

  /**
   * When compiling result expressions (e.g. agg result expressions for the final agg, and filter
   * and project expressions that follow), references to aggregate expressions are replaced with the
   * result of the aggregate expression.
   *
   * @param resultAttributeToAggExpression map from aggregate expression result attribute to
   *                                       enclosing aggregate expression.
   *
   * @param aggregateExpressionToIndex index of the aggregate expression in the overall expression
   */
  case class ResultAggExprContext(
      resultAttributeToAggExpression: AttributeMap[AggregateExpression],
      aggregateExpressionToIndex: Map[AggregateExpression, Int])
      extends AggExprContext {

    // Given an attribute that is part of a result expression, see whether it is part of an
    // aggregate function and if so, create an Expr to reference it.
    def tryAggResultAttribute(attr: Attribute): Either[
        Seq[(Expression, PhotonExprExplainCtx)],
        Seq[Expr]] = {
      // attr must be a result attribute of some aggregate expression in this context, or the
      // AttributeMap lookup fails.
      val ae = resultAttributeToAggExpression(attr)
      ae.mode match {
        case Partial | PartialMerge =>
          // args refer back to the agg buffer
          val aggBufferAttrToFieldIdx =
            AttributeMap(ae.resultAggBufferAttributes.zipWithIndex)

          // In Partial or PartialMerge mode the attribute must be one of this aggregate's buffer
          // attributes, and its position there selects the field to read.
          assert(aggBufferAttrToFieldIdx.contains(attr),
            s"$attr not in ${ae.resultAggBufferAttributes}")

          val result = ae.aggregateFunction match {
            case Count(_) | Min(_) | Max(_) | BitAndAgg(_) | BitOrAgg(_) | BitXorAgg(_)
               | Product(_) | BlockBloomFilterAggregate(_, _, _) =>
              // for these aggs the agg buffer attribute maps directly to the output of a partial
              // agg
              val builder = Expr.newBuilder()
                .setTag(Expr.Tag.ATTRIBUTE_REF)
                .setType(ctx.toProto(attr.dataType))
              builder.getAttributeRefBuilder
                .setColIdx(aggregateExpressionToIndex(ae))
              tryExprs(builder.build() :: Nil)(attr)

            // Decimal sums skip this case and fall through to the later cases.
            case _: Sum if !ae.aggregateFunction.dataType.isInstanceOf[DecimalType] =>
              // for sum, there are two agg buffer attributes: the sum value and isEmpty
              aggBufferAttrToFieldIdx(attr) match {
                case 0 => // sum
                  val builder = Expr.newBuilder()
                    .setTag(Expr.Tag.ATTRIBUTE_REF)
                    .setType(ctx.toProto(attr.dataType))
                  builder.getAttributeRefBuilder
                    .setColIdx(aggregateExpressionToIndex(ae))
                  tryExprs(builder.build() :: Nil)(attr)

                // In partial output isEmpty is always emitted as the constant false, not read from
                // a column.
                case 1 => // isEmpty
                  // FalseLiteral is a BooleanType literal, so SupportedLiteral always matches it
                  // here.
                  val falseLiteralVal = Literal.FalseLiteral match {
                    case SupportedLiteral(value) => value
                  }
                  val builder = Expr.newBuilder()
                    .setTag(Expr.Tag.LITERAL)
                    .setType(ctx.toProto(attr.dataType))
                    .setLiteral(falseLiteralVal)
                  tryExprs(builder.build() :: Nil)(attr)
              }

            case cl: CollectList =>
              val builder = Expr.newBuilder()
                .setTag(Expr.Tag.ATTRIBUTE_REF)
                .setType(ctx.toProto(cl.dataType))
              builder.getAttributeRefBuilder
                .setColIdx(aggregateExpressionToIndex(ae))
              tryExprs(builder.build() :: Nil)(attr)

            case OpaqueAggInfo(_, _) =>
              val expr = unpack(attr.dataType, aggBufferAttrToFieldIdx(attr), ae.aggregateFunction,
                aggregateExpressionToIndex(ae))
              tryExprs(expr :: Nil)(attr)

            // Percentile and Approx. Count Distinct need custom result processing for partial aggs.
            case p: Percentile if hashBasedAggregatesEnabled =>
              // The partial percentile state is a binary column read as non-nullable and not
              // row-backed.
              val builder = Expr.newBuilder()
                .setTag(Expr.Tag.PERCENTILE_PARTIAL_RESULT)
                .setType(ctx.toProto(BinaryType))
                .setAggElementType(ctx.toProto(p.child.dataType))
              val childBuilder = Expr.newBuilder()
                .setTag(Expr.Tag.ATTRIBUTE_REF)
                .setType(ctx.toProto(BinaryType))
              childBuilder.getAttributeRefBuilder
                .setNullable(false)
                .setRowBacked(false)
                .setColIdx(aggregateExpressionToIndex(ae))
              builder.addChildren(childBuilder.build())
              tryExprs(builder.build() :: Nil)(attr)
            case AnyHyperLogLogPlusPlus(_, isArray, _, _) =>
              val arrayBuilder = Expr.newBuilder()
                .setTag(Expr.Tag.ATTRIBUTE_REF)
                .setType(ctx.toProto(ArrayType(LongType, containsNull = false)))
              arrayBuilder.getAttributeRefBuilder
                .setColIdx(aggregateExpressionToIndex(ae))

              // The declarative sketch is already a long array and is returned as is. Otherwise
              // the single buffer word at the attribute's field index is unpacked from the array
              // column.
              if (isArray) {
                tryExprs(arrayBuilder.build() :: Nil)(attr)
              } else {
                val expr = Expr.newBuilder().setTag(Expr.Tag.APPROX_COUNT_DISTINCT_UNPACK)
                                            .addChildren(arrayBuilder.build())
                                            .setType(ctx.toProto(LongType))
                                            .setHllUnpackIndex(aggBufferAttrToFieldIdx(attr))
                                            .build()
                tryExprs(expr :: Nil)(attr)
              }

            case _ =>
              Left(Seq((ae, PhotonExprExplainCtx(ExprExplainReason.UNSUPPORTED_AGGREGATION_FN,
                Map("msg" -> s"Unsupported aggregation function ${ae.aggregateFunction} for " +
                  s"${ae.mode} aggregation.")))))
          }
          result

        case Final | Complete =>
          // In Final or Complete mode the attribute must be the aggregate's single result
          // attribute, not a buffer attribute.
          assert(attr.semanticEquals(ae.resultAttribute), s"$attr not equal to " +
            s"${ae.resultAttribute}")
          val builder = Expr.newBuilder()
            .setTag(Expr.Tag.ATTRIBUTE_REF)
          builder.getAttributeRefBuilder
            .setColIdx(aggregateExpressionToIndex(ae))
          val result = ae.aggregateFunction match {
            case sum: Sum if !ae.aggregateFunction.dataType.isInstanceOf[DecimalType] =>
              builder.setType(ctx.toProto(attr.dataType))
              tryExprs(builder.build() :: Nil)(attr)
            case Count(_) | Min(_) | Max(_) | BitAndAgg(_) | BitOrAgg(_)
              | BitXorAgg(_) | CollectList(_, _, _)| Product(_)
              | BlockBloomFilterAggregate(_, _, _) =>
              builder.setType(ctx.toProto(attr.dataType))
              tryExprs(builder.build() :: Nil)(attr)

            // This case must stay above the generic OpaqueAggInfo case; otherwise a decimal
            // Average would take the finalAggTag path instead of Sum / Count.
            case OpaqueAggInfo(_, average: Average) if average.sumDataType
              .isInstanceOf[DecimalType] =>
              // The final decimal average is computed as the sub-expression Sum / Count.
              assert(DecimalType.isByteArrayDecimalType(average.sumDataType))
              // For a decimal Average, field 0 of the opaque buffer is read as the sum and field 1
              // as the long count.
              val sumExpr = unpack(average.sumDataType, 0, ae.aggregateFunction,
                aggregateExpressionToIndex(ae))
              val longCountExpr = unpack(LongType, 1, ae.aggregateFunction,
                aggregateExpressionToIndex(ae))
              val countExpr = Expr.newBuilder()
                .setTag(Expr.Tag.CAST)
                .setType(ctx.toProto(DecimalType(Decimal.MAX_LONG_DIGITS + 1, 0)))
                .addChildren(longCountExpr)
                .build()
              // If the count cast is unsupported, the whole result expression fails early, and the
              // cast's signature is reported against the result attribute.
              val expr = if (isExprSupported(countExpr)) {
                Expr.newBuilder()
                  .setTag(Expr.Tag.DECIMAL_DIVIDE)
                  .setType(ctx.toProto(attr.dataType))
                  .addChildren(sumExpr)
                  .addChildren(countExpr)
                  .build()
              } else {
                // Report the unsupported count cast against the result attribute.
                return Left(Seq((
                    attr,
                    PhotonExprExplainCtx(
                      ExprExplainReason.UNEXPECTED_UNSUPPORTED_EXPRESSION,
                      Map("signature" ->
                        PhotonExprSignature.fromExpr(countExpr).toString(ctx))))))
              }
              tryExprs(expr :: Nil)(attr)

            // The final opaque value is read with its Photon buffer type as a non-nullable column
            // and wrapped in the aggregate's final tag.
            case OpaqueAggInfo(info, _) =>
              builder.setType(info.dataType)
              builder.getAttributeRefBuilder.setNullable(false)
              val expr = Expr.newBuilder()
                .setTag(info.finalAggTag)
                .setType(ctx.toProto(attr.dataType))
                .addChildren(builder.build())
                .build()
              tryExprs(expr :: Nil)(attr)

            // The percentage must be a literal; a computed percentage falls to the unsupported
            // case.
            case Percentile(child, Literal(percentile, _), _, _, _, reverse)
              if hashBasedAggregatesEnabled =>
              val builder = Expr.newBuilder()
                .setTag(Expr.Tag.PERCENTILE_RESULT)
                .setType(ctx.toProto(attr.dataType))
                .setAggElementType(ctx.toProto(child.dataType))
              val childBuilder = Expr.newBuilder()
                .setTag(Expr.Tag.ATTRIBUTE_REF)
                .setType(ctx.toProto(BinaryType))
              childBuilder.getAttributeRefBuilder
                .setNullable(false)
                .setRowBacked(false)
                .setColIdx(aggregateExpressionToIndex(ae))
              builder.addChildren(childBuilder.build())

              // Single percentile is represented as a double. Multiple percentiles are represented
              // as an array of doubles.
              val percentileExpr = percentile match {
                case p: Double =>
                  // Reversed percentiles are mirrored, so p = 0.25 with reverse becomes 0.75.
                  val percentage = if (reverse) 1 - p else p
                  val literal = LiteralVal.newBuilder()
                    .setIsNull(false)
                    .setDoubleValue(percentage)
                    .build()
                  val pbType = com.nortevik.sql.serialization.protobuf.DataType
                    .newBuilder()
                    .setSimpleType(DoubleProto)
                    .build()
                  Expr.newBuilder()
                    .setTag(Expr.Tag.LITERAL)
                    .setLiteral(literal)
                    .setType(pbType)
                    .build()

                case a: ArrayData =>
                  val percentiles = a.toDoubleArray()
                  // An empty percentile array is reported as unsupported.
                  if (percentiles.isEmpty) {
                    return Left(Seq((attr, PhotonExprExplainCtx(
                      ExprExplainReason.UNSUPPORTED_ARGUMENT,
                      Map("msg" -> "A NULL percentile array literal argument is unuspported.")))))
                  }

                  val arrayBuilder = Expr.newBuilder()
                    .setTag(Expr.Tag.MAKE_ARRAY)
                    .setType(ctx.toProto(attr.dataType))
                  for (p <- percentiles) {
                    // Each element is mirrored the same way as the single-percentile case.
                    val percentage = if (reverse) 1 - p else p
                    val literal = LiteralVal.newBuilder()
                      .setIsNull(false)
                      .setDoubleValue(percentage)
                      .build()
                    val pbType = com.nortevik.sql.serialization.protobuf.DataType
                      .newBuilder()
                      .setSimpleType(DoubleProto)
                      .build()
                    val expr = Expr.newBuilder()
                      .setTag(Expr.Tag.LITERAL)
                      .setLiteral(literal)
                      .setType(pbType)
                      .build()
                    arrayBuilder.addChildren(expr)
                  }
                  arrayBuilder.build()
              }
              builder.addChildren(percentileExpr)
              tryExprs(builder.build() :: Nil)(attr)

            case AnyHyperLogLogPlusPlus(_, _, relativeSD, _) =>
              val childBuilder = Expr.newBuilder()
                .setTag(Expr.Tag.ATTRIBUTE_REF)
                .setType(ctx.toProto(ArrayType(LongType, containsNull = false)))
              childBuilder.getAttributeRefBuilder
                .setNullable(false)
                .setRowBacked(false)
                .setColIdx(aggregateExpressionToIndex(ae))
              val expr = Expr.newBuilder()
                .setTag(Expr.Tag.APPROX_COUNT_DISTINCT_RESULT)
                .setType(ctx.toProto(LongType))
                .addChildren(childBuilder.build())
                .setHllRelativeSd(relativeSD)
                .build()
              tryExprs(expr :: Nil)(attr)

            case _ =>
              Left(Seq((attr, PhotonExprExplainCtx(ExprExplainReason.UNSUPPORTED_AGGREGATION_FN,
                  Map("msg" -> s"Unsupported aggregation function ${ae.aggregateFunction} for " +
                      s"${ae.mode} aggregation.")))))
          }
          result
      }
    }
  }

  /**
   * Result expression for window functions.
   */
  case class WindowAggExprContext(
      windowExpressionToIndex: Map[WindowExpression, Int]) extends AggExprContext

  object TimestampDiffUnit {
    def unapply(unit: String): Option[Expr.Tag] =
      // Units match case-insensitively. Locale.ROOT keeps the upper-casing independent of the JVM
      // default locale, and unknown units return None.
      unit.toUpperCase(Locale.ROOT) match {
        case "MICROSECOND" => Some(Expr.Tag.TIMESTAMP_DIFF_MICROSECOND)
        case "MILLISECOND" | "SQL_TSI_FRAC_SECOND" => Some(Expr.Tag.TIMESTAMP_DIFF_MILLISECOND)
        case "SECOND" | "SQL_TSI_SECOND" => Some(Expr.Tag.TIMESTAMP_DIFF_SECOND)
        case "MINUTE" | "SQL_TSI_MINUTE" => Some(Expr.Tag.TIMESTAMP_DIFF_MINUTE)
        case "HOUR" | "SQL_TSI_HOUR" => Some(Expr.Tag.TIMESTAMP_DIFF_HOUR)
        case "DAY" | "SQL_TSI_DAY" => Some(Expr.Tag.TIMESTAMP_DIFF_DAY)
        case "WEEK" | "SQL_TSI_WEEK" => Some(Expr.Tag.TIMESTAMP_DIFF_WEEK)
        case "MONTH" | "SQL_TSI_MONTH" => Some(Expr.Tag.TIMESTAMP_DIFF_MONTH)
        case "QUARTER" | "SQL_TSI_QUARTER" => Some(Expr.Tag.TIMESTAMP_DIFF_QUARTER)
        case "YEAR" | "SQL_TSI_YEAR" => Some(Expr.Tag.TIMESTAMP_DIFF_YEAR)
        case _ => None
      }
  }

  object TimestampAddUnit {
    def unapply(unit: String): Option[Expr.Tag] =
      unit.toUpperCase(Locale.ROOT) match {
        case "MICROSECOND" => Some(Expr.Tag.TIMESTAMP_ADD_MICROSECOND)
        case "MILLISECOND" | "SQL_TSI_FRAC_SECOND" => Some(Expr.Tag.TIMESTAMP_ADD_MILLISECOND)
        case "SECOND" | "SQL_TSI_SECOND" => Some(Expr.Tag.TIMESTAMP_ADD_SECOND)
        case "MINUTE" | "SQL_TSI_MINUTE" => Some(Expr.Tag.TIMESTAMP_ADD_MINUTE)
        case "HOUR" | "SQL_TSI_HOUR" => Some(Expr.Tag.TIMESTAMP_ADD_HOUR)
        // DAYOFYEAR is accepted for add but not for diff.
        case "DAY" | "DAYOFYEAR" | "SQL_TSI_DAY" | "SQL_TSI_DAYOFYEAR" =>
          Some(Expr.Tag.TIMESTAMP_ADD_DAY)
        case "WEEK" | "SQL_TSI_WEEK" => Some(Expr.Tag.TIMESTAMP_ADD_WEEK)
        case "MONTH" | "SQL_TSI_MONTH" => Some(Expr.Tag.TIMESTAMP_ADD_MONTH)
        case "QUARTER" | "SQL_TSI_QUARTER" => Some(Expr.Tag.TIMESTAMP_ADD_QUARTER)
        case "YEAR" | "SQL_TSI_YEAR" => Some(Expr.Tag.TIMESTAMP_ADD_YEAR)
        case _ => None
      }
  }

  /**
   * Expresions that have a straightforward one-to-one mapping can be matched via a direct
   * class to Tag translation.
   */
  object SimpleExpression {
    /**
     * The lookup is by exact runtime class, so subclasses of a listed expression do not match.
     */
    def unapply(e: Expression): Option[Expr.Tag] = expressionToTagMap.get(e.getClass)

    private val expressionToTagMap: Map[Class[_ <: Expression], Expr.Tag] = Map(
      (classOf[EqualTo], Expr.Tag.EQUAL_TO),
      (classOf[EqualNullSafe], Expr.Tag.EQUAL_NULL_SAFE),
      (classOf[Substring], Expr.Tag.SUBSTRING),
      // This is an Ephemeral expression introduced by an optimizer rule.
      (classOf[EphemeralSubstring], Expr.Tag.SUBSTRING),
      (classOf[StringSpace], Expr.Tag.STRING_SPACE),
      (classOf[IsNotNull], Expr.Tag.IS_NOT_NULL),
      (classOf[IsNull], Expr.Tag.IS_NULL),
      (classOf[IsNaN], Expr.Tag.IS_NAN),
      (classOf[If], Expr.Tag.CASE_WHEN),
      (classOf[Coalesce], Expr.Tag.COALESCE),
      (classOf[LessThanOrEqual], Expr.Tag.LESS_THAN_OR_EQUAL),
      (classOf[LessThan], Expr.Tag.LESS_THAN),
      (classOf[GreaterThanOrEqual], Expr.Tag.GREATER_THAN_OR_EQUAL),
      (classOf[GreaterThan], Expr.Tag.GREATER_THAN),
      (classOf[StartsWith], Expr.Tag.STARTSWITH),
      (classOf[EndsWith], Expr.Tag.ENDSWITH),
      (classOf[Contains], Expr.Tag.CONTAINS),
      (classOf[StringLocate], Expr.Tag.STRING_LOCATE),
      (classOf[CaseWhen], Expr.Tag.CASE_WHEN),
      (classOf[In], Expr.Tag.IN),
      (classOf[Not], Expr.Tag.NOT),
      (classOf[Year], Expr.Tag.YEAR),
      (classOf[Month], Expr.Tag.MONTH),
      (classOf[DayOfMonth], Expr.Tag.DAY),
      (classOf[DateAdd], Expr.Tag.DATE_ADD),
      (classOf[DateSub], Expr.Tag.DATE_SUB),
      (classOf[AddMonths], Expr.Tag.ADD_MONTHS),
      (classOf[DayOfWeek], Expr.Tag.DAY_OF_WEEK),
      (classOf[WeekDay], Expr.Tag.WEEK_DAY),
      (classOf[DayOfYear], Expr.Tag.DAY_OF_YEAR),
      (classOf[WeekOfYear], Expr.Tag.WEEK_OF_YEAR),
      (classOf[YearOfWeek], Expr.Tag.YEAR_OF_WEEK),
      (classOf[Quarter], Expr.Tag.QUARTER),
      (classOf[LastDay], Expr.Tag.LAST_DAY),
      (classOf[Round], Expr.Tag.ROUND),
      (classOf[BRound], Expr.Tag.BROUND),
      (classOf[DateDiff], Expr.Tag.DATEDIFF),
      (classOf[SecondsToTimestamp], Expr.Tag.TIMESTAMP_SECONDS),
      (classOf[MapEntries], Expr.Tag.TRIVIAL_CAST),
      (classOf[DateFromUnixDate], Expr.Tag.TRIVIAL_CAST),
      (classOf[UnixDate], Expr.Tag.TRIVIAL_CAST),
      (classOf[UnixSeconds], Expr.Tag.UNIX_SECONDS),
      (classOf[UnixMillis], Expr.Tag.UNIX_MILLIS),
      (classOf[UnixMicros], Expr.Tag.UNIX_MICROS),
      (classOf[MillisToTimestamp], Expr.Tag.TIMESTAMP_MILLIS),
      (classOf[MicrosToTimestamp], Expr.Tag.TIMESTAMP_MICROS),
      (classOf[Length], Expr.Tag.STRING_LENGTH),
      (classOf[InitCap], Expr.Tag.INIT_CAP),
      (classOf[OctetLength], Expr.Tag.OCTET_LENGTH),
      (classOf[BitLength], Expr.Tag.BIT_LENGTH),
      (classOf[Upper], Expr.Tag.UPPER),
      (classOf[Lower], Expr.Tag.LOWER),
      (classOf[Base64], Expr.Tag.BASE64),
      (classOf[UnBase64], Expr.Tag.UNBASE64),
      (classOf[Hex], Expr.Tag.HEX),
      (classOf[Unhex], Expr.Tag.UNHEX),
      (classOf[Chr], Expr.Tag.CHAR),
      (classOf[SoundEx], Expr.Tag.SOUNDEX),
      (classOf[Ascii], Expr.Tag.ASCII),
      (classOf[Levenshtein], Expr.Tag.LEVENSHTEIN),
      (classOf[FindInSet], Expr.Tag.FIND_IN_SET),
      (classOf[Crc32], Expr.Tag.CRC32),
      (classOf[BitwiseAnd], Expr.Tag.BITWISE_AND),
      (classOf[BitwiseOr], Expr.Tag.BITWISE_OR),
      (classOf[BitwiseXor], Expr.Tag.BITWISE_XOR),
      (classOf[BitwiseNot], Expr.Tag.BITWISE_NOT),
      (classOf[ShiftLeft], Expr.Tag.BITWISE_SHIFT_LEFT),
      (classOf[ShiftRight], Expr.Tag.BITWISE_SHIFT_RIGHT),
      (classOf[ShiftRightUnsigned], Expr.Tag.BITWISE_SHIFT_RIGHT_UNSIGNED),
      (classOf[NaNvl], Expr.Tag.NANVL),
      (classOf[NormalizeNaNAndZero], Expr.Tag.NORMALIZE_NAN_AND_ZERO),
      (classOf[MakeDecimal], Expr.Tag.MAKE_DECIMAL),
      (classOf[UnscaledValue], Expr.Tag.UNSCALED_VALUE),
      (classOf[Floor], Expr.Tag.FLOOR),
      (classOf[Ceil], Expr.Tag.CEIL),
      (classOf[Rint], Expr.Tag.RINT),
      (classOf[Log], Expr.Tag.LOG),
      (classOf[Log2], Expr.Tag.LOG2),
      (classOf[Log10], Expr.Tag.LOG10),
      (classOf[Log1p], Expr.Tag.LOG1P),
      (classOf[Logarithm], Expr.Tag.LOGARITHM),
      (classOf[Pow], Expr.Tag.POW),
      (classOf[MonotonicallyIncreasingID], Expr.Tag.MONOTONICALLY_INCREASING_ID),
      (classOf[InputFileName], Expr.Tag.INPUT_FILE_NAME),
      (classOf[InputFileBlockStart], Expr.Tag.INPUT_FILE_BLOCK_START),
      (classOf[InputFileBlockLength], Expr.Tag.INPUT_FILE_BLOCK_LENGTH),
      (classOf[CreateArray], Expr.Tag.MAKE_ARRAY),
      (classOf[Slice], Expr.Tag.SLICE),
      (classOf[Flatten], Expr.Tag.FLATTEN_EXPR),
      (classOf[ToUTCTimestamp], Expr.Tag.TO_UTC_TIMESTAMP),
      (classOf[Conv], Expr.Tag.CONV),
      (classOf[BitwiseReverse], Expr.Tag.BITWISE_REVERSE),
      (classOf[BitwiseCount], Expr.Tag.BITWISE_COUNT),
      (classOf[BitwiseGet], Expr.Tag.BITWISE_GET),
      (classOf[Sqrt], Expr.Tag.SQRT),
      (classOf[Cbrt], Expr.Tag.CBRT),
      (classOf[Exp], Expr.Tag.EXP),
      (classOf[Expm1], Expr.Tag.EXPM1),
      (classOf[ToDegrees], Expr.Tag.DEGREES),
      (classOf[Hypot], Expr.Tag.HYPOT),
      (classOf[Factorial], Expr.Tag.FACTORIAL),
      (classOf[BitwiseReverse], Expr.Tag.BITWISE_REVERSE),
      (classOf[Sin], Expr.Tag.SIN),
      (classOf[Cos], Expr.Tag.COS),
      (classOf[Tan], Expr.Tag.TAN),
      (classOf[Asin], Expr.Tag.ASIN),
      (classOf[Acos], Expr.Tag.ACOS),
      (classOf[Atan], Expr.Tag.ATAN),
      (classOf[Atan2], Expr.Tag.ATAN2),
      (classOf[Sinh], Expr.Tag.SINH),
      (classOf[Cosh], Expr.Tag.COSH),
      (classOf[Asinh], Expr.Tag.ASINH),
      (classOf[Acosh], Expr.Tag.ACOSH),
      (classOf[Csc], Expr.Tag.CSC),
      (classOf[Sec], Expr.Tag.SEC),
      (classOf[Cot], Expr.Tag.COT),
      (classOf[ToRadians], Expr.Tag.RADIANS),
      (classOf[Signum], Expr.Tag.SIGNUM),
      (classOf[Bin], Expr.Tag.BIN),
      (classOf[RowNumber], Expr.Tag.ROW_NUMBER),
      (classOf[NTile], Expr.Tag.NTILE),
      (classOf[CumeDist], Expr.Tag.CUME_DIST),
      (classOf[Md5], Expr.Tag.MD5),
      (classOf[Sha1], Expr.Tag.SHA1),
      (classOf[Sha2], Expr.Tag.SHA2),
      (classOf[AssertNotNull], Expr.Tag.ASSERT_NOT_NULL),
      (classOf[LengthOfJsonArray], Expr.Tag.JSON_ARRAY_LENGTH),
      (classOf[GetJsonObject], Expr.Tag.GET_JSON_OBJECT),
      (classOf[SemiStructuredExtractGetJsonObject],
        Expr.Tag.SEMI_STRUCTURED_EXTRACT_GET_JSON_OBJECT),
      (classOf[StringRepeat], Expr.Tag.STRING_REPEAT),
      (classOf[Atanh], Expr.Tag.ATANH),
      (classOf[Tanh], Expr.Tag.TANH),
      (classOf[StringReplace], Expr.Tag.STRING_REPLACE)
    )
  }

  object SupportedLiteral {
    private def builder(): LiteralVal.Builder = LiteralVal.newBuilder()

    def unapply(l: Literal): Option[LiteralVal] = {
      // UDT literals are encoded as their underlying SQL type, so the cases below match on sqlType
      // rather than on l.dataType.
      val sqlType = UserDefinedType.sqlType(l.dataType)
      val result = if (
        (l.value == null || sqlType == NullType) && supportsDataType(l.dataType)) {
        Some(builder().setIsNull(true))
      } else {
        (l.value, sqlType) match {
          case (v: Boolean, BooleanType) => Some(builder().setBooleanValue(v))
          case (v: Byte, ByteType) => Some(builder().setByteValue(v))
          case (v: Short, ShortType) => Some(builder().setShortValue(v))
          // Dates use their int day value, like IntegerType.
          case (v: Int, IntegerType | DateType) => Some(builder().setIntValue(v))
          case (v: Long, LongType) => Some(builder().setLongValue(v))
          // Timestamps are carried as their long value, like LongType.
          case (v: Long, TimestampType) => Some(builder().setLongValue(v))
          case (v: Decimal, Decimal4Type(_)) =>
            val longVal = v.toUnscaledLong
            // Decimal4Type literals go out as an int, so the unscaled value must fit in 32 bits;
            // toInt alone would silently truncate larger values.
            assert(longVal.toInt == longVal)
            Some(builder().setIntValue(v.toUnscaledLong.toInt))
          case (v: Decimal, Decimal8Type(_)) => Some(builder().setLongValue(v.toUnscaledLong))
          case (v: Decimal, _: DecimalType) =>
            // Wider decimals are sent as the unscaled BigInteger in big-endian two's-complement
            // bytes. For example, 3.00 has unscaled value 300, which becomes the bytes 0x01 0x2C,
            // and the scale travels with the type.
            val unscaledBytes = v.toJavaBigDecimal.unscaledValue.toByteArray
            Some(builder().setBytesValue(ByteString.copyFrom(unscaledBytes)))
          case (v: Float, FloatType) => Some(builder().setFloatValue(v))
          case (v: Double, DoubleType) => Some(builder().setDoubleValue(v))
          case (v: UTF8String, StringType) =>
            val wrappedString = WrappedString.newBuilder().setValue(v.toString).build()
            Some(builder().setStringValue(wrappedString))
          case (v: Array[Byte], BinaryType) =>
            Some(builder().setBytesValue(ByteString.copyFrom(v)))
          case _ => None
        }
      }
      result.map(_.build())
    }
  }

  object LagOrLead {
    // Rewrite NULL literal default values to a NULL literal of the correct type.
    def transformDefault(expression: Expression, targetType: DataType): Expression = {
      expression match {
        // An untyped NULL default is retyped to the input's type, so the default and the input
        // share one type.
        case Literal(null, _) => Literal.create(null, targetType)
        case _ => expression
      }
    }

    // Extracts the input, default value, offset literal and ignoreNulls flag of LAG and LEAD
    // window functions with a foldable integer offset. The LAG offset is negated.
    def unapply(e: Expression): Option[(Expression, Expression, LiteralVal, Boolean)] = e match {
      case Lag(input, inputOffset, default, ignoreNulls)
        // Only foldable integer offsets match; any other offset leaves LAG unmatched and it
        // returns None.
        if inputOffset.foldable && inputOffset.dataType == IntegerType =>
        // LAG is sent as a negative offset, so LAG(x, 2) becomes offset -2 while LEAD(x, 2) stays
        // 2. The offset is evaluated once, with no input row.
        val literal = Literal(UnaryMinus(inputOffset).eval(EmptyRow))
        for (offsetProto <- SupportedLiteral.unapply(literal))
          yield (input, transformDefault(default, input.dataType), offsetProto, ignoreNulls)

      case Lead(input, offset, default, ignoreNulls)
        if offset.foldable && offset.dataType == IntegerType =>
        val literal = Literal(offset.eval(EmptyRow))
        for (offsetProto <- SupportedLiteral.unapply(literal))
          yield (input, transformDefault(default, input.dataType), offsetProto, ignoreNulls)

      case _ => None
    }
  }
}
