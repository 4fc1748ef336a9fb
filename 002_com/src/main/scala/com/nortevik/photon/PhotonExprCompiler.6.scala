package com.nortevik.photon

import com.nortevik.photon.PhotonExprCompiler.ExprContext

import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate._
import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.sql.types._

object PhotonExprCompiler extends PredicateHelper {

  private def anonfunTryToProto53(catalystExpression: Expression, children: Seq[Expr]) =
    tryExpr1(newExprBuilder1(
      Expr.Tag.NOT_CONTAINS,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(), catalystExpression)

  private def anonfunTryToProto54(catalystExpression: Expression, children: Seq[Expr]) =
    tryExpr1(newExprBuilder1(
      Expr.Tag.NOT_STARTSWITH,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(), catalystExpression)

  private def anonfunTryToProto55(catalystExpression: Expression, children: Seq[Expr]) =
    tryExpr1(newExprBuilder1(
      Expr.Tag.NOT_ENDSWITH,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(), catalystExpression)

  // Eager version of `Or` expression, which does not short-circuit evaluation.
  private def anonfunTryToProto56(catalystExpression: Expression, children: Seq[Expr]) =
    tryExpr1(newExprBuilder1(
      Expr.Tag.EAGER_OR,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(), catalystExpression)

  private def anonfunTryToProto57(expr: Expression): Boolean = expr.dataType.isInstanceOf[StringType]

  /**
   * A tuple pattern matches every non-null pair, so this returns true for all pairs and false only
   * for a null pair.
   */
  private def anonfunTryToProto58(pair: (Expression, Int)): Boolean = pair match {
    case (_, _) => true
    case _ => false
  }

  // Appends the index of a non-string child to the message.
  private def anonfunTryToProto59(msg: String, pair: (Expression, Int)): String = pair match {
    case (child, index) =>
      if (!child.dataType.isInstanceOf[StringType]) {
        msg + index + " "
      } else {
        msg
      }
  }

  private def anonfunTryToProto60(expr: Expression): Boolean = expr.dataType.isInstanceOf[StringType]

  // Casts the input to timestamp before formatting it.
  private def anonfunTryToProto61(catalystExpression: Expression, children: Seq[Expr]) = {
    // Reads children(0) and children(1), so at least two children are required; a shorter list
    // throws IndexOutOfBoundsException.
    val castLongInputToTimestampExpr =
      Expr.newBuilder().setTag(Expr.Tag.CAST)
      .setType(ctx.toProto(TimestampType))
      .addChildren(children(0))
      .build()

    tryExpr1(newExprBuilder1(
      Expr.Tag.DATE_FORMAT,
      Seq(castLongInputToTimestampExpr, children(1)),
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(), catalystExpression)
  }

  /**
   * The reason is appended at the end, so reasons keep their order and duplicates are kept.
   */
  private def anonfunTryToProto62[A, B](exprExplainReasons: Seq[(A, B)], reason: (A, B)): Seq[(A, B)] =
    exprExplainReasons :+ reason

  // Date format timestamp with hour granularity (hh)
  private def anonfunTryToProto63(catalystExpression: Expression, children: Seq[Expr]) =
    // Only the first child is passed on and the result type is fixed to StringType, whatever the
    // Catalyst type is.
    tryExpr1(newExprBuilder1(
      Expr.Tag.DATE_FORMAT_HH,
      Seq(children(0)),
      StringType,
      newExprBuilderDefault41()
    ).build(), catalystExpression)

  // Cast a type to string type
  private def anonfunTryToProto64(catalystExpression: Expression, descendants: Seq[Expr]) =
    tryExpr1(newExprBuilder1(
      Expr.Tag.CAST,
      descendants,
      StringType,
      newExprBuilderDefault41()
    ).build(), catalystExpression)

  // Cast date to string type
  private def anonfunTryToProto65(catalystExpression: Expression, children: Seq[Expr]) = {

    // Cast to Date removes the time part before casting to string
    val castToDate =  newExprBuilder1(
      Expr.Tag.CAST,
      Seq(children(0)),
      DateType,
      newExprBuilderDefault41()
    ).build()

    // The date cast happens first, so the string holds only the date part and never a time
    // component.
    tryExpr1(newExprBuilder1(
      Expr.Tag.CAST,
      Seq(castToDate),
      StringType,
      newExprBuilderDefault41()
    ).build(), catalystExpression)
  }

  private def anonfunTryToProto66[A, B](exprExplainReasons: Seq[(A, B)], reason: (A, B)): Seq[(A, B)] =
    exprExplainReasons :+ reason

  // NextDay with the `dayOfWeek` given as `litExpr`
  private def anonfunTryToProto67(litExpr: Expr, catalystExpression: Expression, children: Seq[Expr]) =
    tryExpr1(newExprBuilder1(
      Expr.Tag.NEXT_DAY,
      Seq(children(0), litExpr),
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(), catalystExpression)

  // NextDay with the `dayOfWeek` given as `litExpr`
  private def anonfunTryToProto68(litExpr: Expr, catalystExpression: Expression, children: Seq[Expr]) =
    tryExpr1(newExprBuilder1(
      Expr.Tag.NEXT_DAY,
      Seq(children(0), litExpr),
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(), catalystExpression)

  private def anonfunTryToProto69(catalystExpression: Expression, children: Seq[Expr]) = {
    // The children are swapped and a start position of 1 is passed as the third child.
    val lit = LiteralVal.newBuilder()
      .setIsNull(false)
      .setIntValue(1).build()

    val litExpr = newExprBuilder1(
      Expr.Tag.LITERAL,
      newExprBuilderDefault21(),
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).setLiteral(lit).build()
    // The first two children are passed in reverse order, and any child past index 1 is dropped.
    tryExpr1(newExprBuilder1(
      Expr.Tag.STRING_LOCATE,
      Seq(children(1), children(0), litExpr),
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(), catalystExpression)
  }

  private def anonfunTryToProto70(child: Expression): Boolean = {
    // all children must be of photon-supported types, and not map types
    supportsDataType(child.dataType) && !child.dataType.isInstanceOf[MapType]
  }

  private def anonfunTryToProto71(seed: Int, catalystExpression: Expression, children: Seq[Expr]) = {
    // The seed is carried in the hash parameters, not as a child expression.
    val hashParams = HashParameters.newBuilder().setHashSeed(seed).build()
    tryExpr1(newExprBuilder1(
      Expr.Tag.MURMUR3_HASH,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).setHashParameters(hashParams).build(), catalystExpression)
  }

  private def anonfunTryToProto72(child: Expression): Boolean = {
    // all children must be of photon-supported types, and not map types
    supportsDataType(child.dataType) && !child.dataType.isInstanceOf[MapType]
  }

  private def anonfunTryToProto73(seed: Long, catalystExpression: Expression, children: Seq[Expr]) = {
    val hashParams = HashParameters.newBuilder().setHashSeed(seed).build()
    tryExpr1(newExprBuilder1(
      Expr.Tag.XXH64_HASH,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).setHashParameters(hashParams).build(), catalystExpression)
  }

  private def anonfunTryToProto74(n: Int, catalystExpression: Expression, children: Seq[Expr]) = {
    val nLit = LiteralVal.newBuilder().setIntValue(n).build()
    val nExpr = newExprBuilder1(
      Expr.Tag.LITERAL,
      newExprBuilderDefault21(),
      IntegerType,
      newExprBuilderDefault41()
    ).setLiteral(nLit).build()
    // n is prepended as the first child, so the inputs shift by one: n = 2 with (a, b, c) gives
    // (2, a, b, c).
    tryExpr1(newExprBuilder1(
      Expr.Tag.AT_LEAST_N_NON_NULLS,
      nExpr +: children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(), catalystExpression)
  }

  private def anonfunTryToProto75(metric: SQLMetric, catalystExpression: Expression, children: Seq[Expr]) = {
    val builder = newExprBuilder1(
      Expr.Tag.INCREMENT_METRIC,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    )
    // The accumulator id is set on the nested builder before build(); a change made after build()
    // would not reach the built Expr.
    builder.getIncrementMetricBuilder.setAccumulatorId(metric.id)
    tryExpr1(builder.build(), catalystExpression)
  }

  private def anonfunTryToProto77(catalystExpression: Expression, children: Seq[Expr]) =
    tryExpr1(newExprBuilder1(
      Expr.Tag.IN,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(), catalystExpression)

  private def anonfunTryToProto78(catalystExpression: Expression, children: Seq[Expr]) =
    tryExpr1(newExprBuilder1(
      Expr.Tag.BLOOM_FILTER_MIGHT_CONTAIN,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).setBloomFilterId(bloomFilterId.getAndIncrement()).build(), catalystExpression)

  /**
   * Arguments are in the reverse order of tryToProto, with the context first.
   */
  private def anonfunTryToProto79(exprCtx: ExprContext, x: Expression) =
    tryToProto(x, exprCtx)

  private def anonfunTryToProto81(filter: Option[Expr], catalystExpression: Expression, decimalExpr: Seq[Expr]) =
    tryExpr1(newAggExprBuilder1(Expr.Tag.AGG_SUM,
      decimalExpr,
      filter,
      newAggExprBuilderDefault41(catalystExpression),
      newAggExprBuilderDefault51()).build(),
      catalystExpression)

  private def anonfunTryToProto82(
      o: OpaqueAggInfo,
      filter: Option[Expr],
      catalystExpression: Expression,
      child: Seq[Expr]) =
    // This setType runs after the builder defaults, so o.dataType overrides the type derived from
    // the Catalyst expression.
    tryExpr1(newAggExprBuilder1(o.partialAggTag,
      child,
      filter,
      newAggExprBuilderDefault41(catalystExpression),
      newAggExprBuilderDefault51()).setType(o.dataType).build(),
      catalystExpression)

  // Offset is represented literally in WindowOffset, so this function
  // converts the offset to a literal value
  private def anonfunTryToProto84(offsetProto: LiteralVal, catalystExpression: Expression, children: Seq[Expr]) = {
    // The literal is typed IntegerType no matter what offsetProto holds.
    val offset = newExprBuilder1(
      Expr.Tag.LITERAL,
      newExprBuilderDefault21(),
      IntegerType,
      newExprBuilderDefault41()
    ).setLiteral(offsetProto).build()
    // The child order is input, offset, then default, so children needs at least two entries.
    tryExpr1(newExprBuilder1(
      Expr.Tag.WINDOW_OFFSET,
      Seq(children(0), offset, children(1)),
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()).build(),
      catalystExpression)
  }

  private def standardAggTypeSupported1(dt: DataType): Boolean = dt match {
    case BooleanType | ByteType | ShortType | IntegerType | LongType | FloatType | DoubleType |
         TimestampType | DateType | StringType | BinaryType => true
    // DecimalType() matches any precision and scale. Arrays, structs, maps and all other types
    // fall through to false.
    case DecimalType() => true
    case _ => false
  }

  // Ranking functions are always supported; offset and distribution functions need spilling.
  private def isWindowSupported1(w: WindowExpression, spillingEnabled: Boolean): Boolean =
    w.windowFunction match {
      case _: RowNumber | _: Rank | _: DenseRank => true
      case _: Lag | _: Lead | _: PercentRank | _: NTile | _: CumeDist | _: NthValue => spillingEnabled
      case agg: AggregateExpression =>
        agg.aggregateFunction match {
          // These are accepted for any input type. Min, Max, First, AnyValue and Last are limited
          // to the standard scalar types.
          case _: Sum | _: Average | _: Count => true
          case min: Min => standardAggTypeSupported1(min.dataType)
          case max: Max => standardAggTypeSupported1(max.dataType)
          case first: First => standardAggTypeSupported1(first.dataType)
          case anyValue: AnyValue => standardAggTypeSupported1(anyValue.dataType)
          case last: Last => standardAggTypeSupported1(last.dataType)
          case _: StddevPop => true
          // Only the null-on-divide-by-zero form is accepted. Without it, Spark returns NaN for a
          // one-row frame.
          case stddev: StddevSamp if stddev.nullOnDivideByZero => true
          case variance: VarianceSamp if variance.nullOnDivideByZero => true
          case _ => false
        }
      // Any window function not listed above is rejected, whether or not spilling is enabled.
      case _ => false
    }

}
