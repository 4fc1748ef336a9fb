package org.apache.spark.sql.util

import scala.collection.mutable

import com.nortevik.spark.util.UsageLogging
import com.nortevik.sql.expressions.{InterleaveBits, PartitionerExpr, RangePartitionId}

import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.FunctionIdentifier
import org.apache.spark.sql.catalyst.analysis.UnresolvedFunction
import org.apache.spark.sql.catalyst.catalog.SessionCatalog
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate._
import org.apache.spark.sql.catalyst.plans.logical.proto
import org.apache.spark.sql.connector.catalog.CatalogV2Implicits.MultipartIdentifierHelper
import org.apache.spark.sql.types._

/**
 * Helper class for serializing Catalyst plans using proto.
 */
class ProtoSerializer
    extends UsageLogging
    with Logging {

  /**
   * Serializes a `fieldOp` to a proto representation.
   */
  def serializeFieldOperation(
      fieldOp: StructFieldsOperation): proto.StructFieldsOperation =
    fieldOp match {
      case WithField(name, valExpr) =>
        proto.StructFieldsOperation().withWithField(
          proto.WithField(
            ProtoSerializer.toOption(name),
            ProtoSerializer.toOption(serializeExpr(valExpr))
          )
        )
      case DropField(name) =>
        proto.StructFieldsOperation().withDropField(
          proto.DropField(ProtoSerializer.toOption(name))
        )
    }

  def serializeCanonicalizable(expr: Expression): proto.SqlExpression = {
    // Children that are embedded as non-SQL expressions are collected here.
    val nonSqlExprs = mutable.Map[Expression, Expression]()

    val expression = expr.mapChildren(anonfunSerializeCanonicalizable1(nonSqlExprs, _))
    // The time zone and fail-on-error flag are taken from `expr` itself, not from its children.
    proto.SqlExpression(
      ProtoSerializer.toOption(expression.sql),
      nonSqlExprs.map(anonfunSerializeCanonicalizable2).toSeq,
      getTimeZone(expr),
      getFailOnError(expr))
  }

  /**
   * Checks whether the given expression has to be the root node when serialized as a SQL
   * expression.
   */
  private def mustBeRootSqlExpr(expr: Expression): Boolean = expr match {
    // A `TimeZoneAwareExpression` with timezone set is put at the root.
    case tz: TimeZoneAwareExpression => tz.timeZoneId.isDefined
    // Expressions that are not time zone aware must be the root only when they carry a
    // fail-on-error flag.
    case _ => getFailOnError(expr).isDefined
  }

  /**
   * Yields None both for expressions that are not time zone aware and for ones whose time zone is
   * still unset.
   */
  private def getTimeZone(expr: Expression): Option[String] = expr match {
    case expr: TimeZoneAwareExpression => expr.timeZoneId
    case _ => None
  }

  /**
   * None means the expression has no ANSI or fail-on-error flag, so the proto field is left unset.
   */
  private def getFailOnError(expr: Expression): Option[Boolean] = expr match {
    case expr: BinaryArithmetic => Some(expr.failOnError)
    case expr: CastBase => Some(expr.ansiEnabled)
    case expr: DateAddInterval => Some(expr.ansiEnabled)
    case expr: ElementAt => Some(expr.failOnError)
    case expr: Elt => Some(expr.failOnError)
    case expr: IntervalNumOperation => Some(expr.failOnError)
    case expr: MakeDate => Some(expr.failOnError)
    case expr: MakeInterval => Some(expr.failOnError)
    case expr: MakeTimestamp => Some(expr.failOnError)
    case expr: ParseUrl => Some(expr.failOnError)
    case expr: ToTimestamp => Some(expr.failOnError)
    case expr: UnaryMinus => Some(expr.failOnError)
    case _ => None
  }

  def isCatalogFunction(agg: AggregateFunction): Boolean = {
    val catalog: SessionCatalog = activeSession.sessionState.catalog
    val ident = FunctionIdentifier(agg.prettyName)
    // Missing or temporary functions return false before lookup is attempted.
    if (!catalog.functionExists(ident) || catalog.isTemporaryFunction(ident)) {
      return false
    }
    try {
      val func = catalog.lookupFunction(ident, agg.children)
      // True only when the catalog resolves the same name and children to an expression equal to
      // `agg`.
      func == agg
    } catch {
      // A failed lookup counts as "not a catalog function" instead of propagating the error.
      case _: org.apache.spark.sql.AnalysisException => false
    }
  }

  def cannotCanonicalize(expr: Expression): Boolean = {
    // Don't attempt canonicalization of Literals/Casts with complex data types.
    expr match {
      case Literal(_, t) if isComplexType(t) => return true
      case Cast(_, t, _, _) if isComplexType(t) => return true
      // This value is discarded, so Literals and Casts of non-complex types fall through to the
      // second match below.
      case _ => false
    }

    expr match {
      case UnspecifiedFrame => true
      case _: AggregateExpression => true
      case _: AtLeastNNonNulls => true
      case _: BoundReference => true
      case _: CheckOverflow => true
      case _: Contains => true
      case _: CreateNamedStruct => true
      case _: CsvToStructs => true
      case _: CurrentBatchTimestamp => true
      case _: EndsWith => true
      case _: First => true
      case _: Generator => true
      case _: GetArrayItem => true
      case _: GetMapValue => true
      case _: GetStructField => true
      case _: In => true
      // An InSet is decided by its child alone, so the value set never blocks canonicalization.
      case InSet(child, _) => cannotCanonicalize(child)
      case _: InSubquery => true
      case _: DynamicPruning => true
      case _: InterleaveBits => true
      case _: JsonToStructs => true
      case _: KnownNotNull => true
      case _: KnownNullable => true
      case _: KnownFloatingPointNormalized => true
      case _: LambdaFunction => true
      case _: Last => true
      case _: Like => true
      case _: LikeAll => true
      case _: NotLikeAll => true
      case _: LikeAny => true
      case _: NotLikeAny => true
      case _: MakeDecimal => true
      case _: NamedExpression => true
      case _: NonSQLExpression => true
      case _: NthValue => true
      case _: GetTimestamp => true
      case _: PartitionerExpr => true
      case _: PivotFirst => true
      case _: PreciseTimestampConversion => true
      case _: PromotePrecision => true
      case _: RangePartitionId => true
      case _: RuntimeReplaceable => true
      case _: Shuffle => true
      case _: SortOrder => true
      case _: SpecifiedWindowFrame => true
      case _: StartsWith => true
      case _: SchemaOfCsv => true
      case _: StructsToCsv => true
      case _: StructsToJson => true
      case _: SubqueryExpression => true
      case _: UnscaledValue => true
      case _: Uuid => true
      case _: WindowExpression => true
      case _: WindowFrame => true
      case _: WindowSpecDefinition => true
      // Avro expressions are matched by the classes held in the companion object.
      case _ if expr.getClass == ProtoSerializer.AvroDataToCatalyst => true
      case _ if expr.getClass == ProtoSerializer.CatalystDataToAvro => true
      // Only temporary functions are excluded because they exist only in the current session's
      // catalog.
      case UnresolvedFunction(name, _, _, _, _) if activeSession.sessionState.catalog
          .isTemporaryFunction(name.asFunctionIdentifier) => true
      case _ if ProtoSerializer.hiveUdfClasses.contains(expr.getClass) => true
      case _ => false
    }
  }

  /**
   * Decimal, interval and timestamp types count as complex here too, so Literals and Casts of them
   * are never canonicalized.
   */
  def isComplexType(tpe: DataType): Boolean = tpe match {
    case _: ObjectType => true
    case _: ArrayType => true
    case _: StructType => true
    case _: MapType => true
    case _: DecimalType => true
    case _: CalendarIntervalType => true
    case _: DayTimeIntervalType => true
    case _: YearMonthIntervalType => true
    case _: TimestampType => true
    case _: TimestampNTZType => true
    case _: UserDefinedType[_] => true
    case _ => false
  }

}
