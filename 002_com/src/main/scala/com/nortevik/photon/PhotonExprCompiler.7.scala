package com.nortevik.photon

import org.apache.spark.sql.catalyst.expressions.{AttributeMap, CurrentRow, EmptyRow, Expression, FrameType, Lag, Lead, Literal, NthValue, PredicateHelper, RangeFrame, RowFrame, SpecifiedWindowFrame, UnboundedFollowing, UnboundedPreceding, UnspecifiedFrame, WindowExpression}
import org.apache.spark.sql.catalyst.expressions.aggregate.{AggregateExpression, First, Last, Partial}
import org.apache.spark.sql.types.{DataType, IntegerType, NullType, NumericType}

import com.nortevik.sql.catalyst.expressions.aggregation.removable.RemovableAggregateRegistry

object PhotonExprCompiler extends PredicateHelper {

  /**
   * Turns one frame bound into proto form; None means the bound cannot be expressed and the whole
   * frame falls back.
   */
  private def frameBound1(
      bound: Expression,
      frameType: FrameType
  ): Option[WindowFrameBound] = {
    val boundBuilder = WindowFrameBound.newBuilder()
    val foldableBound = bound match {
      case UnboundedPreceding | UnboundedFollowing =>
        boundBuilder.setSpecialBound(WindowFrameBound.SpecialBound.UNBOUNDED)
      case CurrentRow =>
        boundBuilder.setSpecialBound(WindowFrameBound.SpecialBound.CURRENT_ROW)
      case e: Expression if e.foldable => {
        val literal = Literal(bound.eval(EmptyRow))
        // A zero offset is encoded as CURRENT_ROW, e.g. ROWS 0 PRECEDING, or RANGE 0L or 0.0
        // PRECEDING, which equals the zero default of its numeric type.
        val isSpecialCase = (literal.value, literal.dataType, frameType) match {
          // Only an Int zero counts for row frames; a zero of another type falls through to a
          // literal offset.
          case (0, IntegerType, RowFrame) => true
          case (_, dt: NumericType, RangeFrame) => Literal.default(dt) == literal
          case _ => false
        }

        if (isSpecialCase) {
          boundBuilder
            .setSpecialBound(WindowFrameBound.SpecialBound.CURRENT_ROW)
        } else if (literal.dataType == NullType
          && frameType == RangeFrame && supportsDataType(bound.dataType)) {
          // A null bound of a range frame is passed on as a typed null literal.
          val frameOffset = newExprBuilder1(
            Expr.Tag.LITERAL,
            newExprBuilderDefault21,
            bound.dataType,
            newExprBuilderDefault41
          ).setLiteral(
            LiteralVal.newBuilder()
              .setIsNull(true)
              .build()
          ).build()
          boundBuilder.setBoundExpr(frameOffset)
        } else {
          literal match {
            // The proto carries bound.dataType, not the folded literal's type, so that type must
            // be supported too.
            case SupportedLiteral(literalProto) if supportsDataType(bound.dataType) =>
              val frameOffset = newExprBuilder1(
                Expr.Tag.LITERAL,
                newExprBuilderDefault21,
                bound.dataType,
                newExprBuilderDefault41
              ).setLiteral(literalProto).build()
              boundBuilder.setBoundExpr(frameOffset)
            // null here, or at the outer default case, becomes None through Option below.
            case _ => null
          }
        }
      }
      case _ => null
    }

    Option(foldableBound).map(_.build)
  }

