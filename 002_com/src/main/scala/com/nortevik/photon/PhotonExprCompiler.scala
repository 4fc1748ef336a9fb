/*
 * Translates Spark Catalyst expressions into the protobuf Expr trees that the native engine runs.
 * When an expression cannot be translated, it returns that expression and the reason instead, for
 * EXPLAIN to show. tryToProto is the central recursive match: it compiles children through
 * tryToProtos, builds a node with newExprBuilder1, and checks each built node's signature through
 * tryExprs before returning Right. ExprContext decides how an attribute resolves: to a column
 * index, to an aggregate's result, to a packed buffer or to a window output. Early exits from
 * loops throw NonLocalReturnControl under a fresh key object, so only the matching catch takes
 * them. Feature flags are read from the active SQLConf on every call.
 */
package com.nortevik.photon

import java.util.Locale

import scala.collection.mutable
import scala.runtime.NonLocalReturnControl
import scala.runtime.ObjectRef
import scala.util.{Left, Right}

import com.nortevik.photon.proto.{AggPack, Expr, HashParameters, JsonOptions, LiteralVal}
import com.nortevik.photon.proto.{WindowFrame, WindowFrameBound, WindowParameters}
import com.nortevik.photon.{proto => pb}
import com.nortevik.photon.PhotonUDTUtils.GetUDTStructField
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.catalyst.expressions.aggregation.removable.RemovableAggregateRegistry
import com.nortevik.sql.execution.metric.IncrementMetric
import com.nortevik.sql.expressions.aggregate.{BlockBloomFilterAggregate, HyperLogLogPlusPlusDeclarative}
import com.nortevik.sql.optimizer.EphemeralSubstring
import com.nortevik.sql.serialization.protobuf.{DataType => ProtoDataType, SimpleDataType}
import com.nortevik.sql.serialization.protobuf.SimpleDataType.{DOUBLE_TYPE => DoubleProto}
import com.nortevik.sql.serialization.protobuf.UniqueId
import com.nortevik.sql.serialization.protobuf.WrappedString
import com.nortevik.sql.serialization.marshalling.{MarshallingContext, MarshallingContextImpl}
import com.google.protobuf.ByteString

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.{expressions => orig}
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate._
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpressionEdge._
import org.apache.spark.sql.catalyst.expressions.objects.AssertNotNull
import org.apache.spark.sql.catalyst.optimizer.NormalizeNaNAndZero
import org.apache.spark.sql.catalyst.trees.SQLQueryContext
import org.apache.spark.sql.catalyst.trees.SQLQueryContextEdge._
import org.apache.spark.sql.catalyst.util.{ArrayData, HyperLogLogPlusPlusHelper, MapData}
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types._
import org.apache.spark.sql.types.StructTypeEdge._
import org.apache.spark.sql.types.{UserDefinedTypeEdge => UserDefinedType}
import org.apache.spark.unsafe.types._

/**
 * Compiles a Catalyst expression to a serialized Photon expression.
 *
 * Define available Photon Expressions and the corresponding translation rules.
 */
object PhotonExprCompiler extends PredicateHelper {

  import SimpleDataType._
  import Expr.Tag._

  // Writes the data types of the compiled expressions.
  private lazy val ctx: MarshallingContext = new MarshallingContextImpl(false, true)

  /**
   * A def rather than a val, so each compilation reads the current session setting. When off,
   * supportsDataType rejects every array and map type, and tryToProto reports
   * NESTED_TYPE_SUPPORT_DISABLED for nested expression types.
   */
  private def arrayAndMapTypesEnabled: Boolean =
    SQLConf.get.getConf(DatabricksSQLConf.PHOTON_ARRAY_AND_MAP_TYPES_ENABLED)

  /**
   * When false, AnyHyperLogLogPlusPlus never matches, so HyperLogLog++ aggregates fall to the
   * unsupported-aggregation branches of tryAggResultAttribute.
   */
  private def approxCountDistinctEnabled: Boolean =
    SQLConf.get.getConf(DatabricksSQLConf.PHOTON_APPROX_COUNT_DISTINCT_ENABLED)

  /**
   * Gates the Percentile branches of tryAggResultAttribute; with the flag off, percentile partial
   * and final results are reported as unsupported aggregation functions.
   */
  private def hashBasedAggregatesEnabled: Boolean =
    SQLConf.get.getConf(DatabricksSQLConf.PHOTON_HASH_BASED_AGGREGATES_ENABLED)

  // The option keys that the JsonOptions message carries, in lower case as JSON options are
  // matched without regard to case.
  private val supportedJsonOptionKeys = Set("linesep", "timezone", "dateformat", "timestampformat")

  /**
   * Adjusts a decimal literal's type for divide. This is used to avoid wasting digits in divide
   * due to higher precision different in the decimal literal vs the column.
   * Returns a tuple of (left, right) expressions potentially with adjusted literal.
   */
  private def adjustDecimalLiteralTypeForDivide(
      left: Expression,
      right: Expression,
      resultType: DecimalType): (Expression, Expression) = {
    (left, right) match {
      // Divisor is the literal: its type shrinks to the digits the value needs once trailing zeros
      // are stripped. For example 2.50 becomes 2.5, with precision 2 and scale 1. With result
      // scale 6 and left scale 2, 6 + 1 is not below 2, so the literal stays DECIMAL(2,1). The
      // left operand's type is cast to DecimalType, which holds for calls from DecimalArithmetic
      // because both operands there are decimal-typed.
      case (l, Literal(dataR: Decimal, typeR: DecimalType)) =>
        val javaBigDecimal = dataR.toJavaBigDecimal.stripTrailingZeros
        var newPrecision = javaBigDecimal.precision
        var newScale = javaBigDecimal.scale
        if (newScale > newPrecision) {
          // for cases like 0.000123, set the precision to scale
          newPrecision = newScale
        }

        // Each step adds one digit of precision along with one of scale, so the count of integer
        // digits stays the same. For example 100 strips to 1E+2 (precision 1, scale -2), and two
        // steps give precision 3, scale 0. The second condition keeps raising the literal's scale
        // until the result scale plus the literal scale reaches the dividend's scale.
        while(newScale < 0 || resultType.scale + newScale < l.dataType.asInstanceOf[DecimalType].scale) {
          newPrecision = newPrecision + 1
          newScale = newScale + 1
        }

        (l, Literal(Decimal(javaBigDecimal, newPrecision, newScale),
          DecimalType(newPrecision, newScale)))
      // Dividend is the literal. This case is reached only when the right operand is not a decimal
      // literal, so a pair of literals is handled by the case above. Stripping and the precision
      // raise are the same as for the divisor.
      case (Literal(dataL: Decimal, typeL: DecimalType), r) =>
        val javaBigDecimal = dataL.toJavaBigDecimal.stripTrailingZeros
        var newPrecision = javaBigDecimal.precision
        var newScale = javaBigDecimal.scale
        if (newScale > newPrecision) {
          // for cases like 0.000123, set the precision to scale
          newPrecision = newScale
        }

        while(newScale < 0 || resultType.scale + r.dataType.asInstanceOf[DecimalType].scale < newScale) {
          newPrecision = newPrecision + 1
          newScale = newScale + 1
        }

        (Literal(Decimal(javaBigDecimal, newPrecision, newScale),
          DecimalType(newPrecision, newScale)), r)

      case (l, r) =>
        // Neither side is a decimal literal: leave both unchanged.
        (l, r)
    }
  }

  /**
   * Adjusts a decimal literal's type for multiply, for the same reason as for divide: the literal
   * takes the smallest decimal type that holds its value, with a scale of at least 0, so that its
   * declared precision does not widen the product. Only the first decimal literal is adjusted.
   */
  private def adjustDecimalLiteralTypeForMultiply(
      left: Expression,
      right: Expression,
      resultType: DecimalType): (Expression, Expression) = {
    def narrowed(value: Decimal): Literal = {
      val javaBigDecimal = value.toJavaBigDecimal.stripTrailingZeros
      // E.g. 100 is 1E+2 (scale -2) and becomes precision 3, scale 0; 0.000123 has precision 3
      // and scale 6, so its precision rises to 6.
      val newScale = math.max(javaBigDecimal.scale, 0)
      // The integer digits (precision minus scale) are kept, and the precision never falls below
      // the scale. For example 12.50 strips to 12.5 (precision 3, scale 1), giving DECIMAL(3,1).
      // 1E+2 gives 1 + 2 + 0 = 3, so DECIMAL(3,0).
      val newPrecision = math.max(javaBigDecimal.precision - javaBigDecimal.scale + newScale,
        newScale)
      Literal(Decimal(javaBigDecimal, newPrecision, newScale), DecimalType(newPrecision, newScale))
    }
    (left, right) match {
      // The right operand is tested first, so when both operands are decimal literals only the
      // right one is narrowed and the left keeps its declared type.
      case (l, Literal(dataR: Decimal, _: DecimalType)) => (l, narrowed(dataR))
      case (Literal(dataL: Decimal, _: DecimalType), r) => (narrowed(dataL), r)
      case (l, r) => (l, r)
    }
  }

  /** The ids of the bloom filters that expressions probe, unique within this driver. */
  private val bloomFilterId = new java.util.concurrent.atomic.AtomicInteger(0)

  /**
   * Flattens nested And nodes with an explicit stack and returns each conjunct paired with the
   * predicates it stands for. Children are pushed second then first, so they pop in left-to-right
   * order. For example And(And(a, b), c) yields a, b, c. A plain conjunct is paired with itself
   * alone. Between-shaped And nodes stop the descent, so they stay whole.
   */
  def splitConjunctivePredicatesPhoton(condition: Expression)
    : Seq[(Expression, Seq[Expression])] = {

    // Flatten And and Between predicates, keeping Between predicate as is.
    // Between predicates are paired with the flattened conjuncts of their And equivalent.
    val result = mutable.ArrayBuffer[(Expression, Seq[Expression])]()
    val stack = mutable.Stack[Expression](condition)

    while (stack.nonEmpty) {
      stack.pop() match {
        // Must come before the And case because every Between match is also an And. The pair keeps
        // the Between node as the conjunct, and the >=, <= and optional IsNotNull predicates it
        // stands for are flattened through PredicateHelper's own splitting.
        case b @ Between(_, _, _, newConjuncts) =>
          result += ((b, newConjuncts.flatMap(splitAndConjuncts)))
        case And(r, l) =>
          stack.push(l)
          stack.push(r)
        case e =>
          result += ((e, e :: Nil))
      }
    }
    result
  }

  /**
   * Overrides PredicateHelper, so the And branch of tryToProto sees a Between-shaped pair as one
   * conjunct and compiles it to a BETWEEN node. splitAndConjuncts reaches the inherited flattening
   * through super.
   */
  override def splitConjunctivePredicates(condition: Expression): Seq[Expression] = {
    splitConjunctivePredicatesPhoton(condition).map(conjunctOf)
  }

