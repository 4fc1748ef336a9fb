package org.apache.spark.sql.util

import com.nortevik.service.ExpressionReference
import com.nortevik.spark.util.UsageLogging
import com.nortevik.sql.catalyst.expressions.UnwrapUDT
import com.nortevik.sql.expressions._

import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.analysis._
import org.apache.spark.sql.catalyst.expressions
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate._
import org.apache.spark.sql.catalyst.expressions.objects._
import org.apache.spark.sql.catalyst.plans.logical.{exprs, proto, DeltaMergeAction}
import org.apache.spark.sql.connector.catalog.CatalogV2Implicits
import org.apache.spark.sql.execution.aggregate.{ComplexTypedAggregateExpression, ScalaUDAF, SimpleTypedAggregateExpression}
import org.apache.spark.sql.types.{DataType, StringType}
import org.apache.spark.sql.util.ProtoSerializer._

/**
 * Turns Catalyst expression trees into proto messages. Expressions with a case of their own keep
 * their tree shape. Anything else is sent as canonicalized SQL, or rejected when it cannot be
 * canonicalized.
 */
class ProtoSerializer
  extends UsageLogging with Logging {

  /**
   * Cases are tried top to bottom and the first match wins, so their order is part of the
   * behaviour. The broad cases (RuntimeReplaceable, NamedExpression, AggregateFunction, Generator,
   * HigherOrderFunction and the catch-all) must stay below every narrower case they would
   * otherwise swallow.
   */
  def serializeExpr(expr: Expression): proto.Expression = {
    expr match {
      // Must stay above the RuntimeReplaceable case. A TryElementAt that also matched
      // RuntimeReplaceable would otherwise be sent as its replacement and lose its own identity.
      case t: TryElementAt =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
          .withLeft(serializeExpr(t.left))
          .withRight(serializeExpr(t.right))
          .withTryElementAt(exprs.TryElementAt()))
      // Only the replacement child is sent, so the receiver sees the replacement expression and
      // never the original wrapper.
      case r: RuntimeReplaceable =>
        serializeExpr(r.child)
      // ignoreNulls is carried into the proto, so a round trip keeps the null-skipping behaviour.
      case First(child, ignoreNulls) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withFirst(exprs.First(toOption(ignoreNulls))))
      case Last(child, ignoreNulls) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withLast(exprs.Last(toOption(ignoreNulls))))
      case nv: expressions.NthValue =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
          .withLeft(serializeExpr(nv.input))
          .withRight(serializeExpr(nv.offset))
          .withNthValue(exprs.NthValue(toOption(nv.ignoreNulls))))
      case expressions.Lead(input, offset, default, ignoreNulls) =>
        proto.Expression().withLead(proto.Lead(
          toOption(serializeExpr(input)),
          toOption(serializeExpr(offset)),
          toOption(serializeExpr(default)),
          toOption(ignoreNulls)))
      case expressions.Lag(input, offset, default, ignoreNulls) =>
        proto.Expression().withLag(proto.Lag(
          toOption(serializeExpr(input)),
          toOption(serializeExpr(offset)),
          toOption(serializeExpr(default)),
          toOption(ignoreNulls)))
      // Every NamedExpression goes through serializeNamedExpr here. Named expressions matching a
      // later pattern never reach that later case.
      case n: NamedExpression =>
        proto.Expression()
          .withNamedExpr(serializeNamedExpr(n))
      case StaticInvoke(staticObject, dataType, functionName, arguments, inputTypes,
      propagateNull, returnNullable, isDeterministic) =>
        // Arguments are positional and follow the proto's field order, not the pattern's.
        // inputTypes comes after propagateNull and returnNullable, just before isDeterministic.
        proto.Expression().withStaticInvoke(proto.StaticInvoke(
          toOption(serializeClass(staticObject)),
          toOption(serializeDataType(dataType)),
          toOption(functionName),
          arguments.map(anonfunSerializeExpr1),
          toOption(propagateNull),
          toOption(returnNullable),
          inputTypes.map(anonfunSerializeExpr2),
          toOption(isDeterministic)
        ))
      case Invoke(
      targetObject,
      functionName,
      dataType,
      arguments,
      methodInputTypes,
      propagateNull,
      returnNullable,
      isDeterministic) =>
        // As with StaticInvoke, methodInputTypes is placed after returnNullable and not next to
        // arguments. Keep this order if either side changes.
        proto.Expression().withInvoke(proto.Invoke(
          toOption(serializeExpr(targetObject)),
          toOption(functionName),
          toOption(serializeDataType(dataType)),
          arguments.map(anonfunSerializeExpr3),
          toOption(propagateNull),
          toOption(returnNullable),
          methodInputTypes.map(anonfunSerializeExpr4),
          toOption(isDeterministic)))
      case BoundReference(ordinal, dataType, nullable) =>
        proto.Expression().withBoundReference(proto.BoundReference(
          toOption(ordinal),
          toOption(serializeDataType(dataType)),
          toOption(nullable)))
      // The input attributes travel inside the UnresolvedDeserializer message, and the
      // deserializer itself is the child.
      case UnresolvedDeserializer(deserializer, inputAttributes) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(deserializer))
          .withUnresolvedDeserializer(exprs.UnresolvedDeserializer(
            inputAttributes.map(anonfunSerializeExpr5))))
      case GetColumnByOrdinal(ordinal, dataType) =>
        proto.Expression().withGetColumnByOrdinal(exprs.GetColumnByOrdinal(toOption(ordinal),
          toOption(serializeDataType(dataType))))
      case UpCast(child, target, walkedTypePath) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withUpCast(exprs.UpCast(toOption(serializeDataType(target)), walkedTypePath)))
      case CreateExternalRow(children, schema) =>
        proto.Expression().withCreateExternalRow(proto.CreateExternalRow(
          children.map(anonfunSerializeExpr6),
          toOption(serializeStructType(schema))
        ))
      case AssertNotNull(child, walkedTypePath) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withAssertNotNull(exprs.AssertNotNull(walkedTypePath)))
      case KnownNotNull(child) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withKnownNotNull(exprs.KnownNotNull()))
      case KnownNullable(child) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withKnownNullable(exprs.KnownNullable()))
      case KnownFloatingPointNormalized(child) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withKnownFloatingPointNormalized(exprs.KnownFloatingPointNormalized()))
      case ExternalMapToCatalyst(
      keyLoopVar,
      keyConverter,
      valueLoopVar,
      valueConverter,
      inputData) =>
        proto.Expression().withExternalMapToCatalyst(proto.ExternalMapToCatalyst(
          toOption(serializeExpr(keyLoopVar)),
          toOption(serializeExpr(keyConverter)),
          toOption(serializeExpr(valueLoopVar)),
          toOption(serializeExpr(valueConverter)),
          toOption(serializeExpr(inputData))))
      case CatalystToExternalMap(
      keyLoopVar,
      keyLambdaFunction,
      valueLoopVar,
      valueLambdaFunction,
      inputData,
      collClass) =>
        proto.Expression().withCatalystToExternalMap(proto.CatalystToExternalMap(
          toOption(serializeExpr(keyLoopVar)),
          toOption(serializeExpr(keyLambdaFunction)),
          toOption(serializeExpr(valueLoopVar)),
          toOption(serializeExpr(valueLambdaFunction)),
          toOption(serializeExpr(inputData)),
          toOption(serializeClass(collClass))))
      case LambdaVariable(name, dataType, nullable, id) =>
        proto.Expression().withLambdaVariable(exprs.LambdaVariable(
          toOption(name),
          toOption(serializeDataType(dataType)),
          toOption(nullable),
          toOption(id)))
      case NewInstance(cls, arguments, inputTypes, propagateNull, dataType, outerPointer) =>
        // Positional order differs from the pattern. inputTypes goes last, after dataType and
        // outerPointer.
        proto.Expression().withNewInstance(proto.NewInstance(
          toOption(serializeClass(cls)),
          arguments.map(anonfunSerializeExpr7),
          toOption(propagateNull),
          toOption(serializeDataType(dataType)),
          outerPointer.map(anonfunSerializeExpr8),
          inputTypes.map(anonfunSerializeExpr9)))
      // Only casts to complex types get a structured form. Every other Cast falls through to the
      // canonical-SQL catch-all.
      case Cast(child, dataType, timeZoneId)
        if isComplexType(dataType) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withCast(exprs.Cast(
            toOption(serializeDataType(dataType)), timeZoneId)
          ))
      // Must precede the general complex-literal case. A null complex literal is sent as SQL NULL
      // cast to the literal's type, so the type survives and serializeObject is never handed a
      // null value.
      case Literal(value: Any, dataType: DataType)
        if value == null && isComplexType(dataType) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(proto.Expression().withSqlExpr(proto.SqlExpression(toOption("NULL"), Nil)))
          .withCast(exprs.Cast(toOption(serializeDataType(dataType)))))
      // Non-null complex literals are sent as a serialized object plus type. Literals of other
      // types fall through to the SQL catch-all.
      case Literal(value: Any, dataType: DataType)
        if isComplexType(dataType) =>
        proto.Expression().withLiteral(exprs.Literal(
          toOption(serializeObject(value)),
          toOption(serializeDataType(dataType))))
      // Always tagged as StringType, whatever the referenced value is. The receiver must read it
      // back with that type.
      case ExpressionReference(value) =>
        proto.Expression().withLiteral(exprs.Literal(
          toOption(serializeObject(value)), toOption(serializeDataType(StringType))))
      case ScalaUDF(function, dataType, children, inputEncoders, outputEncoder, udfName, nullable, udfDeterministic) =>
        proto.Expression().withScalaUdf(proto.ScalaUDF(
          toOption(serializeClosure(function)),
          toOption(serializeDataType(dataType)),
          children.map(anonfunSerializeExpr10),
          inputEncoders.map(anonfunSerializeExpr11),
          outputEncoder.map(anonfunSerializeExpr12),
          udfName,
          toOption(nullable),
          toOption(udfDeterministic)))
      case SpecializedScalaUDF(function, dataType, children, methodName, udfName, udfDeterministic) =>
        proto.Expression().withSpecializedScalaUdf(proto.SpecializedScalaUDF(
          toOption(serializeClosure(function)),
          toOption(serializeDataType(dataType)),
          children.map(anonfunSerializeExpr13),
          toOption(methodName),
          udfName,
          toOption(udfDeterministic)))
      // The mode is sent by name ("Complete", "Final", "Partial", "PartialMerge"), so the
      // receiving side must map exactly these strings back.
      case AggregateExpression(aggregateFunction, mode, isDistinct, filter, resultIds) =>
        proto.Expression().withAggregateExpression(proto.AggregateExpression(
          toOption(serializeExpr(aggregateFunction)),
          toOption(mode match {
            case Complete => "Complete"
            case Final => "Final"
            case Partial => "Partial"
            case PartialMerge => "PartialMerge"
          }),
          toOption(isDistinct),
          resultIds.map(anonfunSerializeExpr14),
          filter.map(anonfunSerializeExpr15)))
      case ScalaUDAF(children, udaf, mutableAggBufferOffset, inputAggBufferOffset, udafName) =>
        proto.Expression().withScalaUdaf(proto.ScalaUDAF(
          children.map(anonfunSerializeExpr16),
          toOption(serializeObject(udaf)),
          toOption(mutableAggBufferOffset),
          toOption(inputAggBufferOffset),
          udafName))
      case MapObjects(loopVar, lambdaFunction, inputData, customCollectionCls) =>
        proto.Expression().withMapObjects(proto.MapObjects(
          toOption(serializeExpr(loopVar)),
          toOption(serializeExpr(lambdaFunction)),
          toOption(serializeExpr(inputData)),
          customCollectionCls.map(anonfunSerializeExpr17)))
      case ScalarSubquery(plan, outerAttrs, exprId, joinCond) =>
        proto.Expression().withScalarSubquery(proto.ScalarSubquery(
          toOption(serializePlan(plan)),
          outerAttrs.map(anonfunSerializeExpr18),
          toOption(serializeExprId(exprId)),
          joinCond.map(anonfunSerializeExpr19)))
      case ListQuery(plan, outerAttrs, exprId, childOutputs, joinCond) =>
        proto.Expression().withListQuery(proto.ListQuery(
          toOption(serializePlan(plan)),
          outerAttrs.map(anonfunSerializeExpr20),
          toOption(serializeExprId(exprId)),
          childOutputs.map(anonfunSerializeExpr21),
          joinCond.map(anonfunSerializeExpr22)
        ))
      case Exists(plan, outerAttrs, exprId, joinCond) =>
        proto.Expression().withExists(proto.Exists(
          toOption(serializePlan(plan)),
          outerAttrs.map(anonfunSerializeExpr23),
          toOption(serializeExprId(exprId)),
          joinCond.map(anonfunSerializeExpr24)))
      case LambdaFunction(function, arguments, hidden) =>
        proto.Expression().withLambdaFunction(proto.LambdaFunction(
          toOption(serializeExpr(function)),
          arguments.map(anonfunSerializeExpr25),
          toOption(hidden)))
      case GetStructField(child, ordinal, name) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withGetStructField(exprs.GetStructField(toOption(ordinal), name)))
      // failOnError is always set, so the receiver never has to pick a default for it.
      case GetArrayItem(child, ordinal, failOnError) =>
        proto.Expression().withGetArrayItem(proto.GetArrayItem(
          toOption(serializeExpr(child)), toOption(serializeExpr(ordinal)), Some(failOnError)))
      case GetMapValue(child, key, failOnError) =>
        proto.Expression().withGetMapValue(proto.GetMapValue(
          toOption(serializeExpr(child)), toOption(serializeExpr(key)), Some(failOnError)))
      case SchemaOfCsv(child, options) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withSchemaOfCsv(exprs.SchemaOfCsv(options = serializeStringMap(options))))
      case StructsToCsv(options, child, timeZoneId) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withStructsToCsv(exprs.StructsToCsv(
            options = serializeStringMap(options),
            timeZoneId = timeZoneId)))
      case StructsToJson(options, child, timeZoneId) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withStructsToJson(exprs.StructsToJson(
            options = serializeStringMap(options),
            timeZoneId = timeZoneId)))
      case CsvToStructs(schema, options, child, timeZoneId, requiredSchema) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withCsvToStructs(exprs.CsvToStructs(toOption(serializeStructType(schema)),
            serializeStringMap(options), timeZoneId, requiredSchema.map(anonfunSerializeExpr26))))
      case JsonToStructs(schema, options, child, timeZoneId) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withJsonToStructs(exprs.JsonToStructs(
            toOption(serializeDataType(schema)), serializeStringMap(options), timeZoneId)))
      case JsonTuple(children) =>
        proto.Expression().withJsonTuple(proto.JsonTuple(children.map(anonfunSerializeExpr27)))
      case SchemaOfJson(child, options) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withSchemaOfJson(exprs.SchemaOfJson(options = serializeStringMap(options))))
      case AtLeastNNonNulls(n, children) =>
        proto.Expression().withAtLeastNNonNulls(proto.AtLeastNNonNulls(
          toOption(n),
          children.map(anonfunSerializeExpr28)))
      case UserDefinedGenerator(elementSchema, function, children) =>
        proto.Expression().withNaryExpression(proto.NaryExpression()
          .withChildren(children.map(anonfunSerializeExpr29))
          .withUserDefinedGenerator(exprs.UserDefinedGenerator(
            toOption(serializeStructType(elementSchema)),
            toOption(serializeObject(function)))))
      case GeneratorOuter(child) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withGeneratorOuter(exprs.GeneratorOuter()))
      case Stack(children) =>
        proto.Expression().withNaryExpression(proto.NaryExpression()
          .withChildren(children.map(anonfunSerializeExpr30))
          .withStack(exprs.Stack()))
      case Explode(child) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withExplode(exprs.Explode()))
      case PosExplode(child) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withPosExplode(exprs.PosExplode()))
      case Inline(child) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withInline(exprs.Inline()))
      case UnresolvedGenerator(name, children) =>
        proto.Expression().withNaryExpression(proto.NaryExpression()
          .withChildren(children.map(anonfunSerializeExpr31))
          .withUnresolvedGenerator(exprs.UnresolvedGenerator(
            toOption(serializeFunctionIdent(name)))))
      case WrapOption(child, optType) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withWrapOption(exprs.WrapOption(optType = toOption(serializeDataType(optType)))))
      case UnwrapOption(dataType, child) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withUnwrapOption(exprs.UnwrapOption(
            dataType = toOption(serializeDataType(dataType)))))
      case UnwrapUDT(child) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withUnwrapUdt(exprs.UnwrapUDT()))
      case PromotePrecision(child) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withPromotePrecision(exprs.PromotePrecision()))
      case PivotFirst(pivotColumn, valueColumn, pivotColumnValues, mutableAggBufferOffset, inputAggBufferOffset) =>
        proto.Expression().withPivotFirst(proto.PivotFirst(
          toOption(serializeExpr(pivotColumn)),
          toOption(serializeExpr(valueColumn)),
          toOption(serializeObject(pivotColumnValues)),
          toOption(mutableAggBufferOffset),
          toOption(inputAggBufferOffset)))
      case CheckOverflow(child, dataType, nullOnOverflow) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withCheckOverflow(exprs.CheckOverflow(
            dataType = toOption(serializeDataType(dataType)),
            nullOnOverflow = toOption(nullOnOverflow))))
      case CreateNamedStruct(children) =>
        proto.Expression().withCreateNamedStruct(proto.CreateNamedStruct(
          children.map(anonfunSerializeExpr32)))
      case Contains(left, right) =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
          .withLeft(serializeExpr(left))
          .withRight(serializeExpr(right))
          .withContains(exprs.Contains()))
      case StartsWith(left, right) =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
          .withLeft(serializeExpr(left))
          .withRight(serializeExpr(right))
          .withStartsWith(exprs.StartsWith()))
      case EndsWith(left, right) =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
          .withLeft(serializeExpr(left))
          .withRight(serializeExpr(right))
          .withEndsWith(exprs.EndsWith()))
      case PreciseTimestampConversion(child, fromType, toType) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withPreciseTimestampConversion(exprs.PreciseTimestampConversion(
            fromType = toOption(serializeDataType(fromType)),
            toType = toOption(serializeDataType(toType)))))
      case WindowExpression(windowFunction, windowSpec) =>
        proto.Expression().withWindowExpression(proto.WindowExpression(
          toOption(serializeExpr(windowFunction)),
          toOption(serializeExpr(windowSpec))))
      case windowSpec: WindowSpecDefinition =>
        proto.Expression().withWindowSpecDefinition(serializeWindowSpecDefinition(windowSpec))
      case UnspecifiedFrame =>
        proto.Expression().withUnspecifiedFrame(proto.UnspecifiedFrame())
      // Frame type is sent as "ROWS" or "RANGE", the SQL keyword spellings.
      case SpecifiedWindowFrame(frameType, lower, upper) =>
        proto.Expression().withSpecifiedWindowFrame(proto.SpecifiedWindowFrame(
          toOption(frameType match {
            case RowFrame => "ROWS"
            case RangeFrame => "RANGE"
          }),
          toOption(serializeExpr(lower)),
          toOption(serializeExpr(upper))))
      case UnboundedPreceding =>
        proto.Expression().withUnboundedPreceding(proto.UnboundedPreceding())
      case UnboundedFollowing =>
        proto.Expression().withUnboundedFollowing(proto.UnboundedFollowing())
      case CurrentRow =>
        proto.Expression().withCurrentRow(proto.CurrentRow())
      case sortOrder: SortOrder =>
        proto.Expression().withSortOrder(serializeSortOrder(sortOrder))
      case InterleaveBits(children) =>
        proto.Expression().withInterleaveBits(proto.InterleaveBits(
          children.map(anonfunSerializeExpr33)))
      case RangePartitionId(child, numPartitions) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withRangePartitionId(exprs.RangePartitionId(toOption(numPartitions))))
      case MakeDecimal(child, precision, scale, nullOnOverflow) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withMakeDecimal(exprs.MakeDecimal(
            toOption(precision),
            toOption(scale),
            toOption(nullOnOverflow))))
      case UnscaledValue(child) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withUnscaledValue(exprs.UnscaledValue()))
      // The seed is passed as it stands, including when it is absent, so an explicit seed is kept
      // across the round trip.
      case Uuid(randomSeed) =>
        proto.Expression().withUuid(exprs.Uuid(randomSeed = randomSeed))
      case Shuffle(child, randomSeed) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withShuffle(exprs.Shuffle(randomSeed = randomSeed)))
      case PartitionerExpr(child, partitioner) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withPartitionerExpr(exprs.PartitionerExpr(
            toOption(serializeObject(partitioner)))))
      // Proto order is timeZoneId, failOnError, then dataType, which is the reverse of how
      // dataType and failOnError appear in the pattern.
      case GetTimestamp(left, right, dataType, timeZoneId, failOnError) =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
          .withLeft(serializeExpr(left))
          .withRight(serializeExpr(right))
          .withGetTimestamp(exprs.GetTimestamp(
            timeZoneId,
            toOption(failOnError),
            toOption(serializeDataType(dataType)))))
      case CurrentBatchTimestamp(timestampMs, dataType, timeZoneId) =>
        proto.Expression().withCurrentBatchTimestamp(exprs.CurrentBatchTimestamp(
          toOption(timestampMs),
          toOption(serializeDataType(dataType)),
          timeZoneId))
      // Hive and Avro expressions are matched by exact class equality, so subclasses of these
      // classes do not match. Their fields are read by name through getByReflection. A renamed or
      // retyped field therefore fails at run time, as a lookup or cast error, not at compile time.
      case h if h.getClass == HiveGenericUDTF =>
        proto.Expression().withHiveGenericUdtF(proto.HiveGenericUDTF(
          name = Some(getByReflection(h, "name").asInstanceOf[String]),
          funcWrap = toOption(serializeObject(getByReflection(h, "funcWrapper"))),
          children = getByReflection(h, "children").asInstanceOf[Seq[Expression]].map(anonfunSerializeExpr34)
        ))
      // Same reflective reading as above. The three extra fields are cast to Boolean and Int, so
      // their runtime values must have those boxed types.
      case h if h.getClass == HiveUDAFFunction =>
        proto.Expression().withHiveUdafFunction(proto.HiveUDAFFunction (
          name = Some(getByReflection(h, "name").asInstanceOf[String]),
          funcWrap = toOption(serializeObject(getByReflection(h, "funcWrapper"))),
          children = getByReflection(h, "children").asInstanceOf[Seq[Expression]].map(anonfunSerializeExpr35),
          isUDAFBridgeRequired = Some(getByReflection(h, "isUDAFBridgeRequired").asInstanceOf[Boolean]),
          mutableAggBufferOffset = Some(getByReflection(h, "mutableAggBufferOffset").asInstanceOf[Int]),
          inputAggBufferOffset = Some(getByReflection(h, "inputAggBufferOffset").asInstanceOf[Int]),
        ))
      case h if h.getClass == HiveSimpleUDF =>
        proto.Expression().withHiveSimpleUdf(proto.HiveSimpleUDF(
          name = Some(getByReflection(h, "name").asInstanceOf[String]),
          funcWrap = toOption(serializeObject(getByReflection(h, "funcWrapper"))),
          children = getByReflection(h, "children").asInstanceOf[Seq[Expression]].map(anonfunSerializeExpr36)
        ))
      case h if h.getClass == HiveGenericUDF =>
        proto.Expression().withHiveGenericUdf(proto.HiveGenericUDF(
          name = Some(getByReflection(h, "name").asInstanceOf[String]),
          funcWrap = toOption(serializeObject(getByReflection(h, "funcWrapper"))),
          children = getByReflection(h, "children").asInstanceOf[Seq[Expression]].map(anonfunSerializeExpr37)
        ))
      case ComplexTypedAggregateExpression(
        aggregator, inputDeserializer, inputClass, inputSchema, bufferSerializer,
        bufferDeserializer, outputSerializer, dataType, nullable, mutableAggBufferOffset, inputAggBufferOffset) =>
        proto.Expression().withComplexTypedAggregateExpression(proto.ComplexTypedAggregateExpression(
          toOption(serializeObject(aggregator)),
          inputDeserializer.map(anonfunSerializeExpr38),
          inputClass.map(anonfunSerializeExpr39),
          inputSchema.map(anonfunSerializeExpr40),
          bufferSerializer.map(anonfunSerializeExpr41),
          toOption(serializeExpr(bufferDeserializer)),
          toOption(serializeExpr(outputSerializer)),
          toOption(serializeDataType(dataType)),
          toOption(nullable),
          toOption(mutableAggBufferOffset),
          toOption(inputAggBufferOffset),
        ))
      case SimpleTypedAggregateExpression(
        aggregator, inputDeserializer, inputClass, inputSchema, bufferSerializer,
        aggBufferAttributes, bufferDeserializer, outputSerializer, outputExternalType,
        dataType, nullable) =>
        proto.Expression().withSimpleTypedAggregateExpression(proto.SimpleTypedAggregateExpression(
          toOption(serializeObject(aggregator)),
          inputDeserializer.map(anonfunSerializeExpr42),
          inputClass.map(anonfunSerializeExpr43),
          inputSchema.map(anonfunSerializeExpr44),
          bufferSerializer.map(anonfunSerializeExpr45),
          aggBufferAttributes.map(anonfunSerializeExpr46),
          toOption(serializeExpr(bufferDeserializer)),
          outputSerializer.map(anonfunSerializeExpr47),
          toOption(serializeDataType(outputExternalType)),
          toOption(serializeDataType(dataType)),
          toOption(nullable)))
      case In(child, list) =>
        proto.Expression().withIn(proto.In(
          toOption(serializeExpr(child)),
          list.map(anonfunSerializeExpr48)))
      case InSubquery(values, query) =>
        proto.Expression().withInSubquery(proto.InSubquery(
          values.map(anonfunSerializeExpr49),
          toOption(serializeExpr(query))))
      // The target column is sent as its name parts together with the resolved flag. The assigned
      // expression becomes the child.
      case DeltaMergeAction(targetColNameParts, expr, targetColNameResolved) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(expr))
          .withDeltaMergeAction(exprs.DeltaMergeAction(
            targetColNameParts = targetColNameParts,
            targetColNameResolved = toOption(targetColNameResolved))))
      // Positional order differs from the pattern. exprId is placed before queryId, and
      // sharedKeyIndices goes last unwrapped.
      case DynamicPruningSubquery(
        child, buildQuery, buildKeys, broadcastKeyIndex, onlyInBroadcast, queryId, sharedKeyIndices, exprId) =>
        // buildQuery and buildKeys are mapped element-wise, unlike child, which is wrapped in a
        // single Option.
        proto.Expression().withDynamicPruningSubquery(proto.DynamicPruningSubquery(
          toOption(serializeExpr(child)),
          buildQuery.map(anonfunSerializeExpr50),
          buildKeys.map(anonfunSerializeExpr51),
          toOption(broadcastKeyIndex),
          toOption(onlyInBroadcast),
          toOption(serializeExprId(exprId)),
          toOption(queryId),
          sharedKeyIndices))
      case DynamicPruningExpression(child) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withDynamicPruningExpression(exprs.DynamicPruningExpression()))
      case InitializeJavaBean(beanInstance, setters) =>
        proto.Expression().withInitializeJavaBean(proto.InitializeJavaBean(
          toOption(serializeExpr(beanInstance)),
          serializeStringExprMap(setters)))
      case DecodeUsingSerializer(child, tag, kryo) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withDecodeUsingSerializer(exprs.DecodeUsingSerializer(
            toOption(serializeClassTag(tag)),
            toOption(kryo))))
      case ValidateExternalType(child, expected, lenient) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withValidateExternalType(exprs.ValidateExternalType(
            toOption(serializeDataType(expected)),
            toOption(lenient))))
      case EncodeUsingSerializer(child, kryo) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withEncodeUsingSerializer(exprs.EncodeUsingSerializer(
            toOption(kryo))))
      case GetExternalRowField(child, index, fieldName) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withGetExternalRowField(exprs.GetExternalRowField(
            toOption(index), toOption(fieldName))))
      // The closure is cleaned before serializePythonFunc runs. The return value of clean is
      // discarded, so only its effect on p.func itself matters.
      case p: PythonUDF =>
        org.apache.spark.util.ClosureCleaner.clean(p.func)
        proto.Expression().withPythonUdf(proto.PythonUDF(
          toOption(p.name),
          toOption(serializePythonFunc(p.func)),
          toOption(serializeDataType(p.dataType)),
          p.children.map(anonfunSerializeExpr52),
          toOption(p.evalType),
          toOption(p.udfDeterministic),
          toOption(serializeExprId(p.resultId))))
      // Reached only by aggregate functions not matched above (First, Last, PivotFirst, ScalaUDAF,
      // the typed aggregates and HiveUDAFFunction are caught earlier). Catalog functions skip this
      // case and go to the SQL catch-all. Everything else is sent as a whole serialized object.
      case agg: AggregateFunction if !isCatalogFunction(agg) =>
        proto.Expression().withCustomAggregateFunction(exprs.CustomAggregateFunction(
          toOption(serializeObject(agg))
        ))
      // Catch-all for generators. Explode, PosExplode, Inline, Stack, JsonTuple and the other
      // generator cases above must stay before it to keep their structured form.
      case gen: Generator =>
        proto.Expression().withCustomGenerator(exprs.CustomGenerator(
          toOption(serializeObject(gen))
        ))
      // Avro expressions are matched by their class and read through reflection
      case a if a.getClass == AvroDataToCatalyst =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(getByReflection(a, "child").asInstanceOf[Expression]))
          .withAvroDataToCatalyst(exprs.AvroDataToCatalyst(
            jsonFormatSchema = Some(getByReflection(a, "jsonFormatSchema").asInstanceOf[String]),
            options = serializeStringMap(getByReflection(a, "options").asInstanceOf[Map[String, String]])
          )))
      // Unlike AvroDataToCatalyst, this jsonFormatSchema field is already an Option and is passed
      // through as is.
      case a if a.getClass == CatalystDataToAvro =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(getByReflection(a, "child").asInstanceOf[Expression]))
          .withCatalystDataToAvro(exprs.CatalystDataToAvro(
            jsonFormatSchema = getByReflection(a, "jsonFormatSchema").asInstanceOf[Option[String]]
          )))
      // Only temporary functions of the active session take this path. Other unresolved functions
      // fall to the SQL catch-all.
      case u: UnresolvedFunction if activeSession.sessionState.catalog.isTemporaryFunction(
        CatalogV2Implicits.MultipartIdentifierHelper(u.nameParts).asFunctionIdentifier)
      =>
        // With resolveOperators set, the function is resolved first and the resolved expression is
        // serialized in its place. Otherwise it goes by name parts and arguments for the receiver
        // to resolve.
        if (resolveOperators) {
          serializeExpr(resolveFunctions(u))
        } else {
          proto.Expression().withUnresolvedFunction(proto.UnresolvedFunction(
            u.nameParts, u.arguments.map(anonfunSerializeExpr53), toOption(u.isDistinct),
            u.filter.map(anonfunSerializeExpr54), toOption(u.ignoreNulls)))
        }
      // The function is identified only by prettyName. The receiver has to rebuild it from that
      // name plus the argument and lambda lists.
      case func: HigherOrderFunction =>
        proto.Expression().withHigherOrderFunction(proto.HigherOrderFunction(
          toOption(func.prettyName),
          func.arguments.map(anonfunSerializeExpr55),
          func.functions.map(anonfunSerializeExpr56)
        ))
      // The escape character is sent as a one-character string.
      case l: Like =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
          .withLeft(serializeExpr(l.left))
          .withRight(serializeExpr(l.right))
          .withLike(exprs.Like(Some(l.escapeChar.toString))))
      case likeAll: LikeAll =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(likeAll.child))
          .withLikeAll(exprs.LikeAll(patterns = likeAll.patterns.map(anonfunSerializeExpr57))))
      case notLikeAll: NotLikeAll =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(notLikeAll.child))
          .withNotLikeAll(exprs.NotLikeAll(patterns = notLikeAll.patterns.map(anonfunSerializeExpr58))))
      case likeAny: LikeAny =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(likeAny.child))
          .withLikeAny(exprs.LikeAny(patterns = likeAny.patterns.map(anonfunSerializeExpr59))))
      case notLikeAny: NotLikeAny =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(notLikeAny.child))
          .withNotLikeAny(exprs.NotLikeAny(patterns = notLikeAny.patterns.map(anonfunSerializeExpr60))))
      // Structured form only when the child cannot be canonicalized. Other InSet expressions go
      // through the SQL catch-all. The set is flattened to a Seq in iteration order, so the
      // receiver should treat it as unordered.
      case InSet(child, hset) if cannotCanonicalize(child) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withInSet(exprs.InSet(
            hset = hset.map(serializeObject(_)).toSeq)))
      case u: UpdateFields =>
        proto.Expression().withUpdateFields(proto.UpdateFields(
          toOption(serializeExpr(u.structExpr)),
          u.fieldOps.map(anonfunSerializeExpr62)
        ))
      case s: SubtractDates =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
            .withLeft(serializeExpr(s.left)).withRight(serializeExpr(s.right))
            .withSubtractDates(exprs.SubtractDates(Some(s.legacyInterval))))
      case s: SubtractTimestamps =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
          .withLeft(serializeExpr(s.left)).withRight(serializeExpr(s.right))
          .withSubtractTimestamps(exprs.SubtractTimestamps(
            Some(s.legacyInterval), s.timeZoneId)))
      // For interval arithmetic, the interval is always the left operand and the number the right
      // one.
      case m: MultiplyYMInterval =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
          .withLeft(serializeExpr(m.interval)).withRight(serializeExpr(m.num))
          .withMultiplyYmInterval(exprs.MultiplyYMInterval()))
      case m: DivideYMInterval =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
          .withLeft(serializeExpr(m.interval)).withRight(serializeExpr(m.num))
          .withDivideYmInterval(exprs.DivideYMInterval()))
      case m: MultiplyDTInterval =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
          .withLeft(serializeExpr(m.interval)).withRight(serializeExpr(m.num))
          .withMultiplyDtInterval(exprs.MultiplyDTInterval()))
      case m: DivideDTInterval =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
          .withLeft(serializeExpr(m.interval)).withRight(serializeExpr(m.num))
          .withDivideDtInterval(exprs.DivideDTInterval()))
      case m: MakeTimestamp =>
        proto.Expression().withNaryExpression(proto.NaryExpression()
          .withChildren(m.children.map(anonfunSerializeExpr63))
          .withMakeTimestamp(exprs.MakeTimestamp(
            timeZoneId = m.timeZoneId,
            failOnError = toOption(m.failOnError),
            dataType = toOption(serializeDataType(m.dataType)))))
      // Any expression without a case above ends here. If it cannot be canonicalized, a MatchError
      // naming the expression and its class is thrown. Otherwise it is sent as canonicalized SQL,
      // so it survives only in SQL form.
      case _ =>
        if (cannotCanonicalize(expr)) {
          val e = new MatchError("UnsupportedcheckHeaderColumnNames non-SQL expression: " +
            s"$expr (${expr.getClass})")
          throw e
        }
        // if we cannot serialize the expression, without semantic differences,
        // to tree format, then we return canonicalized SQL
        proto.Expression().withSqlExpr(serializeCanonicalizable(expr))
    }
  }
}