  /**
   * Returns (Some(expr), null) on success; otherwise None paired with the expression reported as
   * not converted.
   */
  private def convertToProto1(
      w: WindowExpression,
      exprCtx: ExprContext,
      spillingEnabled: Boolean,
      slidingEnabled: Boolean,
      removableEnabled: Boolean,
      ansiEnabled: Boolean,
      catalystExpression: Expression): (Option[Expr], Expression) = {

    // Matches a constant frame offset.
    object SupportedOffset {
      def unapply(e: Expression): Option[Expression] =
        if (e.foldable) Some(e) else None
    }

    // Bound conversion alone is not enough; each frame shape is allowed only under the listed
    // settings.
    def frameSupported(frameType: FrameType, lower: Expression, upper: Expression): Boolean =
      (frameType, lower, upper) match {
        case (_, UnboundedPreceding, UnboundedFollowing) => spillingEnabled
        // A running row frame is accepted without spilling.
        case (RowFrame, UnboundedPreceding, CurrentRow) => true
        case (RangeFrame, UnboundedPreceding, CurrentRow) => spillingEnabled
        case (_, UnboundedPreceding, SupportedOffset(_)) => spillingEnabled
        // A bounded sliding row frame; NthValue, First and Last are never accepted here.
        case (RowFrame, SupportedOffset(_), SupportedOffset(_)) =>
          w.windowFunction match {
            case _: Lag | _: Lead => true
            case _: NthValue => false
            case ae: AggregateExpression =>
              ae.aggregateFunction match {
                case _: First | _: Last => false
                case _ if RemovableAggregateRegistry.hasRemovableAggregateSupport(
                    ae.aggregateFunction) =>
                  // Aggregates with removal support also need removableEnabled on top of sliding
                  // and spilling.
                  slidingEnabled && spillingEnabled && removableEnabled
                case _ => slidingEnabled && spillingEnabled
              }
          }
        case _ => false
      }

    // Aggregates are evaluated as partial aggregates, followed by their result expression.
    val (windowFnExpr, resultProto) = w.windowFunction match {
      case ae: AggregateExpression =>
        val partial = ae.makePartial(Partial)
        // The result expression is derived from position 0, the only aggregate in this map.
        ResultAggExprContext(AttributeMap(Seq(ae.resultAttribute -> ae)), Map(ae -> 0))
          .tryAggResultAttribute(ae.resultAttribute) match {
          case Right(Seq(resultExpr)) => (partial, Option(resultExpr))
          // If no single result expression exists, the aggregate itself is reported as not
          // converted.
          case _ => return (None, ae)
        }
      case other: Expression => (other, None)
    }

    tryToProto(windowFnExpr, exprCtx) match {
      case Right(Seq(windowFnProto)) =>
        // This check runs only after the function itself converted, so the function is reported on
        // failure.
        if (!isWindowSupported1(w, spillingEnabled)) {
          return (None, w.windowFunction)
        }
        tryToProtos(w.windowSpec.partitionSpec, exprCtx) match {
          // A partition expression that fails to convert marks the whole window spec as not
          // converted.
          case Left(_) => (None, w.windowSpec)
          case Right(partitionSpec) =>
            w.windowSpec.frameSpecification match {
              case UnspecifiedFrame =>
                // Frames are expected to be resolved before this point, so an unspecified one is
                // treated as an error.
                throw new IllegalArgumentException("Found an UnspecifiedFrame, " +
                  "but is not expected, since it should have been converted to a default frame. " +
                  s"expression: $w")
              case SpecifiedWindowFrame(frameType, lower, upper) =>
                val frameBuilder = WindowFrame.newBuilder()
                  .setIsRange(frameType == RangeFrame)
                  .setAnsiEnabled(ansiEnabled)
                  .setIsOffset(windowFnProto.getTag == Expr.Tag.WINDOW_OFFSET)
                (frameBound1(lower, frameType), frameBound1(upper, frameType)) match {
                  // Both bounds must convert and the frame shape must be allowed; otherwise the
                  // whole window is reported.
                  case (Some(lowerProto), Some(upperProto))
                      if frameSupported(frameType, lower, upper) =>
                    frameBuilder.setLowerBound(lowerProto)
                    frameBuilder.setUpperBound(upperProto)
                    val frameParameters = frameBuilder.build()
                    val windowParametersBuilder = WindowParameters.newBuilder()
                    partitionSpec.foreach(windowParametersBuilder.addPartitionSpec(_))
                    windowParametersBuilder.setFrame(frameParameters)
                    // The window function proto always comes first, followed by the aggregate
                    // result expression when present.
                    val children = resultProto.map(Seq(windowFnProto, _))
                      .getOrElse(Seq(windowFnProto))
                    val photonExpr = newExprBuilder1(
                      Expr.Tag.WINDOW_EXPRESSION,
                      children,
                      newExprBuilderDefault31(catalystExpression),
                      newExprBuilderDefault41
                    ).setWindowParameters(windowParametersBuilder.build()).build()
                    (Some(photonExpr), null)
                  case _ => (None, w)
                }
            }
        }
      case _ => (None, windowFnExpr)
    }
  }

  private def anonfunTryToProto89(elementType: DataType, value: Byte): Literal =
    Literal.create(value, elementType)

  private def anonfunTryToProto90(elementType: DataType, value: Short): Literal =
    Literal.create(value, elementType)

  private def anonfunTryToProto91(elementType: DataType, value: Int): Literal =
    Literal.create(value, elementType)

  private def anonfunTryToProto92(elementType: DataType, value: Long): Literal =
    Literal.create(value, elementType)

  private def anonfunTryToProto93(elementType: DataType, value: Float): Literal =
    Literal.create(value, elementType)

  private def anonfunTryToProto94(elementType: DataType, value: Double): Literal =
    Literal.create(value, elementType)

  private def anonfunTryToProto97(
      optionsBuilder: JsonOptions.Builder,
      dateFormat: String): JsonOptions.Builder =
    optionsBuilder.setDateFormat(dateFormat)

  private def anonfunTryToProto98(
      optionsBuilder: JsonOptions.Builder,
      timestampFormat: String): JsonOptions.Builder =
    optionsBuilder.setTimestampFormat(timestampFormat)

  private def anonfunTryToProto99(
      schema: DataType,
      optionsProto: JsonOptions,
      catalystExpression: Expression,
      children: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    // The output type is the schema made nullable by nullableSchema.
    val expr = newExprBuilder1(
      Expr.Tag.FROM_JSON,
      children,
      nullableSchema(schema),
      newExprBuilderDefault41
    ).setJsonOptions(optionsProto).build()
    tryExpr1(expr, catalystExpression)
  }
}
