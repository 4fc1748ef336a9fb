package com.nortevik.photon

import scala.collection.mutable
import scala.runtime.NonLocalReturnControl

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.serialization.protobuf.UniqueId
import org.apache.spark.sql.catalyst.expressions.aggregate._
import org.apache.spark.sql.catalyst.{expressions => orig}
import org.apache.spark.sql.catalyst.trees.SQLQueryContext
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types._

object PhotonExprCompiler extends orig.PredicateHelper {

  def anonfunSplitConjunctivePredicatesPhoton1(condition: orig.Expression): Seq[orig.Expression] =
    super.splitConjunctivePredicates(condition)

  def anonfunSplitConjunctivePredicates1(pair: (orig.Expression, Any)): orig.Expression = pair._1

  // Converts one expression and appends its protos; a failure leaves the enclosing
  // tryToProtos with that failure.
  def anonfunTryToProtos1(
      exprCtx: ExprContext,
      nonLocalReturnKey: AnyRef,
      protos: mutable.Buffer[Expr],
      catalystExpression: orig.Expression): mutable.Buffer[Expr] = {
    val result = tryToProto(catalystExpression)(exprCtx)
    if (result.isLeft) {
      // The key must be the one the enclosing tryToProtos catches; any other key lets the
      // exception escape uncaught.
      throw new NonLocalReturnControl(nonLocalReturnKey, result)
    }
    // Only a Right reaches here because of the isLeft check above.
    protos ++= result.right.get
  }

  def anonfunNumLeafFields1(field: StructField): Int = numLeafFields(field.dataType)

  private def tryChildren1(catalystExpression: orig.Expression)(
      implicit exprCtx: ExprContext): Either[Seq[(orig.Expression, PhotonExprExplainCtx)], Seq[Expr]] =
    tryToProtos(catalystExpression.children)

  private def tryDescendants1(descendants: Seq[orig.Expression])(
      implicit exprCtx: ExprContext): Either[Seq[(orig.Expression, PhotonExprExplainCtx)], Seq[Expr]] =
    tryToProtos(descendants)

  private def newExprBuilder1(
      tag: Expr.Tag, children: Seq[Expr] = Nil, dt: DataType,
      origin: Option[SQLQueryContext] = None): Expr.Builder = {
    val proto = Expr.newBuilder().setTag(tag).setType(ctx.toProto(dt))
    // The SQL context id carries the origin's UUID as its two 64-bit halves.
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
    // The aggregate filter is set only when one is given.
    filter.fold(proto)(proto.setAggFilter(_))
  }

  // Wrap expr with error class and parameters if expr is not supported
  private def tryExpr1(expr: Expr)(
      implicit catalystExpression: orig.Expression):  Either[Seq[(orig.Expression, PhotonExprExplainCtx)], Seq[Expr]] =
    tryExprs(expr :: Nil)

  // Builds a non-aggregate expression over the converted children.
  private def trySimpleExpr1(tag: Expr.Tag)(
      implicit catalystExpression: orig.Expression,
      exprCtx: ExprContext): Either[Seq[(orig.Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    tryChildren1(catalystExpression).flatMap { children =>
      tryExpr1(newExprBuilder1(tag, children, catalystExpression.dataType,
        Some(catalystExpression.origin.context)).build())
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
    // n must be at least 2. With n = 1 every group is a single child, so the list never shrinks
    // and the recursion never ends. Example: five children with n = 2 become [ab, cd, e], then
    // [abcd, e], then one root.
    assert(children.nonEmpty)
    children match {
      case Seq(a) => Some(a)
      case xs =>
        var supported = true
        // grouped returns an iterator, so map runs lazily; the toList is what forces every group
        // to be built and checked before `supported` is read below.
        val result = xs.grouped(n).map {
          // A lone leftover child is passed up unwrapped rather than given a one-child node.
          case Seq(a) => a
          case group =>
            val expr = newExprBuilder1(tag, group, catalystExpression.dataType).build()
            supported = supported && isExprSupported(expr)
            expr
        }.toList
        // Support is checked level by level, so one unsupported node anywhere rejects the whole
        // tree.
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
    catalystExpression.children match {
      // With no children the nary path would hit the nonEmpty assert, so it is reported as a
      // missing child instead.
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

  private def lambdaSupportsType1(arrayType: DataType): Boolean =
    // The limit is read from the active SQLConf on every call, so it follows the current session
    // setting.
    numLeafFields(arrayType) <= SQLConf.get.getConf(
      DatabricksSQLConf.PHOTON_HOF_NESTED_STRUCT_LIMIT)

  private def tryToProtoLambda1(lambda: orig.LambdaFunction)(
      implicit exprCtx: ExprContext): Either[Seq[(orig.Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    val f = lambda.function
    // The lambda body is compiled against its arguments followed by its other references;
    // those other references are compiled in the outer context and passed in as extra children.
    val argAttributes = lambda.arguments.map(_.toAttribute)
    // Captured references are appended after the body in this same order, matching their slots in
    // lambdaCtx after the arguments.
    val references = f.references.toList.filter(ref => !argAttributes.contains(ref))
    val lambdaCtx = ExprContext.fromAttributes(argAttributes ++ references)

    tryToProto(f)(lambdaCtx) match {
      // The body must compile to exactly one proto; a Right with any other count matches no case.
      case Right(Seq(expr)) =>
        val lambdaProto: Seq[Expr] = expr :: Nil
        val capturedRefs = references.map { ref =>
          tryToProto(ref) match {
            case Right(Seq(e)) => e
            // This return leaves tryToProtoLambda1 itself with the first failing reference, not
            // just the map.
            case Left(fail) => return Left(fail)
          }
        }.toSeq
        Right(lambdaProto ++ capturedRefs)
      case Left(fail) => Left(fail)
    }
  }

  private def createToTimestampExpr1(
      children: Seq[Expr],
      failOnError: Boolean)
    (implicit catalystExpression: orig.Expression): Either[Seq[(orig.Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    // Parse the string into a timestamp and cast that timestamp to long to extract the epoch.
    val toTimestampExprTag = if (!failOnError) Expr.Tag.TO_TIMESTAMP else Expr.Tag.ANSI_TO_TIMESTAMP

    // Needs at least two children, the string and then the format; any further children are
    // ignored.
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

    tryExpr1(castTimestampToLongExpr)
  }

  /**
   * Convenience method to call into the Photon validator to check a regex.
   */
  private def isValidRe2Regex1(regex: UTF8String): Boolean = {
    // The native library must be initialized before this JNI call.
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

  private def isValidPhotonAesModeAndPadding1(
      mode: UTF8String,
      padding: UTF8String): Boolean = {
    // A null mode or padding is accepted here. Otherwise matching ignores case, so "gcm"/"default"
    // passes and any CBC combination fails.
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
    // A missing time zone counts as the session time zone.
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
    // Only opaque aggregation functions may be packed; anything else throws.
    val opaqueInfo = opaqueAggregationInfo(af).getOrElse {
      throw new IllegalStateException(
        s"Pack shouldn't be called non opaque aggregation function $af")
    }
    val aggPack =
      AggPack.newBuilder().setPartialAggTag(opaqueInfo.partialAggTag.getNumber)

    // setType replaces the catalyst result type with the opaque partial type, and no SQL context
    // id is attached.
    val expr = newExprBuilder1(Expr.Tag.AGG_PACK, exprs, catalystExpression.dataType)
      .setType(opaqueInfo.dataType)
      .setAggPack(aggPack)
      .build()
    expr
  }
}
