package org.apache.spark.sql.util

import com.nortevik.spark.util.UsageLogging
import com.nortevik.sql.expressions.SpecializedScalaUDF
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.analysis._
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate._
import org.apache.spark.sql.catalyst.expressions.objects._
import org.apache.spark.sql.catalyst.plans.logical.proto
import org.apache.spark.sql.catalyst.FunctionIdentifier
import org.apache.spark.sql.execution.aggregate._
import org.apache.spark.sql.expressions.{Aggregator, UserDefinedAggregateFunction}

import ProtoSerializer._

class ProtoSerializer extends UsageLogging with Logging {

  /**
   * Generic method to deserialize an expression in our intermediate representation.
   */
  def deserializeExpr(expr: proto.Expression): Expression = expr.expr match {
    case r if r.isNamedExpr =>
      deserializeNamedExpr(r.namedExpr.get)
    case r if r.isUnaryExpression =>
      deserializeUnaryExpression(r.unaryExpression.get)
    case r if r.isBinaryExpression =>
      deserializeBinaryExpression(r.binaryExpression.get)
    case r if r.isNaryExpression =>
      deserializeNaryExpression(r.naryExpression.get)
    case r if r.isLead =>
      Lead(
        input = deserializeExpr(r.lead.get.getChild),
        offset = deserializeExpr(r.lead.get.getOffset),
        default = deserializeExpr(r.lead.get.getDefault),
        ignoreNulls = r.lead.get.ignoreNulls
      )
    case r if r.isLag =>
      Lag(
        input = deserializeExpr(r.lag.get.getChild),
        inputOffset = deserializeExpr(r.lag.get.getOffset),
        default = deserializeExpr(r.lag.get.getDefault),
        ignoreNulls = r.lag.get.ignoreNulls
      )
    case r if r.isStaticInvoke =>
      StaticInvoke(
        staticObject = deserializeClass(r.staticInvoke.get.javaClass),
        dataType = deserializeDataType(r.staticInvoke.get.dataType),
        functionName = r.staticInvoke.get.functionName,
        arguments = r.staticInvoke.get.arguments.map(anonfunDeserializeExpr1),
        inputTypes = r.staticInvoke.get.inputTypes.map(anonfunDeserializeExpr2),
        propagateNull = r.staticInvoke.get.propagateNull,
        returnNullable = r.staticInvoke.get.returnNullable,
        isDeterministic = r.staticInvoke.get.isDeterministic
      )
    case r if r.isInvoke =>
      Invoke(
        targetObject = deserializeExpr(r.invoke.get.targetObject),
        functionName = r.invoke.get.functionName,
        dataType = deserializeDataType(r.invoke.get.dataType),
        arguments = r.invoke.get.arguments.map(anonfunDeserializeExpr3),
        inputTypes = r.invoke.get.inputTypes.map(anonfunDeserializeExpr4),
        propagateNull = r.invoke.get.propagateNull,
        returnNullable = r.invoke.get.returnNullable,
        isDeterministic = r.invoke.get.isDeterministic
      )
    case r if r.isBoundReference =>
      BoundReference(
        ordinal = r.boundReference.get.ordinal,
        dataType = deserializeDataType(r.boundReference.get.dataType),
        nullable = r.boundReference.get.nullable)
    case r if r.isGetColumnByOrdinal =>
      new GetColumnByOrdinal(
        ordinal = r.getColumnByOrdinal.get.ordinal,
        dataType = deserializeDataType(r.getColumnByOrdinal.get.dataType)
      )
    case r if r.isCreateExternalRow =>
      CreateExternalRow(
        children = r.createExternalRow.get.children.map(anonfunDeserializeExpr5),
        schema = deserializeStructType(r.createExternalRow.get.schema)
      )
    case r if r.isExternalMapToCatalyst =>
      ExternalMapToCatalyst._restore(
        keyLoopVar = deserializeExpr(r.externalMapToCatalyst.get.keyLoopVar)
          .asInstanceOf[LambdaVariable],
        keyConverter = deserializeExpr(r.externalMapToCatalyst.get.keyConverter),
        valueLoopVar = deserializeExpr(r.externalMapToCatalyst.get.valueLoopVar)
          .asInstanceOf[LambdaVariable],
        valueConverter = deserializeExpr(r.externalMapToCatalyst.get.valueConverter),
        child = deserializeExpr(r.externalMapToCatalyst.get.child)
      )
    case r if r.isCatalystToExternalMap =>
      CatalystToExternalMap._restore(
        keyLoopVar = deserializeExpr(r.catalystToExternalMap.get.keyLoopVar)
          .asInstanceOf[LambdaVariable],
        keyLambdaFunction = deserializeExpr(r.catalystToExternalMap.get.keyLambdaFunction),
        valueLoopVar = deserializeExpr(r.catalystToExternalMap.get.valueLoopVar)
          .asInstanceOf[LambdaVariable],
        valueLambdaFunction = deserializeExpr(r.catalystToExternalMap.get.valueLambdaFunction),
        inputData = deserializeExpr(r.catalystToExternalMap.get.inputData),
        collClass = deserializeClass(r.catalystToExternalMap.get.collClass)
      )
    case r if r.isLambdaVariable =>
      LambdaVariable(
        name = r.lambdaVariable.get.name,
        dataType = deserializeDataType(r.lambdaVariable.get.dataType),
        nullable = r.lambdaVariable.get.isNull,
        id = r.lambdaVariable.get.id)
    case r if r.isNewInstance =>
      NewInstance(
        cls = deserializeClass(r.newInstance.get.javaClass),
        arguments = r.newInstance.get.arguments.map(anonfunDeserializeExpr6),
        inputTypes = r.newInstance.get.inputTypes.map(anonfunDeserializeExpr7),
        propagateNull = r.newInstance.get.propagateNull,
        dataType = deserializeDataType(r.newInstance.get.dataType),
        outerPointer = r.newInstance.get.outerPointer.map(anonfunDeserializeExpr8)
      )
    case r if r.isScalaUdf =>
      ScalaUDF(
        function = deserializeObject(r.scalaUdf.get.function),
        dataType = deserializeDataType(r.scalaUdf.get.dataType),
        children = r.scalaUdf.get.children.map(anonfunDeserializeExpr9),
        inputEncoders = r.scalaUdf.get.inputEncoders.map(anonfunDeserializeExpr10),
        outputEncoder = r.scalaUdf.get.outputEncoder.map(anonfunDeserializeExpr11),
        udfName = r.scalaUdf.get.udfName,
        nullable = r.scalaUdf.get.nullable,
        udfDeterministic = r.scalaUdf.get.udfDeterministic
      )
    case r if r.isSpecializedScalaUdf =>
      SpecializedScalaUDF(
        function = deserializeObject(r.specializedScalaUdf.get.function),
        dataType = deserializeAbstractDataType(r.specializedScalaUdf.get.dataType),
        children = r.specializedScalaUdf.get.children.map(anonfunDeserializeExpr12),
        methodName = r.specializedScalaUdf.get.methodName,
        udfName = r.specializedScalaUdf.get.udfName,
        udfDeterministic = r.specializedScalaUdf.get.udfDeterministic
      )
    case r if r.isAggregateExpression =>
      val function = resolveFunctions(deserializeExpr(r.aggregateExpression.get.aggregateFunction))
        .asInstanceOf[AggregateFunction]
      val mode = r.aggregateExpression.get.getAggregateMode match {
        case "Partial" => Partial
        case "PartialMerge" => PartialMerge
        case "Final" => Final
        case "Complete" => Complete
      }
      AggregateExpression(
        aggregateFunction = function,
        mode = mode,
        isDistinct = r.aggregateExpression.get.isDistinct,
        filter = r.aggregateExpression.get.filter.map(anonfunDeserializeExpr13),
        r.aggregateExpression.get.resultIds.map(anonfunDeserializeExpr14)
      )
    case r if r.isScalaUdaf =>
      ScalaUDAF(
        children = r.scalaUdaf.get.children.map(anonfunDeserializeExpr15),
        udaf = deserializeObject(r.scalaUdaf.get.udaf).asInstanceOf[UserDefinedAggregateFunction],
        mutableAggBufferOffset = r.scalaUdaf.get.mutableAggBufferOffset,
        inputAggBufferOffset = r.scalaUdaf.get.inputAggBufferOffset,
        udafName = r.scalaUdaf.get.udafName
      )
    case r if r.isLiteral =>
      Literal(
        value = deserializeObject(r.literal.get.value),
        dataType = deserializeDataType(r.literal.get.dataType)
      )
    case r if r.isMapObjects =>
      MapObjects(
        loopVar = deserializeExpr(r.mapObjects.get.loopVar).asInstanceOf[LambdaVariable],
        lambdaFunction = deserializeExpr(r.mapObjects.get.lambdaFunction),
        inputData = deserializeExpr(r.mapObjects.get.inputData),
        customCollectionCls = r.mapObjects.get.customCollectionCls.map(anonfunDeserializeExpr16)
      )
    case r if r.isScalarSubquery =>
      ScalarSubquery(
        plan = deserializePlan(r.scalarSubquery.get.plan),
        outerAttrs = r.scalarSubquery.get.outerAttrs.map(anonfunDeserializeExpr17),
        exprId = deserializeExprId(r.scalarSubquery.get.exprId),
        joinCond = r.scalarSubquery.get.joinCond.map(anonfunDeserializeExpr18)
      )
    case r if r.isListQuery =>
      ListQuery(
        plan = deserializePlan(r.listQuery.get.plan),
        outerAttrs = r.listQuery.get.outerAttrs.map(anonfunDeserializeExpr19),
        exprId = deserializeExprId(r.listQuery.get.exprId),
        childOutputs = r.listQuery.get.childOutputs.map(anonfunDeserializeExpr20),
        joinCond = r.listQuery.get.joinCond.map(anonfunDeserializeExpr21)
      )
    case r if r.isExists =>
      Exists(
        plan = deserializePlan(r.exists.get.plan),
        outerAttrs = r.exists.get.outerAttrs.map(anonfunDeserializeExpr22),
        exprId = deserializeExprId(r.exists.get.exprId),
        joinCond = r.exists.get.joinCond.map(anonfunDeserializeExpr23)
      )
    case r if r.isLambdaFunction =>
      LambdaFunction(
        function = deserializeExpr(r.lambdaFunction.get.function),
        arguments = r.lambdaFunction.get.arguments.map(anonfunDeserializeExpr24),
        hidden = r.lambdaFunction.get.hidden
      )
    case r if r.isGetArrayItem =>
      GetArrayItem(
        child = deserializeExpr(r.getArrayItem.get.child),
        ordinal = deserializeExpr(r.getArrayItem.get.key))
    case r if r.isGetMapValue =>
      GetMapValue(
        child = deserializeExpr(r.getMapValue.get.child),
        key = deserializeExpr(r.getMapValue.get.key))
    case r if r.isJsonTuple =>
      JsonTuple(
        children = r.jsonTuple.get.children.map(anonfunDeserializeExpr25)
      )
    case r if r.isAtLeastNNonNulls =>
      AtLeastNNonNulls(
        n = r.atLeastNNonNulls.get.n,
        children = r.atLeastNNonNulls.get.children.map(anonfunDeserializeExpr26)
      )
    case r if r.isPivotFirst =>
      PivotFirst(
        pivotColumn = deserializeExpr(r.pivotFirst.get.pivotColumn),
        valueColumn = deserializeExpr(r.pivotFirst.get.valueColumn),
        pivotColumnValues = deserializeObject(r.pivotFirst.get.pivotColumnValues)
          .asInstanceOf[Seq[Any]],
        mutableAggBufferOffset = r.pivotFirst.get.mutableAggBufferOffset,
        inputAggBufferOffset = r.pivotFirst.get.inputAggBufferOffset
      )
    case r if r.isCreateNamedStruct =>
      CreateNamedStruct(children = r.createNamedStruct.get.children.map(anonfunDeserializeExpr27))
    case r if r.isWindowExpression =>
      val windowFunction = deserializeExpr(r.windowExpression.get.windowFunction)
      val windowSpec = deserializeExpr(r.windowExpression.get.windowSpec)
        .asInstanceOf[WindowSpecDefinition]
      val wf = (windowFunction, windowSpec) match {
        case (wf: WindowFunction, ws: WindowSpecDefinition)
          if ws.frameSpecification.isInstanceOf[SpecifiedWindowFrame]
            && wf.frame != UnspecifiedFrame =>
          WindowExpression(
            windowFunction = windowFunction,
            windowSpec = windowSpec.copy(frameSpecification = wf.frame))
        case _ =>
          WindowExpression(
            windowFunction = windowFunction,
            windowSpec = windowSpec)
      }
      wf
    case r if r.isWindowSpecDefinition =>
      deserializeWindowSpecDefinition(r.windowSpecDefinition.get)
    case r if r.isUnspecifiedFrame =>
      // The proto message carries no fields; only its presence is read.
      r.unspecifiedFrame.get
      UnspecifiedFrame
    case r if r.isSpecifiedWindowFrame =>
      SpecifiedWindowFrame(
        frameType = r.specifiedWindowFrame.get.getFrameType match {
          case "ROWS" => RowFrame
          case "RANGE" => RangeFrame
        },
        lower = deserializeExpr(r.specifiedWindowFrame.get.lower),
        upper = deserializeExpr(r.specifiedWindowFrame.get.upper)
        )
    case r if r.isUnboundedPreceding =>
      UnboundedPreceding
    case r if r.isUnboundedFollowing =>
      UnboundedFollowing
    case r if r.isCurrentRow =>
      CurrentRow
    case r if r.isSortOrder => deserializeSortOrder(r.sortOrder.get)
    case r if r.isInterleaveBits =>
      com.nortevik.sql.expressions.InterleaveBits(r.interleaveBits.get.children
        .map(anonfunDeserializeExpr28))
    case r if r.isUuid =>
      new Uuid(r.uuid.get.seed)
    case r if r.isCurrentBatchTimestamp =>
      CurrentBatchTimestamp(
        timestampMs = r.currentBatchTimestamp.get.timestampMs,
        dataType = deserializeDataType(r.currentBatchTimestamp.get.dataType),
        timeZoneId = r.currentBatchTimestamp.get.timeZoneId
      )
    case r if r.isHiveGenericUdtF =>
      HiveGenericUDTF
        .getConstructor(classOf[String], HiveFunctionWrapper, classOf[Seq[_]])
        .newInstance(
          r.hiveGenericUdtF.get.getName,
          deserializeObject(r.hiveGenericUdtF.get.funcWrapper),
          r.hiveGenericUdtF.get.children.map(anonfunDeserializeExpr29)
        ).asInstanceOf[Expression]
    case r if r.isHiveUdafFunction =>
      HiveUDAFFunction
        .getConstructor(classOf[String], HiveFunctionWrapper,
          classOf[Seq[_]], classOf[Boolean], classOf[Int], classOf[Int])
        .newInstance(
          r.hiveUdafFunction.get.getName,
          deserializeObject(r.hiveUdafFunction.get.funcWrapper),
          r.hiveUdafFunction.get.children.map(anonfunDeserializeExpr30),
          r.hiveUdafFunction.get.getIsUdafBridgeRequired: java.lang.Boolean,
          r.hiveUdafFunction.get.getMutableAggBufferOffset: java.lang.Integer,
          r.hiveUdafFunction.get.getInputAggBufferOffset: java.lang.Integer
        ).asInstanceOf[Expression]
    case r if r.isHiveGenericUdf =>
      HiveGenericUDF
        .getConstructor(classOf[String], HiveFunctionWrapper, classOf[Seq[_]])
        .newInstance(
          r.hiveGenericUdf.get.getName,
          deserializeObject(r.hiveGenericUdf.get.funcWrapper),
          r.hiveGenericUdf.get.children.map(anonfunDeserializeExpr31)
        ).asInstanceOf[Expression]
    case r if r.isHiveSimpleUdf =>
      HiveSimpleUDF
         .getConstructor(classOf[String], HiveFunctionWrapper, classOf[Seq[_]])
         .newInstance(
           r.hiveSimpleUdf.get.getName,
           deserializeObject(r.hiveSimpleUdf.get.funcWrapper),
           r.hiveSimpleUdf.get.children.map(anonfunDeserializeExpr32)
         ).asInstanceOf[Expression]
    case r if r.isSimpleTypedAggregateExpression =>
        SimpleTypedAggregateExpression(
          aggregator = deserializeObject(r.simpleTypedAggregateExpression.get.aggregator)
          .asInstanceOf[Aggregator[Any, Any, Any]],
          inputDeserializer =
            r.simpleTypedAggregateExpression.get.inputDeserializer.map(anonfunDeserializeExpr33),
          inputClass = r.simpleTypedAggregateExpression.get.inputClass
            .map(anonfunDeserializeExpr34),
          inputSchema = r.simpleTypedAggregateExpression.get.inputSchema
            .map(anonfunDeserializeExpr35),
          bufferSerializer = r.simpleTypedAggregateExpression.get.bufferSerializer
            .map(anonfunDeserializeExpr36),
          bufferDeserializer = deserializeExpr(r.simpleTypedAggregateExpression.get
            .bufferDeserializer),
          aggBufferAttributes = r.simpleTypedAggregateExpression.get.aggBufferAttributes
            .map(anonfunDeserializeExpr37),
          outputSerializer = r.simpleTypedAggregateExpression.get.outputSerializer
            .map(anonfunDeserializeExpr38),
          outputExternalType = deserializeDataType(r.simpleTypedAggregateExpression.get
            .outputExternalType),
          dataType = deserializeDataType(r.simpleTypedAggregateExpression.get.dataType),
          nullable = r.simpleTypedAggregateExpression.get.nullable
        )
    case r if r.isComplexTypedAggregateExpression =>
      ComplexTypedAggregateExpression(
        aggregator = deserializeObject(r.complexTypedAggregateExpression.get.aggregator)
          .asInstanceOf[Aggregator[Any, Any, Any]],
        inputDeserializer =
          r.complexTypedAggregateExpression.get.inputDeserializer.map(anonfunDeserializeExpr39),
        inputClass = r.complexTypedAggregateExpression.get.inputClass
          .map(anonfunDeserializeExpr40),
        inputSchema = r.complexTypedAggregateExpression.get.inputSchema
          .map(anonfunDeserializeExpr41),
        bufferSerializer = r.complexTypedAggregateExpression.get.bufferSerializer
          .map(anonfunDeserializeExpr42),
        bufferDeserializer = deserializeExpr(r.complexTypedAggregateExpression.get
          .bufferDeserializer),
        outputSerializer = deserializeExpr(r.complexTypedAggregateExpression.get
          .outputSerializer),
        dataType = deserializeDataType(r.complexTypedAggregateExpression.get.dataType),
        nullable = r.complexTypedAggregateExpression.get.nullable,
        mutableAggBufferOffset = r.complexTypedAggregateExpression.get.mutableAggBufferOffset,
        inputAggBufferOffset = r.complexTypedAggregateExpression.get.inputAggBufferOffset
      )

    case r if r.isIn =>
      In(
        value = deserializeExpr(r.in.get.value),
        list = r.in.get.list.map(anonfunDeserializeExpr43)
      )

    case r if r.isInSubquery =>
      InSubquery(
        values = r.inSubquery.get.values.map(anonfunDeserializeExpr44),
        query = deserializeExpr(r.inSubquery.get.query).asInstanceOf[ListQuery]
      )

    case r if r.isDynamicPruningSubquery =>
      DynamicPruningSubquery(
        deserializeExpr(r.dynamicPruningSubquery.get.child),
        r.dynamicPruningSubquery.get.buildQueryOutput.map(anonfunDeserializeExpr45),
        r.dynamicPruningSubquery.get.buildKeys.map(anonfunDeserializeExpr46),
        r.dynamicPruningSubquery.get.broadcastKeyIndex,
        r.dynamicPruningSubquery.get.onlyInBroadcast,
        r.dynamicPruningSubquery.get.buildQueryId,
        None,
        r.dynamicPruningSubquery.get.sharedKeyIndices,
        deserializeExprId(r.dynamicPruningSubquery.get.exprId)
      )

    case r if r.isInitializeJavaBean =>
      InitializeJavaBean(
        beanInstance = deserializeExpr(r.initializeJavaBean.get.beanInstance),
        setters = deserializeStringExprMap(r.initializeJavaBean.get.setters)
      )

    case r if r.isPythonUdf =>
      PythonUDF(
        name = r.pythonUdf.get.name,
        func = deserializePythonFunc(r.pythonUdf.get.func),
        dataType = deserializeDataType(r.pythonUdf.get.dataType),
        children = r.pythonUdf.get.children.map(anonfunDeserializeExpr47),
        evalType = r.pythonUdf.get.evalType,
        udfDeterministic = r.pythonUdf.get.udfDeterministic,
        resultId = deserializeExprId(r.pythonUdf.get.resultId)
      )
    case r if r.isCustomAggregateFunction =>
      deserializeObject(r.customAggregateFunction.get.func).asInstanceOf[AggregateFunction]
    case r if r.isCustomGenerator =>
      deserializeObject(r.customGenerator.get.func).asInstanceOf[Generator]

    case r if r.isUnresolvedFunction =>
      UnresolvedFunction(
        nameParts = r.unresolvedFunction.get.nameParts,
        children = r.unresolvedFunction.get.children.map(anonfunDeserializeExpr48),
        isDistinct = r.unresolvedFunction.get.isDistinct,
        filter = r.unresolvedFunction.get.filter.map(anonfunDeserializeExpr49),
        ignoreNulls = r.unresolvedFunction.get.ignoreNulls)

    case r if r.isHigherOrderFunction =>
      activeSession.sessionState.catalog.lookupFunction(
        FunctionIdentifier(r.higherOrderFunction.get.name),
        r.higherOrderFunction.get.arguments.map(anonfunDeserializeExpr50) ++
          r.higherOrderFunction.get.functions.map(anonfunDeserializeExpr51)
      )
    case r if r.isSqlExpr =>
      val parsed: Expression = parseSqlExpression(r.sqlExpr.get.sqlRepr, r.sqlExpr.get.failOnError)
      val substituted = if (r.sqlExpr.get.embeddedNonSqlExprs.nonEmpty) {
        val exprMap =
          r.sqlExpr.get.embeddedNonSqlExprs.map(anonfunDeserializeExpr52).toMap
        parsed.transformDown {
          case a: AttributeReference =>
            exprMap.getOrElse(a.name, a)
        }
      } else {
        parsed
      }
      // Resolve functions in the SqlExpr, if needed, after the substitution.
      val resolved = if (resolveOperators) resolveFunctions(substituted) else substituted
      resolved match {
        case t: TimeZoneAwareExpression if r.sqlExpr.get.timeZone.isDefined =>
          t.withTimeZone(r.sqlExpr.get.getTimeZone)
        case other => other
      }
    case r if r.isUpdateFields =>
      UpdateFields(
        structExpr = deserializeExpr(r.updateFields.get.structExpr),
        fieldOps = r.updateFields.get.fieldOps.map(anonfunDeserializeExpr53))
  }
}
