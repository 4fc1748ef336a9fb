package org.apache.spark.sql.util

import com.nortevik.spark.util.UsageLogging
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.plans.logical.proto
import org.apache.spark.sql.catalyst.plans.logical.{DeltaMergeIntoClause, DeltaMergeIntoDeleteClause, DeltaMergeIntoInsertClause, DeltaMergeIntoUpdateClause}
import org.apache.spark.sql.connector.catalog.CatalogV2Implicits.MultipartIdentifierHelper
import org.apache.spark.sql.catalyst.analysis.{UnresolvedFunction, UnresolvedGenerator}
import org.apache.spark.sql.catalyst.expressions._

/**
 * Converts between Spark catalyst objects and their protobuf messages.
 */
class ProtoSerializer
  extends UsageLogging with Logging {

  /**
   * Each case reads both operands with get, so a message missing either side throws, and a params
   * kind not listed here throws a MatchError.
   */
  def deserializeBinaryExpression(e: proto.BinaryExpression): Expression = e.params match {
    case b if b.isContains =>
      val r = b.contains.get
      Contains(deserializeExpr(e.left.get), deserializeExpr(e.right.get))
    case b if b.isStartsWith =>
      val r = b.startsWith.get
      StartsWith(deserializeExpr(e.left.get), deserializeExpr(e.right.get))
    case b if b.isEndsWith =>
      val r = b.endsWith.get
      EndsWith(deserializeExpr(e.left.get), deserializeExpr(e.right.get))
    case b if b.isTryElementAt =>
      val r = b.tryElementAt.get
      // try_element_at maps to `ElementAt` with `failOnError` disabled.
      ElementAt(deserializeExpr(e.left.get), deserializeExpr(e.right.get), failOnError = false)
    case b if b.isGetTimestamp =>
      val r = b.getTimestamp.get
      GetTimestamp(deserializeExpr(e.left.get), deserializeExpr(e.right.get),
        deserializeDataType(ProtoSerializer.fromOption(r.dataType)), r.timeZoneId)
    case b if b.isLike =>
      val r = b.like.get
      // Only the first character of the escape string is used, and an empty string makes head
      // throw, so the message must carry at least one character.
      Like(deserializeExpr(e.left.get), deserializeExpr(e.right.get), r.getEscapeChar.head)
    case b if b.isNthValue =>
      val r = b.nthValue.get
      NthValue(deserializeExpr(e.left.get), deserializeExpr(e.right.get),
        ProtoSerializer.fromOption(r.ignoreNulls))
    case b if b.isSubtractDates =>
      val r = b.subtractDates.get
      // A missing legacyInterval flag is treated as false.
      SubtractDates(
        deserializeExpr(ProtoSerializer.fromOption(e.left)),
        deserializeExpr(ProtoSerializer.fromOption(e.right)),
        r.legacyInterval.getOrElse(false))
    case b if b.isSubtractTimestamps =>
      val r = b.subtractTimestamps.get
      SubtractTimestamps(
        deserializeExpr(ProtoSerializer.fromOption(e.left)),
        deserializeExpr(ProtoSerializer.fromOption(e.right)),
        r.legacyInterval.getOrElse(false),
        r.timeZoneId)
    case b if b.isMultiplyYmInterval =>
      MultiplyYMInterval(
        deserializeExpr(ProtoSerializer.fromOption(e.left)),
        deserializeExpr(ProtoSerializer.fromOption(e.right)))
    case b if b.isDivideYmInterval =>
      DivideYMInterval(
        deserializeExpr(ProtoSerializer.fromOption(e.left)),
        deserializeExpr(ProtoSerializer.fromOption(e.right)))
    case b if b.isMultiplyDtInterval =>
      MultiplyDTInterval(
        deserializeExpr(ProtoSerializer.fromOption(e.left)),
        deserializeExpr(ProtoSerializer.fromOption(e.right)))
    case b if b.isDivideDtInterval =>
      DivideDTInterval(
        deserializeExpr(ProtoSerializer.fromOption(e.left)),
        deserializeExpr(ProtoSerializer.fromOption(e.right)))
  }

  /**
   * A params kind not listed here throws a MatchError.
   */
  def deserializeNaryExpression(e: proto.NaryExpression): Expression = e.params match {
    case n if n.isUserDefinedGenerator =>
      val r = n.userDefinedGenerator.get
      UserDefinedGenerator(
        deserializeStructType(ProtoSerializer.fromOption(r.elementSchema)),
        deserializeObject(ProtoSerializer.fromOption(r.function)),
        e.children.map(anonfunDeserializeNaryExpression1)
      )
    case n if n.isStack =>
      val r = n.stack.get
      Stack(e.children.map(anonfunDeserializeNaryExpression2))
    case n if n.isUnresolvedGenerator =>
      val r = n.unresolvedGenerator.get
      UnresolvedGenerator(
        deserializeFunctionIdent(ProtoSerializer.fromOption(r.name)),
        e.children.map(anonfunDeserializeNaryExpression3)
      )
    case n if n.isMakeTimestamp =>
      val r = n.makeTimestamp.get
      val children = e.children.map(anonfunDeserializeNaryExpression4)
      // A seventh child, when present, is the time zone.
      val timezone = if (children.length == 7) {
        Some(children.last)
      } else {
        None
      }
      MakeTimestamp(children(0), children(1), children(2), children(3), children(4), children(5),
        timezone, r.timeZoneId, ProtoSerializer.fromOption(r.failOnError),
        deserializeDataType(ProtoSerializer.fromOption(r.dataType)))
  }

  def deserializeStructFieldsOperation(op: proto.StructFieldsOperation): StructFieldsOperation = {
    // The operation must be either withField or dropField, or a MatchError is thrown.
    op.op match {
      case o if o.isWithField =>
        val r = o.withField.get
        WithField(ProtoSerializer.fromOption(r.name),
          deserializeExpr(ProtoSerializer.fromOption(r.valExpr)))
      case o if o.isDropField =>
        val r = o.dropField.get
        DropField(ProtoSerializer.fromOption(r.name))
    }
  }

  /** Resolves unresolved functions that exist in the session catalog. */
  def resolveFunctions(expr: Expression): Expression = {
    val catalog = activeSession.sessionState.catalog
    // Working bottom-up resolves nested calls in arguments before their parents, and any function
    // the session catalog does not know stays unresolved.
    expr.transformUp {
      case function: UnresolvedFunction
          if catalog.functionExists(function.nameParts.asFunctionIdentifier) =>
        catalog.lookupFunction(function.nameParts.asFunctionIdentifier, function.arguments)
    }
  }

  def deserializeSortOrder(order: proto.SortOrder): SortOrder = SortOrder(
    deserializeExpr(ProtoSerializer.fromOption(order.child)),
    order.getSortDirection match {
      case "ASC" => Ascending
      case "DESC" => Descending
    },
    order.getNullOrdering match {
      case "NULLS FIRST" => NullsFirst
      case "NULLS LAST" => NullsLast
    },
    order.sameOrderExpressions.map(anonfunDeserializeSortOrder1)
  )

  def deserializeMergeIntoClause(c: proto.MergeIntoClause): DeltaMergeIntoClause = {
    // Clause type 0 is update, 1 is delete and 2 is insert, and any other code throws a
    // MatchError; delete clauses take no actions.
    c.getClauseType match {
      case 0 =>
        DeltaMergeIntoUpdateClause(
          c.condition.map(anonfunDeserializeMergeIntoClause1),
          c.actions.map(anonfunDeserializeMergeIntoClause2)
        )
      case 1 =>
        DeltaMergeIntoDeleteClause(
          c.condition.map(anonfunDeserializeMergeIntoClause3)
        )
      case 2 =>
        DeltaMergeIntoInsertClause(
          c.condition.map(anonfunDeserializeMergeIntoClause4),
          c.actions.map(anonfunDeserializeMergeIntoClause5)
        )
    }
  }
}
