package com.nortevik.photon

import scala.runtime.ObjectRef

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Expression, LambdaFunction, Literal, PredicateHelper}
import org.apache.spark.sql.types.{MapType, StructField}

/**
 * Define available Photon Expressions and the corresponding translation rules.
 */
object PhotonExprCompiler extends PredicateHelper {

  /**
   * fieldIdx must be the field's ordinal in row. The literal carries the field's declared type, so
   * a null slot becomes a typed null literal.
   */
  private def anonfunTryToProto13(row: InternalRow, x0: (StructField, Int)): Literal = x0 match {
    case (field, fieldIdx) => Literal(row.get(fieldIdx, field.dataType), field.dataType)
  }

  private def anonfunTryToProto14(
      catalystExpression: Expression,
      children: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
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

  private def anonfunTryToProto15(catalystExpression: Expression, children: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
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

  /**
   * True for every odd index, and for an even index only when the expression is a Literal. In a
   * pair list like (a, 1, b, 2), a non-literal at index 0 or 2 is the only way to get false.
   */
  private def anonfunTryToProto16(x0: (Expression, Int)): Boolean = x0 match {
    case (c, i) => i % 2 == 1 || c.isInstanceOf[Literal]
  }

  /**
   * A tuple pattern with two plain binders matches every pair, so this returns true for every
   * input.
   */
  private def anonfunTryToProto17(checkIfrefutable: (Expression, Int)): Boolean = checkIfrefutable match {
    case (c, i) => true
    case _ => false
  }

  /**
   * Collects exactly the pairs that the even-index check rejects, each followed by a space. For a
   * column a at index 0 and b at index 2 this adds "a b ". The ObjectRef lets the caller see the
   * grown message.
   */
  private def anonfunTryToProto18(msg: ObjectRef[String], x0: (Expression, Int)): Unit = x0 match {
    case (c, i) =>
      if (i % 2 == 0 && !c.isInstanceOf[Literal]) {
        msg.elem = msg.elem + c.toString + " "
      }
  }

  private def anonfunTryToProto20(catalystExpression: Expression, children: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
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

  /**
   * Emits the key before the value, each typed from the map's own key and value types. Laid end to
   * end, entries alternate key, value, key, value.
   */
  private def anonfunTryToProto21(mapType: MapType, x0: (Any, Any)): Seq[Literal] = x0 match {
    case (key, value) =>
      Seq(
        Literal.create(key, mapType.keyType),
        Literal.create(value, mapType.valueType))
  }

  private def anonfunTryToProto22(
      catalystExpression: Expression,
      children: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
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

  private def anonfunTryToProto23(
      fieldIdxPath: Seq[Int],
      catalystExpression: Expression,
      children: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    val builder = newExprBuilder1(
      Expr.Tag.GET_STRUCT_FIELD,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    )

    // The indices are added in the order of fieldIdxPath, and an empty path adds none.
    val getStructFieldBuilder = builder.getGetStructFieldBuilder
    fieldIdxPath.foreach(getStructFieldBuilder.addFieldIdx(_))

    tryExpr1(builder.build, catalystExpression)
  }

  private def anonfunTryToProto25(
      field: Int,
      catalystExpression: Expression,
      children: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    val builder = newExprBuilder1(
      Expr.Tag.GET_ARRAY_STRUCT_FIELDS,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    )
    // Adds exactly one field index to the GET_ARRAY_STRUCT_FIELDS node.
    builder.getGetStructFieldBuilder.addFieldIdx(field)
    tryExpr1(builder.build, catalystExpression)
  }

  private def anonfunTryToProto26(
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
    // Wrapping the ordinal in a one-element Seq adds the same single index as a direct call would.
    Seq(ordinal).foreach(getStructFieldBuilder.addFieldIdx(_))

    tryExpr1(builder.build, catalystExpression)
  }

  /**
   * lambdaResult.head throws on an empty result. A two-argument lambda picks the with-index tag,
   * and any other arity must be exactly one or the assert fails.
   */
  private def anonfunTryToProto28(lambdaFunction: LambdaFunction, arrayChild: Expression, exprCtx: ExprContext, catalystExpression: Expression, lambdaResult: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    // The first result is the lambda itself, the rest are the references it captures.
    val lambdaProto = lambdaResult.head
    val capturedRefs = lambdaResult.tail

    val tag = if (lambdaFunction.arguments.size == 2) {
      Expr.Tag.ARRAY_TRANSFORM_WITH_INDEX
    } else {
      assert(lambdaFunction.arguments.size == 1)
      Expr.Tag.ARRAY_TRANSFORM
    }

    // If the array child cannot be converted, its Left passes through flatMap unchanged and no
    // transform node is built.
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

  private def anonfunTryToProto30(lambdaFunction: LambdaFunction, arrayChild: Expression, exprCtx: ExprContext, catalystExpression: Expression, lambdaResult: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
    // The first result is the lambda itself, the rest are the references it captures.
    val lambdaProto = lambdaResult.head
    val capturedRefs = lambdaResult.tail

    val tag = if (lambdaFunction.arguments.size == 2) {
      Expr.Tag.ARRAY_FILTER_WITH_INDEX
    } else {
      assert(lambdaFunction.arguments.size == 1)
      Expr.Tag.ARRAY_FILTER
    }

    // A failed conversion of the array child short-circuits here, the same way as in the transform
    // case.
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

  /**
   * lambdaResult must be a non-empty List: the cons pattern matches nothing else, so an empty
   * result or another Seq type throws a MatchError. The head is the lambda and the tail is the
   * references it captures.
   */
  private def anonfunTryToProto32(lambdaFunction: LambdaFunction, arrayChild: Expression, exprCtx: ExprContext, catalystExpression: Expression, lambdaResult: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = lambdaResult match {
    // The first result is the lambda itself, the rest are the references it captures.
    case lambdaProto :: capturedRefs =>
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

  private def anonfunTryToProto34(lambdaFunction: LambdaFunction, arrayChild: Expression, exprCtx: ExprContext, catalystExpression: Expression, lambdaResult: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = lambdaResult match {
    // The first result is the lambda itself, the rest are the references it captures.
    case lambdaProto :: capturedRefs =>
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

  /**
   * The tag is supplied by the caller, so this one builder serves any tag whose children are
   * forwarded unchanged.
   */
  private def anonfunTryToProto36(
      tag: Expr.Tag,
      catalystExpression: Expression,
      child: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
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

  private def anonfunTryToProto37(catalystExpression: Expression, children: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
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

  private def anonfunTryToProto38(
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

  /**
   * :+= builds a new Seq and stores it back into the shared ref, so reasons keep their arrival
   * order.
   */
  private def anonfunTryToProto39(
      exprExplainReasons: ObjectRef[Seq[(Expression, PhotonExprExplainCtx)]],
      reason: (Expression, PhotonExprExplainCtx)): Unit = {
    exprExplainReasons.elem :+= reason
  }

  /**
   * Only the first child is passed on and any later children are dropped. An empty children Seq
   * throws IndexOutOfBoundsException here.
   */
  private def anonfunTryToProto40(catalystExpression: Expression, children: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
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

  /**
   * Timestamp conversion is delegated to createToTimestampExpr1, and failOnError is forwarded as
   * given.
   */
  private def anonfunTryToProto41(failOnError: Boolean, catalystExpression: Expression, children: Seq[Expr]) = createToTimestampExpr1(children, failOnError, catalystExpression)

  /**
   * Appends the reason at the end of the caller's shared list, keeping their arrival order.
   */
  private def anonfunTryToProto42(
      exprExplainReasons: ObjectRef[Seq[(Expression, PhotonExprExplainCtx)]],
      reason: (Expression, PhotonExprExplainCtx)): Unit = {
    exprExplainReasons.elem :+= reason
  }

  /**
   * As above, this keeps only children(0) and needs at least one child.
   */
  private def anonfunTryToProto43(catalystExpression: Expression, children: Seq[Expr]) = tryExpr1(
    newExprBuilder1(
      Expr.Tag.UNIX_TIMESTAMP,
      Seq(children(0)),
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(),
    catalystExpression
  )

  private def anonfunTryToProto44(failOnError: Boolean, catalystExpression: Expression, children: Seq[Expr]) = createToTimestampExpr1(children, failOnError, catalystExpression)

  private def anonfunTryToProto45(
      exprExplainReasons: ObjectRef[Seq[(Expression, PhotonExprExplainCtx)]],
      reason: (Expression, PhotonExprExplainCtx)): Unit = {
    exprExplainReasons.elem :+= reason
  }

  private def anonfunTryToProto46(
      exprExplainReasons: ObjectRef[Seq[(Expression, PhotonExprExplainCtx)]],
      reason: (Expression, PhotonExprExplainCtx)): Unit = {
    exprExplainReasons.elem :+= reason
  }

  private def anonfunTryToProto48(catalystExpression: Expression, children: Seq[Expr]) = tryExpr1(
    newExprBuilder1(
      Expr.Tag.BETWEEN,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(),
    catalystExpression
  )

  /**
   * The disjuncts are passed as children in their given order.
   */
  private def anonfunTryToProto49(catalystExpression: Expression, disjuncts: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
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
   * The conjuncts are passed as children in their given order.
   */
  private def anonfunTryToProto50(catalystExpression: Expression, conjuncts: Seq[Expr]): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[Expr]] = {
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

  private def anonfunTryToProto51(catalystExpression: Expression, children: Seq[Expr]) = tryExpr1(
    newExprBuilder1(
      Expr.Tag.NOT_EQUAL_TO,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(),
    catalystExpression
  )

  private def anonfunTryToProto52(catalystExpression: Expression, children: Seq[Expr]) = tryExpr1(
    newExprBuilder1(
      Expr.Tag.NOT_EQUAL_NULL_SAFE,
      children,
      newExprBuilderDefault31(catalystExpression),
      newExprBuilderDefault41()
    ).build(),
    catalystExpression
  )

}