  /**
   * Compiles the expressions in order and concatenates their Exprs. On the first failure,
   * appendProtosOrReturn throws that Left, so later expressions are not compiled and only the
   * first failing expression's reasons are returned. An empty input gives an empty Right.
   */
  def tryToProtos(
      expressions: Seq[Expression]
  )(
      implicit exprCtx: ExprContext
  ): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[pb.Expr]] = {
    // Key that lets the per-expression step return early with a Left result.
    val nonLocalReturnKey1 = new Object
    try {
      val protos = mutable.Buffer.empty[pb.Expr]
      expressions.foreach(catalystExpression =>
        appendProtosOrReturn(exprCtx, nonLocalReturnKey1, protos, catalystExpression))
      Right(protos)
    } catch {
      // The identity check against this call's own key lets a NonLocalReturnControl raised for
      // another key, such as a nested tryToProtos, pass through to its own catch.
      case ex: NonLocalReturnControl[_] if ex.key eq nonLocalReturnKey1 =>
        ex.value.asInstanceOf[Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[pb.Expr]]]
    }
  }

  /**
   * Compiles each expression on its own: the expressions Photon does not support with why, and
   * the Exprs of those it does.
   */
  def toProtos(
      expressions: Seq[Expression],
      exprCtx: ExprContext): (Seq[(Expression, PhotonExprExplainCtx)], Seq[pb.Expr]) = {
    // Unlike tryToProtos, a failure does not stop the work: each expression is compiled, its
    // reasons go to the left list and its Exprs to the right list, both in input order. A caller
    // can therefore see every unsupported expression at once.
    val results = expressions.map(tryToProto(_, exprCtx))
    (results.flatMap(_.left.getOrElse(Nil)), results.flatMap(_.getOrElse(Nil)))
  }

  /**
   * Compiles one Catalyst expression to Photon: Right with its Exprs (one for most expressions; a
   * lambda gives its body followed by the references it captures), or Left with the expressions
   * Photon does not support and why, which EXPLAIN shows.
   *
   * The match goes from the most specific shapes to the general ones: literals and column
   * references, then expressions needing a custom node or checks of their own, then the 1:1
   * mappings of [[SimpleExpression]]; anything else is reported as unimplemented.
   */
  def tryToProto(
      catalystExpression: Expression,
      exprCtx: ExprContext): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    // These implicits feed trySimpleExpr1, tryToNaryExprTree1, tryChildren1 and tryDescendants1
    // inside the branches, so each branch builds for the expression being matched.
    implicit val implicitExpression: Expression = catalystExpression
    implicit val implicitExprCtx: ExprContext = exprCtx

    // The expression itself reported with one reason.
    def unsupported(
        reason: ExprExplainReason.Value,
        params: Map[String, String]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] =
      Left((catalystExpression, PhotonExprExplainCtx(reason, params)) :: Nil)

    // Used when no branch recognizes the expression, or when a window expression appears in a
    // context that cannot compile it.
    def unimplemented: Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] =
      unsupported(ExprExplainReason.UNIMPLEMENTED_EXPRESSION,
        Map("expression" -> catalystExpression.prettyName))

    // Reports the aggregate function and its mode, for example a distinct aggregate or one in
    // Final mode reaching the AggregateExpression branch.
    def unsupportedAggregation(ae: AggregateExpression)
      : Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] =
      unsupported(ExprExplainReason.UNSUPPORTED_AGGREGATION_FN,
        Map("msg" -> (s"Unsupported aggregation function ${ae.aggregateFunction} for " +
          s"${ae.mode} aggregation.")))

    // A def, so the session zone is read at each use rather than fixed once.
    def sessionTimeZone: String = SQLConf.get.sessionLocalTimeZone

    // The reason a time zone other than the session's is not supported, for the expression.
    def timeZoneReason(timeZoneId: Option[String]): Option[(Expression, PhotonExprExplainCtx)] =
      // Yields a reason only when an explicit zone differs from the session zone; an absent zone
      // counts as the session's and passes.
      getPhotonExprExplainReasonIfIsNotSessionTimeZone1(timeZoneId, sessionTimeZone).map {
        case (reason, params) => (catalystExpression, PhotonExprExplainCtx(reason, params))
      }

    catalystExpression match {
      // Types Photon cannot hold are rejected up front; aggregate and window expressions are
      // checked through their functions.
      case e if !e.isInstanceOf[AggregateExpression] && !e.isInstanceOf[WindowExpression] &&
          !e.isInstanceOf[LambdaFunction] && !supportsDataType(e.dataType) =>
        // A nested type rejected while the flag is off gets the flag-specific reason. For example
        // array<int> with the flag off gives NESTED_TYPE_SUPPORT_DISABLED. With the flag on it
        // never reaches this case, because supportsDataType accepts it.
        if (!arrayAndMapTypesEnabled && isNestedType(e.dataType)) {
          unsupported(ExprExplainReason.NESTED_TYPE_SUPPORT_DISABLED,
            Map("expression" -> e.prettyName))
        } else {
          unsupported(ExprExplainReason.UNSUPPORTED_DATATYPE,
            Map("expression" -> e.prettyName, "datatype" -> e.dataType.simpleString))
        }

      // A struct literal is built field by field.
      case l @ Literal(row: InternalRow, structType: StructType) =>
        // Each field value is read from the row with its declared type and wrapped as a Literal,
        // then compiled by this same match. Nested struct, array and map fields therefore take
        // their own literal branch. The result is one MAKE_STRUCT node with one child per field,
        // in field order.
        tryDescendants1(structType.fields.toSeq.zipWithIndex.map(structFieldLiteral(row, _)))
          .flatMap(tryMakeStructLiteral(l, _))

      // An array literal is built element by element.
      case l @ Literal(array: ArrayData, ArrayType(elementType, _)) =>
        // Primitive element types are read through bulk array copies and boxed into literals.
        // Every other element type goes through toSeq with the element type, so nested elements
        // reach their own literal branches.
        val elements: Seq[Expression] = elementType match {
          case ByteType => array.toByteArray().toSeq.map(Literal.create(_, elementType))
          case ShortType => array.toShortArray().toSeq.map(Literal.create(_, elementType))
          case IntegerType => array.toIntArray().toSeq.map(Literal.create(_, elementType))
          case LongType => array.toLongArray().toSeq.map(Literal.create(_, elementType))
          case FloatType => array.toFloatArray().toSeq.map(Literal.create(_, elementType))
          case DoubleType => array.toDoubleArray().toSeq.map(Literal.create(_, elementType))
          case _ => array.toSeq[Any](elementType).map(Literal(_, elementType))
        }
        tryDescendants1(elements).flatMap(tryMakeArray(l, _))

      // A map literal is built from its entries, key then value.
      case l @ Literal(map: MapData, mapType: MapType) =>
        // Keys and values are zipped by position and flattened to key1, value1, key2, value2, and
        // so on. This is the child order MAKE_MAP expects. An empty map gives a node with no
        // children.
        val entries = map.keyArray().toSeq[Any](mapType.keyType)
          .zip(map.valueArray().toSeq[Any](mapType.valueType))
        tryDescendants1(entries.flatMap(mapEntryLiterals(mapType, _)))
          .flatMap(tryMakeMap(l, _))

      // Scalar literals, nulls included; SupportedLiteral picks the encoding, and any value it
      // cannot encode is reported with its type.
      case l: Literal =>
        l match {
          case SupportedLiteral(literal) =>
            tryExpr1(newExprBuilder1(
              Expr.Tag.LITERAL,
              newExprBuilderDefault21(),
              newExprBuilderDefault31(l),
              newExprBuilderDefault41()
            ).setLiteral(literal).build(), l)
          case _ =>
            unsupported(ExprExplainReason.UNSUPPORTED_DATATYPE,
              Map("expression" -> l.prettyName, "datatype" -> l.dataType.simpleString))
        }

      // Results of aggregates are read from the aggregate's output; other attributes from their
      // column.
      case attr: Attribute =>
        // An attribute that is an aggregate's result attribute resolves through that aggregate
        // first, even if attrToIdx also holds it. Other attributes are looked up by exprId in
        // attrToIdx. A missing attribute is reported as CHILD_NOT_FOUND.
        exprCtx.aggExprCtx match {
          case aggCtx: ResultAggExprContext
              if aggCtx.resultAttributeToAggExpression.contains(attr) =>
            aggCtx.tryAggResultAttribute(attr)
          case _ =>
            exprCtx.attrToIdx.get(attr) match {
              case Some(colIdx) =>
                val builder = newExprBuilder1(
                  Expr.Tag.ATTRIBUTE_REF,
                  newExprBuilderDefault21(),
                  newExprBuilderDefault31(attr),
                  newExprBuilderDefault41())
                // The column reference carries the attribute's nullability as declared by
                // Catalyst.
                builder.getAttributeRefBuilder.setColIdx(colIdx).setNullable(attr.nullable)
                tryExpr1(builder.build(), attr)
              case None =>
                unsupported(ExprExplainReason.CHILD_NOT_FOUND, Map("expression" -> attr.sql))
            }
        }

      // Lambda variables are bound like the attributes of the lambda's context.
      case v: NamedLambdaVariable =>
        // In a lambda context built by tryToProtoLambda1, the lambda arguments occupy the first
        // column indices, so a variable resolves to its argument's position.
        tryToProto(v.toAttribute, exprCtx)

      // The alias name is dropped; only the child's value is compiled.
      case Alias(child, _) =>
        tryToProto(child, exprCtx)

      // A scalar subquery stands as a null of its type until the node runs, when its value is
      // inlined and the node compiled again (InlinePhotonSubqueries).
      case s: org.apache.spark.sql.execution.ScalarSubquery
          if supportedScalarSubqueryType(s.dataType) =>
        tryToProto(Literal.create(null, s.dataType), exprCtx)

      // Children alternate name, value, name, value. Only the values (valExprs) become MAKE_STRUCT
      // children, since the field names are carried by the struct type.
      case c @ CreateNamedStruct(children) =>
        // The names, at the even positions, must be literals.
        if (children.zipWithIndex.forall(isLiteralNameOrValue)) {
          tryDescendants1(c.valExprs).flatMap(tryMakeNamedStruct(c, _))
        } else {
          // ObjectRef is a mutable cell the helper appends into. Each non-literal name is added
          // with a trailing space, and the final trim removes the last one.
          val msg = ObjectRef.create("Expected literal field names but got: ")
          children.zipWithIndex.withFilter(isIndexedStructChild)
            .foreach(appendNonLiteralName(msg, _))
          unsupported(ExprExplainReason.EXPECTED_LITERAL_ARGUMENTS, Map("msg" -> msg.elem.trim))
        }

      case m: CreateMap =>
        // The tag follows the session's map-key dedup policy: LAST_WIN keeps the last duplicate
        // key, and any other value selects the policy that raises an error.
        val tag = SQLConf.get.getConf(SQLConf.MAP_KEY_DEDUP_POLICY) match {
          case "LAST_WIN" => Expr.Tag.MAKE_MAP_LAST_WIN_POLICY
          case _ => Expr.Tag.MAKE_MAP_EXCEPTION_POLICY
        }
        trySimpleExpr1(tag)

      // GetStructFieldPath collapses a chain of field reads into one root and an ordinal path. For
      // example a.b.c compiles a once and emits one GET_STRUCT_FIELD that holds both ordinals.
      case GetStructFieldPath(root, fieldIdxPath) =>
        tryToProto(root, exprCtx).flatMap(tryGetStructField(fieldIdxPath, catalystExpression, _))

      // Reads the field at the given ordinal from every struct element of the array child.
      case GetArrayStructFields(child, _, ordinal, _, _) =>
        tryToProto(child, exprCtx).flatMap(tryGetArrayStructFields(ordinal, catalystExpression, _))

      // transform(array, x -> x.field) reads one field of every struct element.
      case ArrayTransform(arrayChild,
          LambdaFunction(GetStructFieldPath(v: NamedLambdaVariable, Seq(ordinal)), Seq(arg), _))
          // Matches only when the lambda body reads one field of its own single argument. It then
          // compiles to the same GET_ARRAY_STRUCT_FIELDS node as a direct array field read, with
          // no lambda. For example transform(arr, x -> x.b), where b is ordinal 1, becomes a read
          // of field 1 from each element.
          if v.exprId == arg.exprId =>
        tryToProto(arrayChild, exprCtx).flatMap(tryTransformField(ordinal, catalystExpression, _))

      case ArrayTransform(arrayChild, lambdaFunction: LambdaFunction)
          // The array type must have no more leaf fields than the configured limit. Arrays that
          // exceed it, or functions that are not a LambdaFunction, fall through to the unsupported
          // case further below.
          if lambdaSupportsType1(arrayChild.dataType) =>
        // tryToProtoLambda1 returns the compiled body followed by the captured references, and
        // tryArrayTransform splits that list again.
        tryToProtoLambda1(lambdaFunction).flatMap(tryArrayTransform(
          lambdaFunction, arrayChild, exprCtx, catalystExpression, _))

      case ArrayFilter(arrayChild, lambdaFunction: LambdaFunction)
          if lambdaSupportsType1(arrayChild.dataType) =>
        tryToProtoLambda1(lambdaFunction).flatMap(tryArrayFilter(
          lambdaFunction, arrayChild, exprCtx, catalystExpression, _))

      case ArrayExists(arrayChild, lambdaFunction: LambdaFunction, _)
          if lambdaSupportsType1(arrayChild.dataType) =>
        tryToProtoLambda1(lambdaFunction).flatMap(tryArrayExists(
          lambdaFunction, arrayChild, exprCtx, catalystExpression, _))

      case ArrayForAll(arrayChild, lambdaFunction: LambdaFunction)
          if lambdaSupportsType1(arrayChild.dataType) =>
        tryToProtoLambda1(lambdaFunction).flatMap(tryArrayForAll(
          lambdaFunction, arrayChild, exprCtx, catalystExpression, _))

      // Reports the array child's type, because the leaf-field limit or a non-lambda function is
      // what stopped the cases above.
      case _: ArrayTransform | _: ArrayFilter | _: ArrayExists | _: ArrayForAll =>
        unsupported(ExprExplainReason.UNSUPPORTED_DATATYPE, Map(
          "expression" -> catalystExpression.prettyName,
          "datatype" -> catalystExpression.children.head.dataType.simpleString))

      // Placed before SimpleExpression so decimal Add, Subtract, Multiply, Divide and Remainder
      // get decimal tags. A literal operand may arrive retyped for multiply or divide.
      case DecimalArithmetic(lhs, rhs, tag) =>
        tryDescendants1(Seq(lhs, rhs)).flatMap(tryDecimalArithmetic(tag, catalystExpression, _))

      // split_part(str, delimiter, partNum), as the optimizer leaves it.
      case ElementAt(StringSplitSQL(str, delimiter), partNum, Some(_), _) =>
        tryDescendants1(Seq(str, delimiter, partNum))
          .flatMap(trySplitPart(catalystExpression, _))

      case TimestampAdd(TimestampAddUnit(tag), quantity, timestamp, timeZoneId) =>
        // A zone other than the session's is rejected before the children are compiled; ObjectRef
        // is the mutable cell the helper appends to.
        val exprExplainReasons = ObjectRef.create(Seq.empty[(Expression, PhotonExprExplainCtx)])
        timeZoneReason(timeZoneId).foreach(addTimestampAddReason(exprExplainReasons, _))
        if (exprExplainReasons.elem.nonEmpty) {
          Left(exprExplainReasons.elem)
        } else {
          tryDescendants1(Seq(quantity, timestamp))
            .flatMap(tryTaggedExpr(tag, catalystExpression, _))
        }

      // Same zone rule as TimestampAdd; the unit string chose the tag through TimestampDiffUnit.
      case TimestampDiff(TimestampDiffUnit(tag), startTimestamp, endTimestamp, timeZoneId) =>
        val exprExplainReasons = ObjectRef.create(Seq.empty[(Expression, PhotonExprExplainCtx)])
        timeZoneReason(timeZoneId).foreach(addTimestampDiffReason(exprExplainReasons, _))
        if (exprExplainReasons.elem.nonEmpty) {
          Left(exprExplainReasons.elem)
        } else {
          tryDescendants1(Seq(startTimestamp, endTimestamp))
            .flatMap(tryTaggedExpr(tag, catalystExpression, _))
        }

      // A string is parsed with its format; a timestamp or date gives its epoch seconds.
      case ToUnixTimestamp(timeExp, _, timeZoneId, failOnError) =>
        // A string input is parsed with its format through createToTimestampExpr1, which uses both
        // children. Any other input becomes UNIX_TIMESTAMP over the time value alone, and the
        // format child is left out.
        val exprExplainReasons = ObjectRef.create(Seq.empty[(Expression, PhotonExprExplainCtx)])
        timeZoneReason(timeZoneId).foreach(addToUnixTimestampReason(exprExplainReasons, _))
        if (exprExplainReasons.elem.nonEmpty) {
          Left(exprExplainReasons.elem)
        } else if (timeExp.dataType.isInstanceOf[StringType]) {
          tryChildren1(catalystExpression)
            .flatMap(createToTimestampExpr1(_, failOnError, catalystExpression))
        } else {
          tryChildren1(catalystExpression).flatMap(tryToUnixTimestamp(catalystExpression, _))
        }

      case UnixTimestamp(timeExp, _, timeZoneId, failOnError) =>
        val exprExplainReasons = ObjectRef.create(Seq.empty[(Expression, PhotonExprExplainCtx)])
        timeZoneReason(timeZoneId).foreach(addUnixTimestampReason(exprExplainReasons, _))
        if (exprExplainReasons.elem.nonEmpty) {
          Left(exprExplainReasons.elem)
        } else if (timeExp.dataType.isInstanceOf[StringType]) {
          tryChildren1(catalystExpression)
            .flatMap(createToTimestampExpr1(_, failOnError, catalystExpression))
        } else {
          tryChildren1(catalystExpression).flatMap(tryUnixTimestamp(catalystExpression, _))
        }

      // Children are placed as value, lower, upper, whatever the order of the original >= and <=
      // predicates.
      case Between(lower, value, upper, _) =>
        tryDescendants1(Seq(value, lower, upper))
          .flatMap(tryBetween(catalystExpression, _))

      // splitDisjunctivePredicates flattens nested Or nodes, so a OR b OR c becomes one LAZY_OR
      // node with three children instead of a chain.
      case or: Or =>
        tryDescendants1(splitDisjunctivePredicates(or))
          .flatMap(tryLazyOr(catalystExpression, _))

      // Between predicates stay whole among the conjuncts.
      case and: And =>
        // Calls this object's override, so a Between-shaped pair among the conjuncts compiles to a
        // BETWEEN child of the one LAZY_AND node.
        tryDescendants1(splitConjunctivePredicates(and))
          .flatMap(tryLazyAnd(catalystExpression, _))

      // These five negations must be matched before SimpleExpression, where Not maps to a generic
      // NOT. Each becomes one negated node instead of NOT over the comparison.
      case Not(EqualTo(left, right)) =>
        tryDescendants1(Seq(left, right)).flatMap(tryNotEqualTo(catalystExpression, _))

      case Not(EqualNullSafe(left, right)) =>
        tryDescendants1(Seq(left, right)).flatMap(tryNotEqualNullSafe(catalystExpression, _))

      case Not(Contains(left, right)) =>
        tryDescendants1(Seq(left, right)).flatMap(tryNotContains(catalystExpression, _))

      case Not(StartsWith(left, right)) =>
        tryDescendants1(Seq(left, right)).flatMap(tryNotStartsWith(catalystExpression, _))

      case Not(EndsWith(left, right)) =>
        tryDescendants1(Seq(left, right)).flatMap(tryNotEndsWith(catalystExpression, _))

      // Photon concatenates strings only; the indices of other children are reported.
      case Concat(children) =>
        // With all string children, CONCAT is built as a tree of nodes with two children each. For
        // example children a, b, c, d, e become (ab)(cd)e, then ((ab)(cd))e, then one root.
        // Otherwise the message lists the positions of the non-string children.
        if (children.forall(isStringConcatArgument)) {
          tryToNaryExprTree1(2, Expr.Tag.CONCAT)
        } else {
          val msg = children.zipWithIndex.filter(isIndexedConcatArgument)
            .foldLeft("Only string arguments are supported, but not the arguments at: ")(
              appendNonStringIndex)
          unsupported(ExprExplainReason.UNSUPPORTED_ARGUMENT, Map("msg" -> msg.trim))
        }

      // The separator is a child too, so it must also be a string; the node takes all children at
      // once.
      case ConcatWs(children) =>
        if (children.forall(isStringConcatWsArgument)) {
          trySimpleExpr1(Expr.Tag.CONCAT_WS)
        } else {
          unsupported(ExprExplainReason.UNSUPPORTED_ARGUMENT,
            Map("msg" -> "Only string arguments are supported."))
        }

      case FromUnixTime(_, _, timeZoneId) =>
        // The Option yields zero or one reason, and foldLeft appends it to an empty list.
        val exprExplainReasons = timeZoneReason(timeZoneId).toSeq
          .foldLeft(Seq.empty[(Expression, PhotonExprExplainCtx)])(appendFromUnixTimeReason)
        if (exprExplainReasons.nonEmpty) {
          Left(exprExplainReasons)
        } else {
          // tryFromUnixTime casts the seconds child to a timestamp and formats that with the
          // format child.
          tryChildren1(catalystExpression).flatMap(tryFromUnixTime(catalystExpression, _))
        }

      case DateFormatClass(_, format, timeZoneId) =>
        timeZoneReason(timeZoneId) match {
          case Some(reason) => Left(reason :: Nil)
          case None =>
            format match {
              // Only the literal format "HH" gets the dedicated node, which is typed as a string
              // and takes only the timestamp child. Every other format, literal or not, goes to
              // DATE_FORMAT with all children.
              case Literal(f: UTF8String, StringType) if f.toString == "HH" =>
                tryChildren1(catalystExpression).flatMap(tryDateFormatHour(catalystExpression, _))
              case _ =>
                tryChildren1(catalystExpression)
                  .flatMap(tryTaggedExpr(Expr.Tag.DATE_FORMAT, catalystExpression, _))
            }
        }

      // The time zone of a time-zone-aware cast must be the session's.
      case c @ Cast(child, toType, timeZoneId, _) =>
        var exprExplainReasons = Seq.empty[(Expression, PhotonExprExplainCtx)]
        // Detects cast(cast(ts as date) as string). Here the inner cast's zone is the one checked,
        // and the expression compiles as a chain from timestamp to date to string.
        val innerCast = child match {
          case Cast(grandChild, DateType, innerTimeZoneId, _) if toType == StringType &&
              grandChild.dataType == TimestampType =>
            Some((grandChild, innerTimeZoneId))
          case _ => None
        }
        // The zone to check is the inner cast's zone for the nested pattern, otherwise the outer
        // zone when the outer cast depends on a zone. If neither applies, the result is None,
        // which passes.
        val timeZoneAware = innerCast.map(_._2).getOrElse(
          if (isCastTimeZoneAware(child.dataType, toType)) timeZoneId else None)
        if (innerCast.nonEmpty || isCastTimeZoneAware(child.dataType, toType)) {
          timeZoneReason(timeZoneAware).foreach(reason =>
            exprExplainReasons = appendCastReason(exprExplainReasons, reason))
        }
        // Checked even after a zone failure, so an unsupported cast can report both reasons
        // together.
        if (!canCast(child.dataType, toType)) {
          exprExplainReasons = appendCastReason(exprExplainReasons, (c, PhotonExprExplainCtx(
            ExprExplainReason.UNSUPPORTED_CAST,
            Map("fromType" -> child.dataType.simpleString, "toType" -> toType.simpleString))))
        }
        if (exprExplainReasons.nonEmpty) {
          Left(exprExplainReasons)
        } else {
          innerCast match {
            // Cast timestamp to date to string: the time part goes before the string is made.
            case Some((grandChild, _)) =>
              tryDescendants1(Seq(grandChild)).flatMap(tryCastThroughDateToString(c, _))
            // A cast to string is built directly, typed as a string and with no query context. The
            // generic CAST below goes through trySimpleExpr1, which attaches the origin's query
            // context.
            case None if toType == StringType =>
              tryDescendants1(Seq(child)).flatMap(tryCastToString(c, _))
            case None =>
              trySimpleExpr1(Expr.Tag.CAST)
          }
        }

      // The day-of-week literal is compiled on its own and its single Expr is taken from the head.
      // The start date is compiled next, and NEXT_DAY gets the two as start date, day of week.
      case NextDay(startDate, dayOfWeek: Literal, failOnError) =>
        tryToProto(dayOfWeek, exprCtx).flatMap { dayOfWeekExprs =>
          val litExpr = dayOfWeekExprs.head
          tryDescendants1(Seq(startDate)).flatMap { children =>
            if (failOnError) {
              tryNextDayFailingOnError(litExpr, catalystExpression, children)
            } else {
              tryNextDay(litExpr, catalystExpression, children)
            }
          }
        }

      // A non-literal day of week cannot take the branch above.
      case _: NextDay =>
        unsupported(ExprExplainReason.EXPECTED_LITERAL_ARGUMENTS,
          Map("msg" -> "The day of week of next_day must be a literal."))

      // tryStringInstr swaps the two children and appends a start position of 1.
      case StringInstr(_, _) =>
        tryChildren1(catalystExpression).flatMap(tryStringInstr(catalystExpression, _))

      // Every argument must be of a supported type other than a map. The seed travels on
      // HashParameters rather than as a child.
      case Murmur3Hash(children, seed) =>
        if (children.forall(isMurmur3HashableChild)) {
          tryChildren1(catalystExpression).flatMap(tryMurmur3Hash(seed, catalystExpression, _))
        } else {
          unsupported(ExprExplainReason.UNSUPPORTED_ARGUMENT,
            Map("msg" -> "Hash arguments must be of supported types other than maps."))
        }

      case XxHash64(children, seed) =>
        if (children.forall(isXxHash64HashableChild)) {
          tryChildren1(catalystExpression).flatMap(tryXxHash64(seed, catalystExpression, _))
        } else {
          unsupported(ExprExplainReason.UNSUPPORTED_ARGUMENT,
            Map("msg" -> "Hash arguments must be of supported types other than maps."))
        }

      // tryAtLeastNNonNulls places n as an integer literal in front of the children.
      case AtLeastNNonNulls(n, _) =>
        tryChildren1(catalystExpression).flatMap(tryAtLeastNNonNulls(n, catalystExpression, _))

      // The metric's accumulator id is set on the node, so the running plan can update that
      // SQLMetric.
      case IncrementMetric(_, metric) =>
        tryChildren1(catalystExpression).flatMap(tryIncrementMetric(metric, catalystExpression, _))

      // In over an unsupported value type stops here. A supported In falls through to
      // SimpleExpression, which maps it to IN.
      case in: In if !supportedByIn(in.value.dataType) =>
        unsupported(ExprExplainReason.UNSUPPORTED_DATATYPE, Map(
          "expression" -> in.prettyName, "datatype" -> in.value.dataType.simpleString))

      // The set's values become literal children after the value.
      case InSet(child, hset) =>
        if (supportedByIn(child.dataType)) {
          // Each set value becomes a literal typed like the child, placed after the child in the
          // set's iteration order. For example x IN (1, 2) becomes IN(x, 1, 2) with the two
          // literals in whatever order the set yields them.
          tryDescendants1(child +: hset.toSeq.map(Literal(_, child.dataType)))
            .flatMap(tryInSet(catalystExpression, _))
        } else {
          unsupported(ExprExplainReason.UNSUPPORTED_DATATYPE, Map(
            "expression" -> catalystExpression.prettyName,
            "datatype" -> child.dataType.simpleString))
        }

      // Each compilation takes a new id from the driver-wide counter, so every compiled probe
      // carries a distinct bloom filter id.
      case _: BloomFilterMightContain =>
        tryChildren1(catalystExpression).flatMap(tryBloomFilterMightContain(catalystExpression, _))

      case RegExpReplace(_, regexp, rep, pos) =>
        (regexp, rep, pos) match {
          // Only a literal regex, a literal replacement and a literal position of 1 are taken. The
          // regex and the replacement are then checked by the native RE2 validators before the
          // node is built.
          case (Literal(regex: UTF8String, StringType), Literal(replace: UTF8String, StringType),
              Literal(1, IntegerType)) =>
            if (!isValidRe2Regex1(regex)) {
              Left((catalystExpression, PhotonExprExplainCtx.createInvalidRegex(regex)) :: Nil)
            } else if (!isValidRegexReplaceStr1(regex, replace)) {
              unsupported(ExprExplainReason.UNSUPPORTED_ARGUMENT,
                Map("msg" -> s"The replacement string $replace is not supported."))
            } else {
              trySimpleExpr1(Expr.Tag.REGEXP_REPLACE)
            }
          case _ =>
            unsupported(ExprExplainReason.EXPECTED_LITERAL_ARGUMENTS, Map(
              "msg" -> "The regex and replacement must be literals and the position 1."))
        }

      // Mode and padding must be string literals. isValidPhotonAesModeAndPadding1 accepts a null
      // mode or padding, and otherwise allows only the listed pairs.
      case AesEncrypt(_, _, Literal(mode, StringType), Literal(padding, StringType)) =>
        if (isValidPhotonAesModeAndPadding1(
            mode.asInstanceOf[UTF8String], padding.asInstanceOf[UTF8String])) {
          trySimpleExpr1(Expr.Tag.AES_ENCRYPT)
        } else {
          unsupported(ExprExplainReason.UNSUPPORTED_ARGUMENT,
            Map("msg" -> s"AES mode $mode with padding $padding is not supported."))
        }

      case AesDecrypt(_, _, Literal(mode, StringType), Literal(padding, StringType)) =>
        if (isValidPhotonAesModeAndPadding1(
            mode.asInstanceOf[UTF8String], padding.asInstanceOf[UTF8String])) {
          trySimpleExpr1(Expr.Tag.AES_DECRYPT)
        } else {
          unsupported(ExprExplainReason.UNSUPPORTED_ARGUMENT,
            Map("msg" -> s"AES mode $mode with padding $padding is not supported."))
        }

      // Only keys in supportedJsonOptionKeys are allowed. A timeZone option overrides the
      // expression's zone, and dateFormat and timestampFormat are copied when present. Option keys
      // are matched without regard to case.
      case JsonToStructs(schema, options, _, timeZoneId) if supportedFromJsonOptions(options) =>
        val optionsBuilder = JsonOptions.newBuilder()
        options.collectFirst { case (k, v) if k.equalsIgnoreCase("timeZone") => v }
          .orElse(timeZoneId).foreach(optionsBuilder.setZone)
        options.collectFirst { case (k, v) if k.equalsIgnoreCase("dateFormat") => v }
          .foreach(withDateFormat(optionsBuilder, _))
        options.collectFirst { case (k, v) if k.equalsIgnoreCase("timestampFormat") => v }
          .foreach(withTimestampFormat(optionsBuilder, _))
        val optionsProto = optionsBuilder.build()
        tryChildren1(catalystExpression)
          .flatMap(tryFromJson(schema, optionsProto, catalystExpression, _))

      // LAG and LEAD with a foldable integer offset that do not ignore nulls. LagOrLead has
      // already turned the offset into a literal, negated for LAG.
      case LagOrLead(input, default, offsetProto, ignoreNulls) if !ignoreNulls =>
        tryDescendants1(Seq(input, default))
          .flatMap(tryWindowOffset(offsetProto, catalystExpression, _))

      case w: WindowExpression =>
        exprCtx.aggExprCtx match {
          // A window result that the window operator computed is read from its column.
          case WindowAggExprContext(windowExpressionToIndex)
              if windowExpressionToIndex.contains(w) =>
            val builder = newExprBuilder1(
              Expr.Tag.ATTRIBUTE_REF,
              newExprBuilderDefault21(),
              newExprBuilderDefault31(w),
              newExprBuilderDefault41())
            builder.getAttributeRefBuilder.setColIdx(windowExpressionToIndex(w))
            tryExpr1(builder.build(), w)
          // Compiles the whole window expression. On failure convertToProto1 returns the part to
          // blame, such as the function, the window spec or the expression itself, and that part
          // is reported.
          case UnpackedAggExprContext(spilling) =>
            // No setting enables sliding frames or removable aggregates, so they fall back.
            convertToProto1(w, exprCtx, spilling, slidingEnabled = false,
                removableEnabled = false, SQLConf.get.ansiEnabled, w) match {
              case (Some(expr), _) => Right(expr :: Nil)
              case (None, notConverted) =>
                Left((notConverted, PhotonExprExplainCtx(ExprExplainReason.UNSUPPORTED_WINDOW_FN,
                  Map("windowFn" -> notConverted.toString))) :: Nil)
            }
          case _ => unimplemented
        }

      case ae @ AggregateExpression(af, mode, isDistinct, filter, _) =>
        exprCtx.aggExprCtx match {
          // The buffer of an opaque aggregate is packed; other buffers are kept as they are.
          case PackAggBufferAttributesExprContext =>
            // In the pack context each buffer attribute compiles to the column index given by
            // forPackExprs. An opaque aggregate folds its buffer columns into one AGG_PACK. Other
            // aggregates return one Expr per buffer attribute.
            tryDescendants1(af.inputAggBufferAttributes).map { exprs =>
              if (opaqueAggregationInfo(af).isDefined) pack1(af, exprs) :: Nil else exprs
            }
          // Only non-distinct Partial aggregates are compiled here. Merge and final results reach
          // the engine through result attributes and ResultAggExprContext.
          case _ if isDistinct || mode != Partial => unsupportedAggregation(ae)
          case _ =>
            // The FILTER clause is compiled first, and its failure rejects the aggregate. On
            // success its first Expr becomes the node's aggregate filter; with no clause there is
            // no filter.
            filter.map(tryFilterToProto(exprCtx, _)) match {
              case Some(Left(fail)) => Left(fail)
              case filterResult =>
                val filterExpr = filterResult.flatMap(_.right.toOption.flatMap(_.headOption))
                af match {
                  // The opaque test comes before Sum, because decimal sums are opaque. Only
                  // non-decimal Sum reaches AGG_SUM.
                  case OpaqueAggInfo(o, _) =>
                    tryDescendants1(af.children).flatMap(tryOpaqueAggPartial(o, filterExpr, ae, _))
                  case _: Sum =>
                    tryDescendants1(af.children).flatMap(tryAggSum(filterExpr, ae, _))
                  case _ => unsupportedAggregation(ae)
                }
            }
        }

      // Exact-class lookup in the one-to-one table; all children are compiled in order and the
      // node gets the origin's query context.
      case SimpleExpression(tag) =>
        trySimpleExpr1(tag)

      case _ =>
        unimplemented
    }
  }

  /**
   * Counts scalar leaves. A struct sums its fields, an array counts its element, a map counts key
   * plus value, and any other type counts 1. For example array<struct<a:int, b:map<string,int>>>
   * gives 1 + 2 = 3, and an empty struct gives 0. lambdaSupportsType1 compares this count with the
   * limit for higher-order functions.
   */
  def numLeafFields(t: DataType): Int = {
    t match {
      case StructType(fields) => fields.map(field => numLeafFieldsOf(field)).sum
      case ArrayType(et, _) => numLeafFields(et)
      case MapType(kt, vt, _) => numLeafFields(kt) + numLeafFields(vt)
      case _ => 1
    }
  }

  /** Checks whether Photon supports the signature of the Expr. */
  def isExprSupported(expr: Expr): Boolean = {
    val sig = PhotonExprSignature.fromExpr(expr)
    val result = sig.isSupported()
    result
  }

  /**
   * Returns `exprs` unchanged if every Expr in it is supported by Photon. Otherwise returns the
   * unsupported expressions paired with the explain context describing why they aren't supported.
   */
  def tryExprs(
      exprs: Seq[Expr])(
      implicit catalystExpression: Expression
  ): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    // scalastyle:off nonlocalreturn
    import scala.runtime.{NonLocalReturnControl => NLRC}
    // Stops at the first unsupported Expr. The Left names the given Catalyst expression together
    // with the failing node's signature, rendered through the shared marshalling context.
    val key = new Object
    try {
      // An unsupported Expr ends the loop early with a NonLocalReturnControl keyed by `key`.
      exprs.foreach(e => returnIfUnsupported(key, catalystExpression, e))
      Right(exprs)
    } catch {
      case ex: NLRC[_] if ex.key eq key =>
        ex.value.asInstanceOf[Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]]]
    }
    // scalastyle:on nonlocalreturn
  }

  /**
   * Builds AGG_UNPACK, which reads field fieldIndex of the opaque state held in column
   * columnIndex. The child column reference is typed as the opaque state, non-nullable and not
   * row-backed. The partial tag number tells which aggregate's state layout to read. The pattern
   * binding throws MatchError when aggregateFunction has no opaque info.
   */
  def unpack(fieldDataType: DataType,
             fieldIndex: Int,
             aggregateFunction: AggregateFunction,
             columnIndex: Int): Expr = {

    val OpaqueAggInfo(opaqueAggInfo, _) = aggregateFunction

    val aggUnpackBuilder = Expr
      .newBuilder()
      .setTag(Expr.Tag.AGG_UNPACK)
      .setType(ctx.toProto(fieldDataType))

    aggUnpackBuilder.getAggUnpackBuilder
      .setFieldIdx(fieldIndex)
      .setPartialAggTag(opaqueAggInfo.partialAggTag.getNumber)

    val attrBuilder = Expr
      .newBuilder()
      .setTag(Expr.Tag.ATTRIBUTE_REF)
      .setType(opaqueAggInfo.dataType)

    attrBuilder.getAttributeRefBuilder
      .setNullable(false)
      .setRowBacked(false)
      .setColIdx(columnIndex)

    aggUnpackBuilder.addChildren(attrBuilder.build())
    aggUnpackBuilder.build()
  }

  /**
   * Returns true if Photon supports casting between the two types.
   */
  def canCast(from: DataType, to: DataType): Boolean = (from, to) match {
    // Case order matters: identical types pass first, binary pairs only with string, and a decimal
    // target with negative scale is refused before the decimal rules below can accept it.
    case _ if from == to => true

    // Binary type casting is only supported to/from string.
    case (BinaryType, to) => to.isInstanceOf[StringType]
    case (from, BinaryType) => from.isInstanceOf[StringType]

    // DECIMAL casting to negative scale is not supported.
    case (_, d: DecimalType) if d.scale < 0 => false

    // Casts among boolean and the non-decimal numeric types are supported.
    case (
      BooleanType | ByteType | ShortType | IntegerType | LongType | FloatType | DoubleType,
      BooleanType | ByteType | ShortType | IntegerType | LongType | FloatType | DoubleType) =>
      true

    // A struct casts to string only if the struct is supported and every field casts to string,
    // checked recursively through canCastField.
    case (s: StructType, StringType) =>
      supportsDataType(s) && s.fields.forall(field => canCastField(to, field))

    case (ArrayType(elementType, _), StringType) =>
      supportsDataType(from) && canCast(elementType, to)

    case (MapType(keyType, valueType, _), StringType) =>
      supportsDataType(from) && canCast(keyType, to) && canCast(valueType, to)

    // A nested type not handled above is refused before the generic string and boolean targets.
    // For example struct to boolean is false, and array to int is false.
    case (fromType, _) if isNestedType(fromType) => false
    case (_, toType) if isNestedType(toType) => false

    // Any supported scalar reaching this point casts to string or boolean; for example date to
    // boolean is accepted here.
    case (_, StringType) if supportsDataType(from) => true
    case (_, BooleanType) if supportsDataType(from) => true

    case (StringType, DateType) => true
    case (DateType, TimestampType) => true
    case (TimestampType, DateType) => true
    case (StringType | DateType, ByteType | ShortType | IntegerType | LongType | FloatType |
                                                                        DoubleType) => true
    case (
        TimestampType,
        ByteType | ShortType | IntegerType | LongType | FloatType | DoubleType | BooleanType) =>
        true
    case (
        ByteType | ShortType | IntegerType |
        LongType | FloatType | DoubleType | BooleanType | StringType,
        TimestampType) =>
      true

    // Simple DECIMAL casting is supported.
    case (_: DecimalType, _: DecimalType) => true
    // Decimal to and from these scalars is allowed, string and timestamp included; date to decimal
    // is not listed and ends in the final false.
    case (
      BooleanType | ByteType | ShortType | IntegerType | LongType |
      FloatType | DoubleType | TimestampType | StringType,
      DecimalType()) => true
    case (
      DecimalType(),
      BooleanType | ByteType | ShortType | IntegerType | LongType |
      FloatType | DoubleType | TimestampType | StringType) => true

    case _ => false
  }

  /**
   * Returns true if the cast is aware of timezone.
   */
  def isCastTimeZoneAware(from: DataType, to: DataType): Boolean = (from, to) match {
    // Only these four casts depend on a zone, so tryToProto checks the zone for them alone; date
    // to string is not among them.
    case (DateType, TimestampType) => true
    case (TimestampType, DateType) => true
    case (TimestampType, StringType) => true
    case (StringType, TimestampType) => true
    case _ => false
  }

  // Supported types are boolean, integral, floating point, string, binary, timestamp, date,
  // decimal, geography and geometry. Structs are supported if all their fields are; arrays and
  // maps are supported only with the conf flag enabled.
  def supportsDataType(dt: DataType): Boolean = dt match {
    case BooleanType | ByteType | ShortType | IntegerType | LongType | FloatType | DoubleType |
        StringType | BinaryType | TimestampType | DateType | _: DecimalType |
        GeographyType | GeometryType =>
      true
    // A struct with no fields is unsupported, even though forall over no fields would be true.
    case structType: StructType =>
      structType.fields.size > 0 && structType.fields.forall(supportsFieldType)
    case arrayType: ArrayType =>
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

  /**
   * A user-defined type counts as nested when its underlying SQL type does.
   */
  def isNestedType(ty: DataType): Boolean = ty match {
    case _: ArrayType | _: MapType | _: StructType => true
    case u: UserDefinedType[_] => isNestedType(u.sqlType)
    case _ => false
  }

  def hasNestedType(expressions: Seq[Expression]): Boolean = {
    expressions.exists(isOfNestedType)
  }

  /**
   * Strings, booleans and binary are left out, so the Between extractor leaves such comparisons as
   * an And of two predicates.
   */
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

  /**
   * Geography, geometry and user-defined types are refused here although supportsDataType accepts
   * them. A scalar subquery of those types falls to the later branches of tryToProto instead of
   * being replaced by a typed null.
   */
  def supportedScalarSubqueryType(dt: DataType): Boolean = dt match {
    case GeographyType | GeometryType => false
    case _: UserDefinedType[_] => false
    case _ => PhotonExprCompiler.supportsDataType(dt)
  }

  private def isIntegralType(dt: DataType) = dt match {
    case ByteType | ShortType | IntegerType | LongType => true
    case _ => false
  }

  def supportsDataTypes(expressions: Seq[Expression]): Boolean = {
    expressions.forall(isOfSupportedType)
  }

  /**
   * A type counts as supported only if SupportedLiteral can encode its default value. Arrays, maps
   * and structs have non-null default values it cannot encode, so they return false.
   */
  def supportedLiteral(d: DataType): Boolean = {
    Literal.default(d) match {
      case SupportedLiteral(_) => true
      case _ => false
    }
  }

  /**
   * Returns true if all option keys are supported, otherwise false.
   */
  def supportedFromJsonOptions(options: Map[String, String]): Boolean = {
    // Keys are lower-cased with the root locale before the lookup, so "TimeZone" and "timezone"
    // both pass.
    options.keys.forall(isSupportedFromJsonOption)
  }

  /**
   * Returns the given struct, array or map schema made nullable at all levels.
   */
  def nullableSchema(schema: DataType): DataType = {
    // Makes a from_json schema nullable at every level. Any type other than a struct, array or map
    // throws MatchError.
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
    options.keys.forall(isSupportedToJsonOption)
  }

  /**
   * Returns true if we support the base type for this column as a native type in to_json.
   */
  def supportsToJsonDataType(dt: DataType): Boolean = {
    // Both checks must pass: the type must be supported, and helper1 must find no binary or
    // user-defined leaf at any depth.
    PhotonExprCompiler.supportsDataType(dt) && helper1(dt)
  }

  // An Expr that Photon does not support ends the enclosing tryExprs with it, for `catalystExpression`.
  private def returnIfUnsupported(key: AnyRef, catalystExpression: Expression, e: Expr): Unit = {
    if (!isExprSupported(e)) {
      throw new NonLocalReturnControl(key, Left((catalystExpression, PhotonExprExplainCtx(
        ExprExplainReason.UNEXPECTED_UNSUPPORTED_EXPRESSION,
        Map("signature" -> PhotonExprSignature.fromExpr(e).toString(ctx)))) :: Nil))
    }
  }

  private def canCastField(to: DataType, field: StructField): Boolean =
    canCast(field.dataType, to)

  private def supportsFieldType(field: StructField): Boolean =
    supportsDataType(field.dataType)

  private def isOfNestedType(e: Expression): Boolean = isNestedType(e.dataType)

  private def isOfSupportedType(e: Expression): Boolean = supportsDataType(e.dataType)

  private def isSupportedFromJsonOption(key: String): Boolean =
    supportedJsonOptionKeys.contains(key.toLowerCase(Locale.ROOT))

  private def isSupportedToJsonOption(key: String): Boolean =
    supportedJsonOptionKeys.contains(key.toLowerCase(Locale.ROOT))

  // The leaf types of a to_json column: binary and user-defined types have no native JSON form.
  private def helper1(dt: DataType): Boolean = dt match {
    case StructType(fields) => fields.forall(field => helper1(field.dataType))
    case ArrayType(elementType, _) => helper1(elementType)
    case MapType(keyType, valueType, _) => helper1(keyType) && helper1(valueType)
    case BinaryType | _: UserDefinedType[_] => false
    case _ => true
  }

  // Default arguments of newExprBuilder1 and newAggExprBuilder1, for the calls that spell them
  // out: no children, the Catalyst expression's type and no query context.
  private def newExprBuilderDefault21(): Seq[Expr] = Nil

  private def newExprBuilderDefault31(catalystExpression: Expression): DataType =
    catalystExpression.dataType

  private def newExprBuilderDefault41(): Option[SQLQueryContext] = None

  private def newAggExprBuilderDefault41(catalystExpression: Expression): DataType =
    catalystExpression.dataType

  private def newAggExprBuilderDefault51(): Option[SQLQueryContext] = None

  /**
   * The Photon description of an aggregate whose buffer Photon keeps as an opaque state of its
   * own, or None for aggregates whose buffer is Spark's. The state takes 16 bytes for a plain
   * average (sum and count) and 32 for the others (a 16-byte decimal or value with its count or
   * flags, or the three central moments).
   */
  def opaqueAggregationInfo(af: AggregateFunction): Option[OpaqueAggInfo] = {
    val stateType = af match {
      case a: Average if !a.sumDataType.isInstanceOf[DecimalType] =>
        Some(INTERNAL_AGG_STATE_16_TYPE)
      case _: Average | _: AnyValue | _: Last | _: StddevPop => Some(INTERNAL_AGG_STATE_32_TYPE)
      case First(child, _) if child != null => Some(INTERNAL_AGG_STATE_32_TYPE)
      case s: Sum if s.dataType.isInstanceOf[DecimalType] => Some(INTERNAL_AGG_STATE_32_TYPE)
      case s: StddevSamp if s.nullOnDivideByZero => Some(INTERNAL_AGG_STATE_32_TYPE)
      case v: VarianceSamp if v.nullOnDivideByZero => Some(INTERNAL_AGG_STATE_32_TYPE)
      case _ => None
    }
    // The simple state type is wrapped as a protobuf DataType and paired with the tags from
    // opaqueAggInfoOf. That match has no default case, so every function accepted above needs a
    // case there.
    stateType.map(s => opaqueAggInfoOf(af, convert1(s)))
  }

  // Converts one expression, appending the unsupported expressions found to unsupported and the
  // converted Expr protos to exprs.
  def collectToProto(
      exprCtx: ExprContext,
      unsupported: collection.mutable.Buffer[Expression],
      exprs: collection.mutable.Buffer[Expr],
      e: Expression): collection.mutable.Buffer[Expr] = {
    // Unlike tryToProtos, a failure does not stop the work. Only the failing Catalyst expressions
    // are kept, their reasons are dropped, and the Exprs of successes are appended. The returned
    // value is the exprs buffer itself.
    val result = tryToProto(e, exprCtx)
    unsupported ++= result.left.getOrElse(Nil).map(_._1)
    exprs ++= result.right.getOrElse(Nil)
  }

  private def convert1(s: SimpleDataType): ProtoDataType = {
    ProtoDataType.newBuilder().setSimpleType(s).build()
  }

  /**
   * Serves as the final wrapper of the single-result aggregates; it throws
   * IllegalArgumentException unless exactly one Expr is given.
   */
  private def assertOneChild1[T](children: Seq[T]): Seq[T] = {
    if (children.size != 1) {
      throw new IllegalArgumentException(s"Expected exactly one child but got $children")
    }
    children
  }

  /**
   * Shared by first and any_value. The partial tag depends on whether nulls are ignored, the merge
   * tag on whether the value type is string, and the final wrapper keeps only the first Expr.
   */
  private def getFirstOrAnyValueInfo1(
      t: ProtoDataType,
      e: Expression,
      ignoreNulls: Boolean): OpaqueAggInfo = {
    val partialTag =
      if (ignoreNulls) AGG_FIRST_PARTIAL_IGNORE_NULLS else AGG_FIRST_PARTIAL
    val mergeTag = ctx.toProto(e.dataType).getSimpleType match {
      case STRING_TYPE => AGG_FIRST_STRING_MERGE
      case _ => AGG_FIRST_MERGE
    }
    OpaqueAggInfo(t, partialTag, mergeTag, AGG_FIRST_FINAL, finalWrapper = exprs => exprs.head :: Nil)
  }

  /**
   * Tag and wrapper information for an Opaque Expression node of the aggregate function af
   * with data type t.
   */
  private def opaqueAggInfoOf(af: AggregateFunction, t: ProtoDataType): OpaqueAggInfo = {
    // Case order follows opaqueAggregationInfo. The decimal average is tested before the plain
    // average, and only decimal sums appear under Sum, so each function accepted there maps to one
    // set of tags.
    af match {
      case AnyValue(child, ignoreNullsExpr) =>
        getFirstOrAnyValueInfo1(t, child, ignoreNulls = ignoreNullsExpr)
      // The decimal average has no final tag: its final result is built in tryAggResultAttribute
      // as an unpacked sum divided by an unpacked count, and that branch precedes the generic
      // opaque branch.
      case _: Average if af.asInstanceOf[Average].sumDataType.isInstanceOf[DecimalType] =>
        OpaqueAggInfo(t, partialAggTag = AGG_AVG_DECIMAL_PARTIAL, mergeAggTag = AGG_AVG_DECIMAL_MERGE,
          finalAggTag = null, finalWrapper = assertOneChild1)
      case _: Average =>
        OpaqueAggInfo(t, partialAggTag = AGG_AVG_PARTIAL, mergeAggTag = AGG_AVG_MERGE,
          finalAggTag = AVG_FINAL, finalWrapper = assertOneChild1)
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
        // A decimal sum that checks overflow uses the ANSI partial, merge and final tags;
        // otherwise the plain decimal tags are used.
        if (af.asInstanceOf[Sum].checkOverflow) {
          OpaqueAggInfo(t,
            partialAggTag = AGG_SUM_DECIMAL_ANSI_PARTIAL,
            mergeAggTag = AGG_SUM_DECIMAL_ANSI_MERGE,
            finalAggTag = AGG_SUM_DECIMAL_ANSI_FINAL,
            finalWrapper = assertOneChild1)
        } else {
          OpaqueAggInfo(t,
            partialAggTag = AGG_SUM_DECIMAL_PARTIAL,
            mergeAggTag = AGG_SUM_DECIMAL_MERGE,
            finalAggTag = AGG_SUM_DECIMAL_FINAL,
            finalWrapper = assertOneChild1)
        }
      // Population standard deviation, sample standard deviation and sample variance share the
      // central-moment partial and merge tags; only the final tag differs.
      case _: StddevPop =>
        OpaqueAggInfo(t,
          partialAggTag = AGG_CENTRAL_MOMENT_PARTIAL,
          mergeAggTag = AGG_CENTRAL_MOMENT_MERGE,
          finalAggTag = Expr.Tag.STDDEV_POP_FINAL,
          finalWrapper = assertOneChild1)
      case _: StddevSamp if af.asInstanceOf[StddevSamp].nullOnDivideByZero => // stddev_samp
        OpaqueAggInfo(t,
          partialAggTag = AGG_CENTRAL_MOMENT_PARTIAL,
          mergeAggTag = AGG_CENTRAL_MOMENT_MERGE,
          finalAggTag = Expr.Tag.STDDEV_SAMP_FINAL,
          finalWrapper = assertOneChild1)
      case _: VarianceSamp if af.asInstanceOf[VarianceSamp].nullOnDivideByZero => // var_samp
        OpaqueAggInfo(t,
          partialAggTag = AGG_CENTRAL_MOMENT_PARTIAL,
          mergeAggTag = AGG_CENTRAL_MOMENT_MERGE,
          finalAggTag = Expr.Tag.VAR_SAMP_FINAL,
          finalWrapper = assertOneChild1)
    }
  }

  /**
   * The inherited flattening, without the Between override, used for a Between's own predicates so
   * they are not grouped again.
   */
  def splitAndConjuncts(condition: orig.Expression): Seq[orig.Expression] =
    super.splitConjunctivePredicates(condition)

  def conjunctOf(pair: (orig.Expression, Any)): orig.Expression = pair._1

  // Converts one expression and appends its protos; a failure leaves the enclosing
  // tryToProtos with that failure.
  def appendProtosOrReturn(
      exprCtx: ExprContext,
      nonLocalReturnKey: AnyRef,
      protos: mutable.Buffer[Expr],
      catalystExpression: orig.Expression): mutable.Buffer[Expr] = {
    // The Left is thrown as the value of a NonLocalReturnControl under the given key. Only a catch
    // that checks that same key, as tryToProtos does, returns it; called anywhere else, the
    // exception escapes.
    val result = tryToProto(catalystExpression, exprCtx)
    if (result.isLeft) {
      throw new NonLocalReturnControl(nonLocalReturnKey, result)
    }
    protos ++= result.right.get
  }

  def numLeafFieldsOf(field: StructField): Int = numLeafFields(field.dataType)

  /**
   * Both helpers defer to tryToProtos, so they stop at the first child that fails.
   */
  private def tryChildren1(catalystExpression: orig.Expression)(
      implicit exprCtx: ExprContext): Either[Seq[(orig.Expression, PhotonExprExplainCtx)], Seq[Expr]] =
    tryToProtos(catalystExpression.children)

  private def tryDescendants1(descendants: Seq[orig.Expression])(
      implicit exprCtx: ExprContext): Either[Seq[(orig.Expression, PhotonExprExplainCtx)], Seq[Expr]] =
    tryToProtos(descendants)

  /**
   * Sets the tag and marshals the Catalyst type through the shared context. When a query context
   * is given, its UUID is stored as two longs in the SQL context id. Children are added in order,
   * and the builder is returned so callers can set more fields.
   */
  private def newExprBuilder1(
      tag: Expr.Tag, children: Seq[Expr] = Nil, dt: DataType,
      origin: Option[SQLQueryContext] = None): Expr.Builder = {
    val proto = Expr.newBuilder().setTag(tag).setType(ctx.toProto(dt))
    origin.foreach(c => proto.setSqlContextId(
      UniqueId.newBuilder().setMostSignificantBits(c.contextUuid.getMostSignificantBits)
        .setLeastSignificantBits(c.contextUuid.getLeastSignificantBits))
    )

    children.foreach(proto.addChildren)

    proto
  }

  private def newAggExprBuilder1(
      tag: Expr.Tag, children: Seq[Expr], filter: Option[Expr],
      dt: DataType, origin: Option[SQLQueryContext] = None): Expr.Builder = {
    val proto = newExprBuilder1(tag, children, dt, origin)
    // The filter is set only when one is given; without one the builder is returned unchanged.
    filter.fold(proto)(proto.setAggFilter(_))
  }

  // Wrap expr with error class and parameters if expr is not supported
  private def tryExpr1(expr: Expr,
      catalystExpression: orig.Expression):  Either[Seq[(orig.Expression, PhotonExprExplainCtx)], Seq[Expr]] =
    tryExprs(expr :: Nil)(catalystExpression)

  // Builds a non-aggregate expression over the converted children.
  private def trySimpleExpr1(tag: Expr.Tag)(
      implicit catalystExpression: orig.Expression,
      exprCtx: ExprContext): Either[Seq[(orig.Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    // Unlike most custom branches, which pass no query context, this attaches the origin's query
    // context to the node.
    tryChildren1(catalystExpression).flatMap { children =>
      tryExpr1(newExprBuilder1(tag, children, catalystExpression.dataType,
        Some(catalystExpression.origin.context)).build(), catalystExpression)
    }
  }

  /**
   * Convert a list of children into a n-ary tree of expression nodes.
   * Returns None if any of the built nodes is not supported.
   */
  @annotation.tailrec
  private def toNaryExprTree1(
      n: Int,
      tag: Expr.Tag,
      children: Seq[Expr])(
      implicit catalystExpression: orig.Expression): Option[Expr] = {
    // Each round turns each group of n children into one node, and a lone trailing child passes up
    // unchanged, until one node remains. With n = 2 and children a, b, c, the rounds give [ab, c]
    // and then [abc]. A single child is returned as it is, with no node. An empty list fails the
    // assertion.
    assert(children.nonEmpty)
    children match {
      case Seq(a) => Some(a)
      case xs =>
        // The mutable flag is updated inside the map over an iterator. toList forces every group
        // before the flag is read; without it, the check would run before any node was tested. A
        // round with any unsupported node ends the whole build with None.
        var supported = true
        val result = xs.grouped(n).map {
          case Seq(a) => a
          case group =>
            val expr = newExprBuilder1(tag, group, catalystExpression.dataType).build()
            supported = supported && isExprSupported(expr)
            expr
        }.toList
        if (!supported) {
          None
        } else {
          toNaryExprTree1(n, tag, result)
        }
    }
  }

  private def tryToNaryExprTree1(n: Int, tag: Expr.Tag)(
      implicit catalystExpression: orig.Expression,
      exprCtx: ExprContext): Either[Seq[(orig.Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    // No children gives CHILD_NOT_FOUND. A tree with an unsupported node is reported as
    // UNIMPLEMENTED_EXPRESSION, not with that node's signature.
    catalystExpression.children match {
      case Seq() =>
        Left((catalystExpression, PhotonExprExplainCtx(
          ExprExplainReason.CHILD_NOT_FOUND, Map("expression" -> catalystExpression.prettyName)
        )) :: Nil)
      case _ =>
        tryChildren1(catalystExpression).flatMap { children =>
          toNaryExprTree1(n, tag, children) match {
            case Some(expr) => Right(expr :: Nil)
            case None => Left((catalystExpression, PhotonExprExplainCtx(
              ExprExplainReason.UNIMPLEMENTED_EXPRESSION,
              Map("expression" -> catalystExpression.prettyName)
            )) :: Nil)
          }
        }
    }
  }

  /**
   * Compares numLeafFields of the array type with the session limit. For example, with a limit of
   * 4, array<struct<a,b,c>> has 3 leaves and passes.
   */
  private def lambdaSupportsType1(arrayType: DataType): Boolean =
    numLeafFields(arrayType) <= SQLConf.get.getConf(
      DatabricksSQLConf.PHOTON_HOF_NESTED_STRUCT_LIMIT)

  private def tryToProtoLambda1(lambda: orig.LambdaFunction)(
      implicit exprCtx: ExprContext): Either[Seq[(orig.Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    val f = lambda.function
    // The lambda body is compiled against its arguments followed by its other references;
    // those other references are compiled in the outer context and passed in as extra children.
    val argAttributes = lambda.arguments.map(_.toAttribute)
    // f.references is turned into a list once, so the order used for the lambda's column indices
    // and the order of the captured references match. Column k of the lambda context therefore
    // lines up with the k-th child after the array in the node.
    val references = f.references.toList.filter(ref => !argAttributes.contains(ref))
    val lambdaCtx = ExprContext.fromAttributes(argAttributes ++ references)

    tryToProto(f, lambdaCtx) match {
      case Right(Seq(expr)) =>
        val lambdaProto: Seq[Expr] = expr :: Nil
        val capturedRefs = references.map { ref =>
          // Captured references compile in the outer context; the return inside the closure leaves
          // tryToProtoLambda1 at once with that failure.
          tryToProto(ref, exprCtx) match {
            case Right(Seq(e)) => e
            case Left(fail) => return Left(fail)
          }
        }.toSeq
        Right(lambdaProto ++ capturedRefs)
      case Left(fail) => Left(fail)
    }
  }

  private def createToTimestampExpr1(
      children: Seq[Expr],
      failOnError: Boolean,
      catalystExpression: orig.Expression): Either[Seq[(orig.Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    // Parse the string into a timestamp and cast that timestamp to long to extract the epoch.
    val toTimestampExprTag = if (!failOnError) Expr.Tag.TO_TIMESTAMP else Expr.Tag.ANSI_TO_TIMESTAMP

    // children(0) is the string and children(1) the format. The ANSI tag is chosen when
    // failOnError is set, and both nodes carry the origin's query context. Only the outer cast is
    // checked by tryExpr1.
    val toTimestampExpr = Expr.newBuilder
      .setTag(toTimestampExprTag)
      .setType(ctx.toProto(TimestampType))
      .setSqlContextId(UniqueId.newBuilder()
        .setMostSignificantBits(catalystExpression.origin.context.contextUuid.getMostSignificantBits)
        .setLeastSignificantBits(catalystExpression.origin.context.contextUuid.getLeastSignificantBits))
      // first child: string expression
      .addChildren(children(0))
      // second child: format expression
      .addChildren(children(1))
      .build()

    val castTimestampToLongExpr = Expr.newBuilder()
      .setTag(Expr.Tag.CAST)
      .setType(ctx.toProto(LongType))
      .setSqlContextId(UniqueId.newBuilder()
        .setMostSignificantBits(catalystExpression.origin.context.contextUuid.getMostSignificantBits)
        .setLeastSignificantBits(catalystExpression.origin.context.contextUuid.getLeastSignificantBits))
      .addChildren(toTimestampExpr)
      .build()

    tryExpr1(castTimestampToLongExpr, catalystExpression)
  }

  /**
   * Convenience method to call into the Photon validator to check a regex.
   */
  private def isValidRe2Regex1(regex: UTF8String): Boolean = {
    // Calls the native validator over JNI; the assertion requires the native library to be loaded
    // first.
    assert(JniApi.isInitialized())
    JniApi.isValidRe2Regex(regex.getBytes)
  }

  /**
   * Convenience method to call into the Photon validator to check a replacement string.
   */
  private def isValidRegexReplaceStr1(
      regex: UTF8String,
      replace: UTF8String): Boolean = {
    assert(JniApi.isInitialized())
    JniApi.isValidRe2Replace(regex.getBytes, replace.getBytes)
  }

  /**
   * The comparison ignores case, so "gcm" with "default" passes while "ECB" with "NONE" does not.
   * A null mode or padding is accepted.
   */
  private def isValidPhotonAesModeAndPadding1(
      mode: UTF8String,
      padding: UTF8String): Boolean = {
    if (mode == null || padding == null) {
      true
    } else {
      val modeUpper = mode.toString.toUpperCase()
      val paddingUpper = padding.toString.toUpperCase()
      // Photon only supports GCM and ECB modes, each with a subset of padding modes.
      (modeUpper == "GCM" && (paddingUpper == "NONE" || paddingUpper == "DEFAULT")) ||
      (modeUpper == "ECB" && (paddingUpper == "PKCS" || paddingUpper == "DEFAULT"))
    }
  }

  /**
   * Whether the given time zone, if any, is the session time zone.
   */
  private def isSessionTimeZone1(timeZoneIdOpt: Option[String], sessionTimeZone: String): Boolean = {
    // An absent zone counts as the session zone.
    timeZoneIdOpt.isEmpty || timeZoneIdOpt.get == sessionTimeZone
  }

  private def getPhotonExprExplainReasonIfIsNotSessionTimeZone1(
      timeZoneIdOpt: Option[String],
      sessionTimeZone: String): Option[(ExprExplainReason.Value, Map[String, String])] = {
    if (!isSessionTimeZone1(timeZoneIdOpt, sessionTimeZone)) {
      if (timeZoneIdOpt.isEmpty) {
        Some((ExprExplainReason.UNSUPPORTED_TIMEZONE, Map("timezone" -> "None")))
      } else {
        Some((ExprExplainReason.UNSUPPORTED_TIMEZONE, Map("timezone" -> timeZoneIdOpt.get.toString)))
      }
    } else {
      None
    }
  }

  /*
   * Create an AGG_PACK expression for an opaque aggregation function
   */
  private def pack1(af: AggregateFunction, exprs: Seq[Expr])
          (implicit catalystExpression: orig.Expression): Expr = {
    // Throws for a function without opaque info. The AGG_PACK node takes the buffer Exprs as
    // children, its type is replaced by the opaque state type, and the partial tag number is
    // recorded, the same number unpack writes.
    val opaqueInfo = opaqueAggregationInfo(af).getOrElse {
      throw new IllegalStateException(
        s"Pack shouldn't be called non opaque aggregation function $af")
    }
    val aggPack =
      AggPack.newBuilder().setPartialAggTag(opaqueInfo.partialAggTag.getNumber)

    val expr = newExprBuilder1(Expr.Tag.AGG_PACK, exprs, catalystExpression.dataType)
      .setType(opaqueInfo.dataType)
      .setAggPack(aggPack)
      .build()
    expr
  }

  private def structFieldLiteral(row: InternalRow, x0: (StructField, Int)): Literal = x0 match {
    // Reads the field at its index with its declared type, so a null field becomes a null literal
    // of that type.
    case (field, fieldIdx) => Literal(row.get(fieldIdx, field.dataType), field.dataType)
  }

  private def tryMakeNamedStruct(
      catalystExpression: Expression,
      children: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    // Field names are not children: only the values are placed, and the struct type carries the
    // names.
    tryExpr1(
      newExprBuilder1(
        Expr.Tag.MAKE_STRUCT,
        children,
        newExprBuilderDefault31(catalystExpression),
        newExprBuilderDefault41()
      ).build(),
      catalystExpression
    )
  }

  private def tryMakeStructLiteral(catalystExpression: Expression, children: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    tryExpr1(
      newExprBuilder1(
        Expr.Tag.MAKE_STRUCT,
        children,
        newExprBuilderDefault31(catalystExpression),
        newExprBuilderDefault41()
      ).build(),
      catalystExpression
    )
  }

  private def isLiteralNameOrValue(x0: (Expression, Int)): Boolean = x0 match {
    // Positions alternate name, value. Odd positions are values and always pass; even positions
    // are names and must be literals. In named_struct('a', x, col, y), position 2 fails.
    case (c, i) => i % 2 == 1 || c.isInstanceOf[Literal]
  }

  private def isIndexedStructChild(checkIfrefutable: (Expression, Int)): Boolean = checkIfrefutable match {
    case (c, i) => true
    case _ => false
  }

  private def appendNonLiteralName(msg: ObjectRef[String], x0: (Expression, Int)): Unit = x0 match {
    case (c, i) =>
      // Adds each non-literal name with a trailing space; tryToProto trims the last one.
      if (i % 2 == 0 && !c.isInstanceOf[Literal]) {
        msg.elem = msg.elem + c.toString + " "
      }
  }

  private def tryMakeArray(catalystExpression: Expression, children: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    tryExpr1(
      newExprBuilder1(
        Expr.Tag.MAKE_ARRAY,
        children,
        newExprBuilderDefault31(catalystExpression),
        newExprBuilderDefault41()
      ).build(),
      catalystExpression
    )
  }

  private def mapEntryLiterals(mapType: MapType, x0: (Any, Any)): Seq[Literal] = x0 match {
    case (key, value) =>
      Seq(
        Literal.create(key, mapType.keyType),
        Literal.create(value, mapType.valueType))
  }

  private def tryMakeMap(
      catalystExpression: Expression,
      children: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    // Map literals always use the policy that raises an error on duplicate keys, whatever the
    // session's dedup setting.
    tryExpr1(
      newExprBuilder1(
        Expr.Tag.MAKE_MAP_EXCEPTION_POLICY,
        children,
        newExprBuilderDefault31(catalystExpression),
        newExprBuilderDefault41()
      ).build(),
      catalystExpression
    )
  }

  private def tryGetStructField(
      fieldIdxPath: Seq[Int],
      catalystExpression: Expression,
      children: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    val builder = newExprBuilder1(
      Expr.Tag.GET_STRUCT_FIELD,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    )

    val getStructFieldBuilder = builder.getGetStructFieldBuilder
    // The ordinals go in path order from the root, so a.b.c with b at 1 and c at 0 gives field
    // indices 1, 0.
    fieldIdxPath.foreach(getStructFieldBuilder.addFieldIdx(_))

    tryExpr1(builder.build, catalystExpression)
  }

  private def tryGetArrayStructFields(
      field: Int,
      catalystExpression: Expression,
      children: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    val builder = newExprBuilder1(
      Expr.Tag.GET_ARRAY_STRUCT_FIELDS,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    )
    // A single ordinal, read from every struct element of the array.
    builder.getGetStructFieldBuilder.addFieldIdx(field)
    tryExpr1(builder.build, catalystExpression)
  }

  private def tryTransformField(
      ordinal: Int,
      catalystExpression: Expression,
      children: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    val builder = newExprBuilder1(
      Expr.Tag.GET_ARRAY_STRUCT_FIELDS,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    )

    val getStructFieldBuilder = builder.getGetStructFieldBuilder
    // Builds the same node as GetArrayStructFields, since transform(arr, x -> x.f) reads one field
    // of each element.
    Seq(ordinal).foreach(getStructFieldBuilder.addFieldIdx(_))

    tryExpr1(builder.build, catalystExpression)
  }

  private def tryArrayTransform(lambdaFunction: LambdaFunction, arrayChild: Expression, exprCtx: ExprContext, catalystExpression: Expression, lambdaResult: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    // The first result is the lambda itself, the rest are the references it captures.
    val lambdaProto = lambdaResult.head
    val capturedRefs = lambdaResult.tail

    // A two-argument lambda (element, index) takes the WITH_INDEX tag; otherwise exactly one
    // argument is asserted.
    val tag = if (lambdaFunction.arguments.size == 2) {
      Expr.Tag.ARRAY_TRANSFORM_WITH_INDEX
    } else {
      assert(lambdaFunction.arguments.size == 1)
      Expr.Tag.ARRAY_TRANSFORM
    }

    tryToProto(arrayChild, exprCtx).flatMap { arrayExpr =>
      // The children are the array followed by the references captured by the lambda, so the
      // lambda itself can be serialized on its own.
      tryExpr1(
        newExprBuilder1(
          tag,
          arrayExpr ++ capturedRefs,
          newExprBuilderDefault31(catalystExpression),
          newExprBuilderDefault41()
        )
          .setLambdaFunction(lambdaProto)
          .build,
        catalystExpression
      )
    }
  }

  private def tryArrayFilter(lambdaFunction: LambdaFunction, arrayChild: Expression, exprCtx: ExprContext, catalystExpression: Expression, lambdaResult: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    // The first result is the lambda itself, the rest are the references it captures.
    val lambdaProto = lambdaResult.head
    val capturedRefs = lambdaResult.tail

    // As for transform: two arguments select the WITH_INDEX variant, and one argument is asserted
    // otherwise.
    val tag = if (lambdaFunction.arguments.size == 2) {
      Expr.Tag.ARRAY_FILTER_WITH_INDEX
    } else {
      assert(lambdaFunction.arguments.size == 1)
      Expr.Tag.ARRAY_FILTER
    }

    tryToProto(arrayChild, exprCtx).flatMap { arrayExpr =>
      // TODO: this code is copied more or less exactly from above, dedup
      tryExpr1(
        newExprBuilder1(
          tag,
          arrayExpr ++ capturedRefs,
          newExprBuilderDefault31(catalystExpression),
          newExprBuilderDefault41()
        )
          .setLambdaFunction(lambdaProto)
          .build,
        catalystExpression
      )
    }
  }

  private def tryArrayExists(lambdaFunction: LambdaFunction, arrayChild: Expression, exprCtx: ExprContext, catalystExpression: Expression, lambdaResult: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = lambdaResult match {
    // The first result is the lambda itself, the rest are the references it captures.
    case lambdaProto :: capturedRefs =>
      // exists takes only single-argument lambdas; the array comes first, then the captured
      // references, and the body is set as the lambda function.
      assert(lambdaFunction.arguments.size == 1)

      tryToProto(arrayChild, exprCtx).flatMap { arrayExpr =>
        // TODO: this code is copied more or less exactly from above, dedup
        tryExpr1(
          newExprBuilder1(
            Expr.Tag.ARRAY_EXISTS,
            arrayExpr ++ capturedRefs,
            newExprBuilderDefault31(catalystExpression),
            newExprBuilderDefault41()
          )
            .setLambdaFunction(lambdaProto)
            .build,
          catalystExpression
        )
      }
  }

  private def tryArrayForAll(lambdaFunction: LambdaFunction, arrayChild: Expression, exprCtx: ExprContext, catalystExpression: Expression, lambdaResult: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = lambdaResult match {
    // The first result is the lambda itself, the rest are the references it captures.
    case lambdaProto :: capturedRefs =>
      // forall follows exists: one argument, with the array then the captured references as
      // children.
      assert(lambdaFunction.arguments.size == 1)

      tryToProto(arrayChild, exprCtx).flatMap { arrayExpr =>
        // TODO: this code is copied more or less exactly from above, dedup
        tryExpr1(
          newExprBuilder1(
            Expr.Tag.ARRAY_FOR_ALL,
            arrayExpr ++ capturedRefs,
            newExprBuilderDefault31(catalystExpression),
            newExprBuilderDefault41()
          )
            .setLambdaFunction(lambdaProto)
            .build,
          catalystExpression
        )
      }
  }

  private def tryDecimalArithmetic(
      tag: Expr.Tag,
      catalystExpression: Expression,
      child: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    // The node is typed with the Catalyst result decimal type, while the operands may carry
    // narrowed literal types from DecimalArithmetic.
    tryExpr1(
      newExprBuilder1(
        tag,
        child,
        newExprBuilderDefault31(catalystExpression),
        newExprBuilderDefault41()
      ).build(),
      catalystExpression
    )
  }

  private def trySplitPart(catalystExpression: Expression, children: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    // The children keep the order string, delimiter, part number, as compiled in tryToProto.
    tryExpr1(
      newExprBuilder1(
        Expr.Tag.SPLIT_PART,
        children,
        newExprBuilderDefault31(catalystExpression),
        newExprBuilderDefault41()
      ).build(),
      catalystExpression
    )
  }

  /**
   * The common builder for the timestamp add and diff units and DATE_FORMAT: the given tag, the
   * expression's type, no query context.
   */
  private def tryTaggedExpr(
      tag: Expr.Tag,
      catalystExpression: Expression,
      children: Seq[Expr]) = tryExpr1(
    newExprBuilder1(
      tag,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(),
    catalystExpression
  )

  private def addToUnixTimestampReason(
      exprExplainReasons: ObjectRef[Seq[(Expression, PhotonExprExplainCtx)]],
      reason: (Expression, PhotonExprExplainCtx)): Unit = {
    // Appends into the shared cell, so tryToProto can test whether any reason was found.
    exprExplainReasons.elem :+= reason
  }

  private def tryToUnixTimestamp(catalystExpression: Expression, children: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    // Only children(0), the time value, becomes a child; the compiled format child is left out.
    tryExpr1(
      newExprBuilder1(
        Expr.Tag.UNIX_TIMESTAMP,
        Seq(children(0)),
        newExprBuilderDefault31(catalystExpression),
        newExprBuilderDefault41()
      ).build(),
      catalystExpression
    )
  }

  private def addUnixTimestampReason(
      exprExplainReasons: ObjectRef[Seq[(Expression, PhotonExprExplainCtx)]],
      reason: (Expression, PhotonExprExplainCtx)): Unit = {
    exprExplainReasons.elem :+= reason
  }

  /**
   * Same node as tryToUnixTimestamp: only the time value, typed as the expression.
   */
  private def tryUnixTimestamp(catalystExpression: Expression, children: Seq[Expr]) = tryExpr1(
    newExprBuilder1(
      Expr.Tag.UNIX_TIMESTAMP,
      Seq(children(0)),
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(),
    catalystExpression
  )

  private def addTimestampAddReason(
      exprExplainReasons: ObjectRef[Seq[(Expression, PhotonExprExplainCtx)]],
      reason: (Expression, PhotonExprExplainCtx)): Unit = {
    exprExplainReasons.elem :+= reason
  }

  private def addTimestampDiffReason(
      exprExplainReasons: ObjectRef[Seq[(Expression, PhotonExprExplainCtx)]],
      reason: (Expression, PhotonExprExplainCtx)): Unit = {
    exprExplainReasons.elem :+= reason
  }

  /**
   * Children arrive as value, lower, upper from the Between branch.
   */
  private def tryBetween(catalystExpression: Expression, children: Seq[Expr]) = tryExpr1(
    newExprBuilder1(
      Expr.Tag.BETWEEN,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(),
    catalystExpression
  )

  /**
   * One node over all flattened disjuncts, so its child count equals the number of disjuncts.
   */
  private def tryLazyOr(catalystExpression: Expression, disjuncts: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    tryExpr1(
      newExprBuilder1(
        Expr.Tag.LAZY_OR,
        disjuncts,
        newExprBuilderDefault31(catalystExpression),
        newExprBuilderDefault41()
      ).build(),
      catalystExpression
    )
  }

  /**
   * One node over all conjuncts, a Between-shaped pair counting as one.
   */
  private def tryLazyAnd(catalystExpression: Expression, conjuncts: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    tryExpr1(
      newExprBuilder1(
        Expr.Tag.LAZY_AND,
        conjuncts,
        newExprBuilderDefault31(catalystExpression),
        newExprBuilderDefault41()
      ).build(),
      catalystExpression
    )
  }

  private def tryNotEqualTo(catalystExpression: Expression, children: Seq[Expr]) = tryExpr1(
    newExprBuilder1(
      Expr.Tag.NOT_EQUAL_TO,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(),
    catalystExpression
  )

  private def tryNotEqualNullSafe(catalystExpression: Expression, children: Seq[Expr]) = tryExpr1(
    newExprBuilder1(
      Expr.Tag.NOT_EQUAL_NULL_SAFE,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(),
    catalystExpression
  )

  private def tryNotContains(catalystExpression: Expression, children: Seq[Expr]) =
    tryExpr1(newExprBuilder1(
      Expr.Tag.NOT_CONTAINS,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(), catalystExpression)

  private def tryNotStartsWith(catalystExpression: Expression, children: Seq[Expr]) =
    tryExpr1(newExprBuilder1(
      Expr.Tag.NOT_STARTSWITH,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(), catalystExpression)

  private def tryNotEndsWith(catalystExpression: Expression, children: Seq[Expr]) =
    tryExpr1(newExprBuilder1(
      Expr.Tag.NOT_ENDSWITH,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(), catalystExpression)

  // Eager version of `Or` expression, which does not short-circuit evaluation.
  private def tryEagerOr(catalystExpression: Expression, children: Seq[Expr]) =
    tryExpr1(newExprBuilder1(
      Expr.Tag.EAGER_OR,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(), catalystExpression)

  private def isStringConcatArgument(expr: Expression): Boolean = expr.dataType.isInstanceOf[StringType]

  private def isIndexedConcatArgument(pair: (Expression, Int)): Boolean = pair match {
    case (_, _) => true
    case _ => false
  }

  // Appends the index of a non-string child to the message.
  private def appendNonStringIndex(msg: String, pair: (Expression, Int)): String = pair match {
    // Positions start at 0. For example concat(s, 1, t, 2.0) gives "...at: 1 3".
    case (child, index) =>
      if (!child.dataType.isInstanceOf[StringType]) {
        msg + index + " "
      } else {
        msg
      }
  }

  private def isStringConcatWsArgument(expr: Expression): Boolean = expr.dataType.isInstanceOf[StringType]

  // Casts the input to timestamp before formatting it.
  private def tryFromUnixTime(catalystExpression: Expression, children: Seq[Expr]) = {
    // The seconds value is cast to a timestamp with no query context, and the cast becomes the
    // first child of DATE_FORMAT, followed by the format.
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

  private def appendFromUnixTimeReason[A, B](exprExplainReasons: Seq[(A, B)], reason: (A, B)): Seq[(A, B)] =
    exprExplainReasons :+ reason

  // Date format timestamp with hour granularity (hh)
  private def tryDateFormatHour(catalystExpression: Expression, children: Seq[Expr]) =
    // Typed as a string whatever the expression's type, with the timestamp as its only child.
    tryExpr1(newExprBuilder1(
      Expr.Tag.DATE_FORMAT_HH,
      Seq(children(0)),
      StringType,
      newExprBuilderDefault41()
    ).build(), catalystExpression)

  // Cast a type to string type
  private def tryCastToString(catalystExpression: Expression, descendants: Seq[Expr]) =
    // Typed as a string, over whatever single descendant the Cast branch compiled.
    tryExpr1(newExprBuilder1(
      Expr.Tag.CAST,
      descendants,
      StringType,
      newExprBuilderDefault41()
    ).build(), catalystExpression)

  // Cast date to string type
  private def tryCastThroughDateToString(catalystExpression: Expression, children: Seq[Expr]) = {

    // Cast to Date removes the time part before casting to string
    val castToDate =  newExprBuilder1(
      Expr.Tag.CAST,
      Seq(children(0)),
      DateType,
      newExprBuilderDefault41()
    ).build()

    // The outer cast to string wraps the inner cast to date, so the string holds only the date
    // part.
    tryExpr1(newExprBuilder1(
      Expr.Tag.CAST,
      Seq(castToDate),
      StringType,
      newExprBuilderDefault41()
    ).build(), catalystExpression)
  }

  private def appendCastReason[A, B](exprExplainReasons: Seq[(A, B)], reason: (A, B)): Seq[(A, B)] =
    exprExplainReasons :+ reason

  // NextDay with the `dayOfWeek` given as `litExpr`
  private def tryNextDay(litExpr: Expr, catalystExpression: Expression, children: Seq[Expr]) =
    tryExpr1(newExprBuilder1(
      Expr.Tag.NEXT_DAY,
      Seq(children(0), litExpr),
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(), catalystExpression)

  // NextDay with the `dayOfWeek` given as `litExpr`
  private def tryNextDayFailingOnError(litExpr: Expr, catalystExpression: Expression, children: Seq[Expr]) =
    tryExpr1(newExprBuilder1(
      Expr.Tag.NEXT_DAY,
      Seq(children(0), litExpr),
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(), catalystExpression)

  private def tryStringInstr(catalystExpression: Expression, children: Seq[Expr]) = {
    // The children are swapped and a start position of 1 is passed as the third child.
    val lit = LiteralVal.newBuilder()
      .setIsNull(false)
      .setIntValue(1).build()

    // The start position literal is typed as the expression's own type. For example instr('abc',
    // 'b') becomes locate('b', 'abc', 1), which gives 2.
    val litExpr = newExprBuilder1(
      Expr.Tag.LITERAL,
      newExprBuilderDefault21(),
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).setLiteral(lit).build()
    tryExpr1(newExprBuilder1(
      Expr.Tag.STRING_LOCATE,
      Seq(children(1), children(0), litExpr),
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(), catalystExpression)
  }

  /**
   * Maps are refused, while arrays and structs of supported types are allowed.
   */
  private def isMurmur3HashableChild(child: Expression): Boolean = {
    // all children must be of photon-supported types, and not map types
    supportsDataType(child.dataType) && !child.dataType.isInstanceOf[MapType]
  }

  private def tryMurmur3Hash(seed: Int, catalystExpression: Expression, children: Seq[Expr]) = {
    // The seed goes on HashParameters; the children are the hashed arguments in order.
    val hashParams = HashParameters.newBuilder().setHashSeed(seed).build()
    tryExpr1(newExprBuilder1(
      Expr.Tag.MURMUR3_HASH,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).setHashParameters(hashParams).build(), catalystExpression)
  }

  private def isXxHash64HashableChild(child: Expression): Boolean = {
    // all children must be of photon-supported types, and not map types
    supportsDataType(child.dataType) && !child.dataType.isInstanceOf[MapType]
  }

  private def tryXxHash64(seed: Long, catalystExpression: Expression, children: Seq[Expr]) = {
    val hashParams = HashParameters.newBuilder().setHashSeed(seed).build()
    tryExpr1(newExprBuilder1(
      Expr.Tag.XXH64_HASH,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).setHashParameters(hashParams).build(), catalystExpression)
  }

  private def tryAtLeastNNonNulls(n: Int, catalystExpression: Expression, children: Seq[Expr]) = {
    // For example AtLeastNNonNulls(2, a, b, c) gives the children 2, a, b, c; n is an integer
    // literal with no null flag set.
    val nLit = LiteralVal.newBuilder().setIntValue(n).build()
    val nExpr = newExprBuilder1(
      Expr.Tag.LITERAL,
      newExprBuilderDefault21(),
      IntegerType,
      newExprBuilderDefault41()
    ).setLiteral(nLit).build()
    tryExpr1(newExprBuilder1(
      Expr.Tag.AT_LEAST_N_NON_NULLS,
      nExpr +: children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(), catalystExpression)
  }

  private def tryIncrementMetric(metric: SQLMetric, catalystExpression: Expression, children: Seq[Expr]) = {
    val builder = newExprBuilder1(
      Expr.Tag.INCREMENT_METRIC,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    )
    // Only the accumulator id is set; the children keep the inputs of the compiled expression.
    builder.getIncrementMetricBuilder.setAccumulatorId(metric.id)
    tryExpr1(builder.build(), catalystExpression)
  }

  /**
   * Children are the value followed by the literal set values, as built in the InSet branch.
   */
  private def tryInSet(catalystExpression: Expression, children: Seq[Expr]) =
    tryExpr1(newExprBuilder1(
      Expr.Tag.IN,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(), catalystExpression)

  private def tryBloomFilterMightContain(catalystExpression: Expression, children: Seq[Expr]) =
    tryExpr1(newExprBuilder1(
      Expr.Tag.BLOOM_FILTER_MIGHT_CONTAIN,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).setBloomFilterId(bloomFilterId.getAndIncrement()).build(), catalystExpression)

  /**
   * The FILTER clause compiles in the same context as the aggregate.
   */
  private def tryFilterToProto(exprCtx: ExprContext, x: Expression) =
    tryToProto(x, exprCtx)

  /**
   * AGG_SUM over the compiled sum input, typed as the Catalyst sum, with the optional filter
   * attached.
   */
  private def tryAggSum(filter: Option[Expr], catalystExpression: Expression, decimalExpr: Seq[Expr]) =
    tryExpr1(newAggExprBuilder1(Expr.Tag.AGG_SUM,
      decimalExpr,
      filter,
      newAggExprBuilderDefault41(catalystExpression),
      newAggExprBuilderDefault51()).build(),
      catalystExpression)

  private def tryOpaqueAggPartial(
      o: OpaqueAggInfo,
      filter: Option[Expr],
      catalystExpression: Expression,
      child: Seq[Expr]) =
    // The type is replaced by the opaque state type, so the partial output column holds the packed
    // state that AGG_UNPACK and the final tags read.
    tryExpr1(newAggExprBuilder1(o.partialAggTag,
      child,
      filter,
      newAggExprBuilderDefault41(catalystExpression),
      newAggExprBuilderDefault51()).setType(o.dataType).build(),
      catalystExpression)

  // Offset is represented literally in WindowOffset, so this function
  // converts the offset to a literal value
  private def tryWindowOffset(offsetProto: LiteralVal, catalystExpression: Expression, children: Seq[Expr]) = {
    // Children are input, offset, default. For LAG the offset arrives negated, so lag(x, 2)
    // carries -2 and lead(x, 2) carries 2.
    val offset = newExprBuilder1(
      Expr.Tag.LITERAL,
      newExprBuilderDefault21(),
      IntegerType,
      newExprBuilderDefault41()
    ).setLiteral(offsetProto).build()
    tryExpr1(newExprBuilder1(
      Expr.Tag.WINDOW_OFFSET,
      Seq(children(0), offset, children(1)),
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()).build(),
      catalystExpression)
  }

  /**
   * Min, max, first, any_value and last in a window need one of these result types; nested types
   * are refused.
   */
  private def standardAggTypeSupported1(dt: DataType): Boolean = dt match {
    case BooleanType | ByteType | ShortType | IntegerType | LongType | FloatType | DoubleType |
         TimestampType | DateType | StringType | BinaryType => true
    case DecimalType() => true
    case _ => false
  }

  // Ranking functions are always supported; offset and distribution functions need spilling.
  private def isWindowSupported1(w: WindowExpression, spillingEnabled: Boolean): Boolean =
    w.windowFunction match {
      case _: RowNumber | _: Rank | _: DenseRank => true
      case _: Lag | _: Lead | _: PercentRank | _: NTile | _: CumeDist | _: NthValue => spillingEnabled
      // Sum, average and count are accepted for any type. Sample standard deviation and variance
      // are accepted only with nullOnDivideByZero, matching their opaque info.
      case agg: AggregateExpression =>
        agg.aggregateFunction match {
          case _: Sum | _: Average | _: Count => true
          case min: Min => standardAggTypeSupported1(min.dataType)
          case max: Max => standardAggTypeSupported1(max.dataType)
          case first: First => standardAggTypeSupported1(first.dataType)
          case anyValue: AnyValue => standardAggTypeSupported1(anyValue.dataType)
          case last: Last => standardAggTypeSupported1(last.dataType)
          case _: StddevPop => true
          case stddev: StddevSamp if stddev.nullOnDivideByZero => true
          case variance: VarianceSamp if variance.nullOnDivideByZero => true
          case _ => false
        }
      case _ => false
    }

  /**
   * Returns None when a bound is neither special nor a foldable value the engine can encode.
   * Unbounded preceding and unbounded following share one UNBOUNDED marker, the side being implied
   * by the field it is set on.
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
        // A zero row offset, or a range offset equal to its numeric type's default, becomes
        // CURRENT_ROW. For example ROWS 0 PRECEDING and RANGE 0 of a long both give CURRENT_ROW,
        // while ROWS 3 PRECEDING becomes a literal bound.
        val isSpecialCase = (literal.value, literal.dataType, frameType) match {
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
            case SupportedLiteral(literalProto) if supportsDataType(bound.dataType) =>
              val frameOffset = newExprBuilder1(
                Expr.Tag.LITERAL,
                newExprBuilderDefault21,
                bound.dataType,
                newExprBuilderDefault41
              ).setLiteral(literalProto).build()
              boundBuilder.setBoundExpr(frameOffset)
            // A null builder here becomes None through the Option below, so an unencodable bound
            // rejects the frame.
            case _ => null
          }
        }
      }
      case _ => null
    }

    Option(foldableBound).map(_.build)
  }

  /**
   * Returns Some(expr) with null on success. On failure it returns None with the part to blame:
   * the aggregate, the window function, the window spec, or the whole window expression.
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

    // A row frame from unbounded preceding to current row is always allowed. A fully unbounded
    // frame, a range frame to current row, and unbounded preceding to an offset all need spilling.
    // Bounded row frames allow lag and lead, refuse nth_value, first and last, and need sliding
    // and spilling for other aggregates, plus the removable flag for aggregates registered as
    // removable.
    def frameSupported(frameType: FrameType, lower: Expression, upper: Expression): Boolean =
      (frameType, lower, upper) match {
        case (_, UnboundedPreceding, UnboundedFollowing) => spillingEnabled
        case (RowFrame, UnboundedPreceding, CurrentRow) => true
        case (RangeFrame, UnboundedPreceding, CurrentRow) => spillingEnabled
        case (_, UnboundedPreceding, SupportedOffset(_)) => spillingEnabled
        case (RowFrame, SupportedOffset(_), SupportedOffset(_)) =>
          w.windowFunction match {
            case _: Lag | _: Lead => true
            case _: NthValue => false
            case ae: AggregateExpression =>
              ae.aggregateFunction match {
                case _: First | _: Last => false
                case _ if RemovableAggregateRegistry.hasRemovableAggregateSupport(
                    ae.aggregateFunction) =>
                  slidingEnabled && spillingEnabled && removableEnabled
                case _ => slidingEnabled && spillingEnabled
              }
          }
        case _ => false
      }

    // Aggregates are evaluated as partial aggregates, followed by their result expression.
    val (windowFnExpr, resultProto) = w.windowFunction match {
      case ae: AggregateExpression =>
        // The aggregate compiles as a partial aggregate. Its result expression comes from a
        // one-entry ResultAggExprContext that places the aggregate at index 0, and the aggregate's
        // own mode selects the result branch.
        val partial = ae.makePartial(Partial)
        ResultAggExprContext(AttributeMap(Seq(ae.resultAttribute -> ae)), Map(ae -> 0))
          .tryAggResultAttribute(ae.resultAttribute) match {
          case Right(Seq(resultExpr)) => (partial, Option(resultExpr))
          // The return leaves convertToProto1 at once, blaming the aggregate when its result
          // expression fails.
          case _ => return (None, ae)
        }
      case other: Expression => (other, None)
    }

    tryToProto(windowFnExpr, exprCtx) match {
      case Right(Seq(windowFnProto)) =>
        // Support is checked only after the function compiles, so a failed compile is blamed on
        // the function expression instead.
        if (!isWindowSupported1(w, spillingEnabled)) {
          return (None, w.windowFunction)
        }
        tryToProtos(w.windowSpec.partitionSpec)(exprCtx) match {
          case Left(_) => (None, w.windowSpec)
          case Right(partitionSpec) =>
            w.windowSpec.frameSpecification match {
              // Reaching here with an unspecified frame throws rather than returning a failure.
              case UnspecifiedFrame =>
                throw new IllegalArgumentException("Found an UnspecifiedFrame, " +
                  "but is not expected, since it should have been converted to a default frame. " +
                  s"expression: $w")
              case SpecifiedWindowFrame(frameType, lower, upper) =>
                // isOffset is set when the function compiled to WINDOW_OFFSET, which happens only
                // through LagOrLead.
                val frameBuilder = WindowFrame.newBuilder()
                  .setIsRange(frameType == RangeFrame)
                  .setAnsiEnabled(ansiEnabled)
                  .setIsOffset(windowFnProto.getTag == Expr.Tag.WINDOW_OFFSET)
                (frameBound1(lower, frameType), frameBound1(upper, frameType)) match {
                  case (Some(lowerProto), Some(upperProto))
                      if frameSupported(frameType, lower, upper) =>
                    frameBuilder.setLowerBound(lowerProto)
                    frameBuilder.setUpperBound(upperProto)
                    val frameParameters = frameBuilder.build()
                    val windowParametersBuilder = WindowParameters.newBuilder()
                    partitionSpec.foreach(windowParametersBuilder.addPartitionSpec(_))
                    windowParametersBuilder.setFrame(frameParameters)
                    // An aggregate contributes its partial function and then its result expression
                    // as children; any other function contributes one child.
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

  private def withDateFormat(
      optionsBuilder: JsonOptions.Builder,
      dateFormat: String): JsonOptions.Builder =
    optionsBuilder.setDateFormat(dateFormat)

  private def withTimestampFormat(
      optionsBuilder: JsonOptions.Builder,
      timestampFormat: String): JsonOptions.Builder =
    optionsBuilder.setTimestampFormat(timestampFormat)

  private def tryFromJson(
      schema: DataType,
      optionsProto: JsonOptions,
      catalystExpression: Expression,
      children: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    val expr = newExprBuilder1(
      Expr.Tag.FROM_JSON,
      children,
      nullableSchema(schema),
      newExprBuilderDefault41
    ).setJsonOptions(optionsProto).build()
    tryExpr1(expr, catalystExpression)
  }

  /**
   * Describes an aggregate whose buffer is opaque to Spark: its Photon type, the tags used for
   * the partial, merge and final aggregation, and how to pick its children.
   */
  case class OpaqueAggInfo(
      dataType: com.nortevik.sql.serialization.protobuf.DataType,
      partialAggTag: Expr.Tag,
      mergeAggTag: Expr.Tag,
      finalAggTag: Expr.Tag,
      finalWrapper: Seq[Expr] => Seq[Expr])

  object OpaqueAggInfo {
    /**
     * Runs opaqueAggregationInfo on each match and returns the info together with the function
     * itself, so patterns can bind either one.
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
      // The value must be the left side of both comparisons. x >= 1 AND x <= 5 yields (1, x, 5, [x
      // >= 1, x <= 5]), while 1 <= x AND x <= 5 does not match. In the IsNotNull form, all three
      // values must be semantically equal.
      expr match {
        case And(gte @ GreaterThanOrEqual(value1, lower),
                 lte @ LessThanOrEqual(value2, upper))
          if supportsBetween(value1.dataType) &&
            value1.semanticEquals(value2) =>
          Some((lower, value1, upper, Seq(gte, lte)))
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
    /**
     * EvalMode.ANSI selects the ANSI tags, and every other mode takes the plain ones. Only
     * multiply and divide can retype a literal operand.
     */
    def unapply(expr: Expression): Option[(Expression, Expression, Expr.Tag)] = {
      expr match {
        case Add(ArithmeticOperand(lhsExpr), ArithmeticOperand(rhsExpr), evalMode) =>
          val tag = if (evalMode != EvalMode.ANSI) Expr.Tag.DECIMAL_ADD else Expr.Tag.ANSI_DECIMAL_ADD
          Some((lhsExpr, rhsExpr, tag))
        case Subtract(ArithmeticOperand(lhsExpr), ArithmeticOperand(rhsExpr), evalMode) =>
          val tag = if (evalMode != EvalMode.ANSI) Expr.Tag.DECIMAL_SUBTRACT else Expr.Tag.ANSI_DECIMAL_SUBTRACT
          Some((lhsExpr, rhsExpr, tag))
        case Multiply(ArithmeticOperand(lhsExpr), ArithmeticOperand(rhsExpr), evalMode) =>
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

      case GetStructField(child, ordinal, maybeName) =>
        // Collapse nested Gets into one expression.
        unapply(child) match {
          // The ordinal is appended after the inner path, so for a.b.c with b at 1 and c at 0 the
          // result is (a, [1, 0]).
          case Some((root, path)) =>
            Some((root, path ++ Seq(ordinal)))
          case None =>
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
    /**
     * Matches arrays whose element is not nested and returns the expression itself.
     */
    def unapply(expr: Expression): Option[Expression] = expr.dataType match {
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

    /**
     * Columns are numbered by their position in the plan's output, starting at 0.
     */
    def fromPlan(plan: SparkPlan): ExprContext = {
      fromAttributes(plan.output)
    }

    def fromAttributeMap(map: AttributeMap[Int]): ExprContext = {
      ExprContext(map, UnpackedAggExprContext(spilling = false))
    }

    def fromAttributes(attributes: Seq[Attribute]): ExprContext = {
      ExprContext(AttributeMap(attributes.zipWithIndex), UnpackedAggExprContext(spilling = false))
    }

    /**
     * Same numbering as fromAttributes, but window expressions compiled in this context are
     * allowed the frames and functions that need spilling.
     */
    def fromAttributesForSpilling(attributes: Seq[Attribute]): ExprContext = {
      ExprContext(AttributeMap(attributes.zipWithIndex), UnpackedAggExprContext(spilling = true))
    }

    def forAggResultExprs(
        groupingExpressions: Seq[NamedExpression],
        aggregateExpressions: Seq[AggregateExpression]): ExprContext = {
      // Grouping attributes take indices 0 to g-1, and aggregate j takes g + j. For example, with
      // 2 grouping columns and 3 aggregates, the aggregates sit at 2, 3 and 4. Every result
      // attribute of an aggregate maps back to it.
      val attrToIdx: AttributeMap[Int] = AttributeMap(
        groupingExpressions.map(_.toAttribute).zipWithIndex)
      val resultAttrToAggExpr =
        AttributeMap(aggregateExpressions.flatMap(ae => {
          ae.resultAttributes.map(_ -> ae)
        }))
      val aggExprToIdx = aggregateExpressions.zipWithIndex.map {
        case (ae, aeIndex) => ae -> (aeIndex + groupingExpressions.size)
      }.toMap
      ExprContext(attrToIdx, ResultAggExprContext(resultAttrToAggExpr, aggExprToIdx))
    }

    def forWindowAggResultExprs(
        childPlan: SparkPlan,
        windowExpressions: Seq[WindowExpression]): ExprContext = {
      // Window results follow the child's output columns. A child with 4 columns puts the first
      // window expression at 4.
      val aggExprToIdx = windowExpressions.zipWithIndex.map {
        case (ae, aeIndex) => ae -> (aeIndex + childPlan.output.size)
      }.toMap
      ExprContext(AttributeMap(childPlan.output.zipWithIndex),
        WindowAggExprContext(aggExprToIdx))
    }

    def forPackExprs(
        numGroupingExprs: Int,
        aggExprs: Seq[AggregateExpression]): ExprContext = {
      // Buffer attributes of all aggregates are flattened in order after the grouping columns. For
      // example, 1 grouping column, then an average with sum and count buffers, then max, gives 1,
      // 2 and 3.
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
    /**
     * Both forms match only while approximate count distinct is enabled. The declarative form
     * validates its relativeSD literal first, and the word count comes from the HyperLogLog++
     * helper for that relativeSD.
     */
    def unapply(
        expr: Expression): Option[(Expression, Boolean, Double, Int)]  = expr match {
      case ae: HyperLogLogPlusPlusDeclarative if approxCountDistinctEnabled =>
        val relativeSD = HyperLogLogPlusPlus.validateDoubleLiteral(ae.relativeSD)
        Some((ae.child, true, relativeSD, new HyperLogLogPlusPlusHelper(relativeSD).numWords))
      case ae: HyperLogLogPlusPlus if approxCountDistinctEnabled =>
        Some((ae.child, false, ae.relativeSD, new HyperLogLogPlusPlusHelper(ae.relativeSD).numWords))
      case _ =>
        None
    }
  }

  /**
   * Sealed, so the matches on aggExprCtx in tryToProto see only the four contexts defined in this
   * object.
   */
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
      // Looking up an attribute that is not in the map throws, so callers test contains first, as
      // the Attribute branch does. Partial and merge modes resolve buffer attributes by position.
      // Final and complete modes require the aggregate's result attribute.
      val ae = resultAttributeToAggExpression(attr)
      ae.mode match {
        case Partial | PartialMerge =>
          // args refer back to the agg buffer
          val aggBufferAttrToFieldIdx =
            AttributeMap(ae.resultAggBufferAttributes.zipWithIndex)

          assert(aggBufferAttrToFieldIdx.contains(attr),
            s"$attr not in ${ae.resultAggBufferAttributes}")

          // For these aggregates the buffer attribute is the partial output, read as the column at
          // the aggregate's index.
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

            // A non-decimal sum has two buffer attributes. The sum is read from the aggregate's
            // column, and isEmpty is given as a constant false literal.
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

                case 1 => // isEmpty
                  // The false boolean literal always has an encoding, so this partial match
                  // succeeds.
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

            // Each buffer attribute of an opaque aggregate is unpacked by its position from the
            // packed state column.
            case OpaqueAggInfo(_, _) =>
              val expr = unpack(attr.dataType, aggBufferAttrToFieldIdx(attr), ae.aggregateFunction,
                aggregateExpressionToIndex(ae))
              tryExprs(expr :: Nil)(attr)

            // Percentile and Approx. Count Distinct need custom result processing for partial aggs.
            case p: Percentile if hashBasedAggregatesEnabled =>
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
            // The declarative form keeps its sketch as the array column itself. The other form
            // unpacks the buffer attribute at its position from that array.
            case AnyHyperLogLogPlusPlus(_, isArray, _, _) =>
              val arrayBuilder = Expr.newBuilder()
                .setTag(Expr.Tag.ATTRIBUTE_REF)
                .setType(ctx.toProto(ArrayType(LongType, containsNull = false)))
              arrayBuilder.getAttributeRefBuilder
                .setColIdx(aggregateExpressionToIndex(ae))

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
                Map("msg" -> (s"Unsupported aggregation function ${ae.aggregateFunction} for " +
                  s"${ae.mode} aggregation."))))))
          }
          result

        case Final | Complete =>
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

            // Field 0 is unpacked as the sum's decimal type and field 1 as a long count. The count
            // is cast to DECIMAL(19,0), since Decimal.MAX_LONG_DIGITS is 18, and the sum is
            // divided by it with the result type. The cast is checked before the division is
            // built, so a failure names the cast.
            case OpaqueAggInfo(_, average: Average) if average.sumDataType
              .isInstanceOf[DecimalType] =>
              // The final decimal average is computed as the sub-expression Sum / Count.
              assert(DecimalType.isByteArrayDecimalType(average.sumDataType))
              val sumExpr = unpack(average.sumDataType, 0, ae.aggregateFunction,
                aggregateExpressionToIndex(ae))
              val longCountExpr = unpack(LongType, 1, ae.aggregateFunction,
                aggregateExpressionToIndex(ae))
              val countExpr = Expr.newBuilder()
                .setTag(Expr.Tag.CAST)
                .setType(ctx.toProto(DecimalType(Decimal.MAX_LONG_DIGITS + 1, 0)))
                .addChildren(longCountExpr)
                .build()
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

            // Any other opaque aggregate reads its state column, typed as the opaque state and
            // non-nullable, through its final tag. This must follow the decimal average case,
            // which has no final tag.
            case OpaqueAggInfo(info, _) =>
              builder.setType(info.dataType)
              builder.getAttributeRefBuilder.setNullable(false)
              val expr = Expr.newBuilder()
                .setTag(info.finalAggTag)
                .setType(ctx.toProto(attr.dataType))
                .addChildren(builder.build())
                .build()
              tryExprs(expr :: Nil)(attr)

            // Only a literal percentile is taken. With reverse set, each p becomes 1 - p, so 0.25
            // becomes 0.75. A single double becomes one literal, and an array becomes a MAKE_ARRAY
            // of double literals.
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

            // The final count comes from the non-nullable sketch array column and the relative
            // standard deviation.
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
                  Map("msg" -> (s"Unsupported aggregation function ${ae.aggregateFunction} for " +
                      s"${ae.mode} aggregation."))))))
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
    /**
     * Units are upper-cased with the root locale, and the SQL_TSI_ names are aliases. An unknown
     * unit gives None, so the TimestampDiff branch does not match and the expression falls to the
     * later branches. Unlike TimestampAddUnit, DAYOFYEAR is not accepted.
     */
    def unapply(unit: String): Option[Expr.Tag] =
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
    /**
     * Same unit rules as for diff, with DAYOFYEAR and SQL_TSI_DAYOFYEAR also mapping to days.
     */
    def unapply(unit: String): Option[Expr.Tag] =
      unit.toUpperCase(Locale.ROOT) match {
        case "MICROSECOND" => Some(Expr.Tag.TIMESTAMP_ADD_MICROSECOND)
        case "MILLISECOND" | "SQL_TSI_FRAC_SECOND" => Some(Expr.Tag.TIMESTAMP_ADD_MILLISECOND)
        case "SECOND" | "SQL_TSI_SECOND" => Some(Expr.Tag.TIMESTAMP_ADD_SECOND)
        case "MINUTE" | "SQL_TSI_MINUTE" => Some(Expr.Tag.TIMESTAMP_ADD_MINUTE)
        case "HOUR" | "SQL_TSI_HOUR" => Some(Expr.Tag.TIMESTAMP_ADD_HOUR)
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
     * The lookup uses the exact runtime class, so a subclass of a listed expression does not
     * match. Some tags serve more than one class, such as CASE_WHEN for If and CaseWhen.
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

    /**
     * A null value of a supported type becomes an is-null literal. A user-defined type is encoded
     * through its SQL type. Dates are sent as int days and timestamps as long values. Small
     * decimals go as unscaled int or long; larger ones go as the two's-complement bytes of the
     * unscaled value. For example 123.45 as DECIMAL(5,2) has unscaled value 12345.
     */
    def unapply(l: Literal): Option[LiteralVal] = {
      val sqlType = UserDefinedType.sqlType(l.dataType)
      val result = if (
        (l.value == null || sqlType == NullType) && supportsDataType(l.dataType)) {
        Some(builder().setIsNull(true))
      } else {
        (l.value, sqlType) match {
          case (v: Boolean, BooleanType) => Some(builder().setBooleanValue(v))
          case (v: Byte, ByteType) => Some(builder().setByteValue(v))
          case (v: Short, ShortType) => Some(builder().setShortValue(v))
          case (v: Int, IntegerType | DateType) => Some(builder().setIntValue(v))
          case (v: Long, LongType) => Some(builder().setLongValue(v))
          case (v: Long, TimestampType) => Some(builder().setLongValue(v))
          case (v: Decimal, Decimal4Type(_)) =>
            val longVal = v.toUnscaledLong
            // The unscaled value must fit in an int before it is narrowed.
            assert(longVal.toInt == longVal)
            Some(builder().setIntValue(v.toUnscaledLong.toInt))
          case (v: Decimal, Decimal8Type(_)) => Some(builder().setLongValue(v.toUnscaledLong))
          case (v: Decimal, _: DecimalType) =>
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
        // A null default is retyped to the input's type, so lag(x) with a NULL default gets a null
        // of x's type. Other defaults pass unchanged.
        case Literal(null, _) => Literal.create(null, targetType)
        case _ => expression
      }
    }

    // Extracts the input, default value, offset literal and ignoreNulls flag of LAG and LEAD
    // window functions with a foldable integer offset. The LAG offset is negated.
    def unapply(e: Expression): Option[(Expression, Expression, LiteralVal, Boolean)] = e match {
      case Lag(input, inputOffset, default, ignoreNulls)
        if inputOffset.foldable && inputOffset.dataType == IntegerType =>
        // The LAG offset is negated before it is encoded, so lag(x, 1) carries -1, while lead(x,
        // 1) carries 1. If SupportedLiteral cannot encode the offset, the for-comprehension yields
        // None.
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
