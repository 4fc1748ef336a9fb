package org.apache.spark.sql.util

import com.nortevik.spark.util.UsageLogging

import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical.{Assignment, DeleteAction, DeltaMergeIntoClause, DeltaMergeIntoDeleteClause, DeltaMergeIntoInsertClause, DeltaMergeIntoUpdateClause, InsertAction, InsertStarAction, MergeAction, UpdateAction, UpdateStarAction}
import org.apache.spark.sql.types._

class ProtoSerializer extends UsageLogging with Logging {
  import ProtoSerializer._
  import org.apache.spark.sql.catalyst.plans.logical.common
  import org.apache.spark.sql.catalyst.plans.logical.proto

  def serializeMergeAction(
      mergeAction: MergeAction): proto.MergeAction = {
    // Only these five action kinds are handled, and any other MergeAction raises a MatchError. An
    // absent condition stays None in the message.
    mergeAction match {
      case DeleteAction(condition) =>
        proto.MergeAction().withDeleteAction(
          proto.MergeAction.DeleteAction(
            condition.map(anonfunSerializeMergeAction1)
          )
        )

      case UpdateAction(condition, assignments) =>
        proto.MergeAction().withUpdateAction(
          proto.MergeAction.UpdateAction(
            condition.map(anonfunSerializeMergeAction2),
            assignments.map(anonfunSerializeMergeAction3)
          )
        )

      case UpdateStarAction(condition) =>
        proto.MergeAction().withUpdateStarAction(
          proto.MergeAction.UpdateStarAction(
            condition.map(anonfunSerializeMergeAction4)
          )
        )

      case InsertAction(condition, assignments) =>
        proto.MergeAction().withInsertAction(
          proto.MergeAction.InsertAction(
            condition.map(anonfunSerializeMergeAction5),
            assignments.map(anonfunSerializeMergeAction6)
          )
        )

      case InsertStarAction(condition) =>
        proto.MergeAction().withInsertStarAction(
          proto.MergeAction.InsertStarAction(
            condition.map(anonfunSerializeMergeAction7)
          )
        )
    }
  }

  def serializeAssignment(
      assignment: Assignment): proto.Assignment = {
    proto.Assignment(
      key = toOption(serializeExpr(assignment.key)),
      value = toOption(serializeExpr(assignment.value))
    )
  }

  def serializeSortOrder(
      order: SortOrder): proto.SortOrder = {
    // Direction and null ordering are stored as their SQL text, for example "ASC" and "NULLS
    // FIRST".
    val SortOrder(child, sortDirection, nullOrdering, sameOrderExprs) = order

    proto.SortOrder(
      child = toOption(serializeExpr(child)),
      sortDirection = toOption(sortDirection.sql),
      nullOrdering = toOption(nullOrdering.sql),
      sameOrderExpressions = sameOrderExprs.map(anonfunSerializeSortOrder1).toSeq
    )
  }

  def serializeWindowSpecDefinition(
      expr: WindowSpecDefinition): proto.WindowSpecDefinition = {
    proto.WindowSpecDefinition(
      partitionSpec = expr.partitionSpec.map(anonfunSerializeWindowSpecDefinition1),
      orderSpec = expr.orderSpec.map(anonfunSerializeWindowSpecDefinition2),
      frameSpecification = toOption(serializeExpr(expr.frameSpecification))
    )
  }

  // Clause type codes: 0 for update, 1 for delete, 2 for insert.
  def serializeMergeIntoClause(clause: DeltaMergeIntoClause): proto.MergeIntoClause = clause match {
    case DeltaMergeIntoUpdateClause(condition, actions) =>
      proto.MergeIntoClause(
        clauseType = toOption(0),
        condition = condition.map(anonfunSerializeMergeIntoClause1),
        actions = actions.map(anonfunSerializeMergeIntoClause2)
      )

    case DeltaMergeIntoDeleteClause(condition) =>
      // A delete clause has no actions, so this list is always empty.
      proto.MergeIntoClause(
        clauseType = toOption(1),
        condition = condition.map(anonfunSerializeMergeIntoClause3),
        actions = Nil
      )

    case DeltaMergeIntoInsertClause(condition, actions) =>
      proto.MergeIntoClause(
        clauseType = toOption(2),
        condition = condition.map(anonfunSerializeMergeIntoClause4),
        actions = actions.map(anonfunSerializeMergeIntoClause5)
      )
  }

  def serializeClassTag(classTag: scala.reflect.ClassTag[_]): common.ClassTag =
    // A null tag is encoded as an empty class name rather than failing.
    if (classTag != null) {
      common.ClassTag(Some(classTag.runtimeClass.getName))
    } else {
      common.ClassTag(None)
    }

  def serializeClass(cls: Class[_]): common.JavaClass = {
    common.JavaClass(
      className = toOption(cls.getName)
    )
  }

  /**
   * There is no default case, so any AbstractDataType not listed here raises a MatchError instead
   * of being encoded.
   */
  def serializeDataType(
      dataType: AbstractDataType): common.DataType = dataType match {
    // These atomic types are carried only by their SQL representation.
    case ByteType | BinaryType | BooleanType | ShortType | StringType | LongType =>
      common.DataType().withSqlRepr(fromADT(dataType).sql)

    case IntegerType | FloatType | DateType | DoubleType | NullType =>
      common.DataType().withSqlRepr(fromADT(dataType).sql)

    // This matches the DecimalType companion object, which stands for any decimal and so carries
    // no precision or scale. Concrete decimal types fall through to the typed case below.
    case DecimalType =>
      val generalDecimal = common.GeneralDecimalType()
      common.DataType().withGeneralDecimalType(
        generalDecimal
      )

    case dt: org.apache.spark.sql.types.DecimalType =>
      common.DataType().withDecimalType(
        common.DecimalType(
          precision = toOption(dt.precision),
          scale = toOption(dt.scale)
        )
      )

    case dt: org.apache.spark.sql.types.CharType =>
      common.DataType().withCharType(
        common
          .CharType(length = toOption(dt.length))
      )

    case dt: org.apache.spark.sql.types.VarcharType =>
      common.DataType().withVarcharType(
        common
          .VarcharType(length = toOption(dt.length))
      )

    // The element type is encoded through this same method, so nested types nest their messages.
    // For example, an array of arrays of ints yields two ArrayType levels.
    case org.apache.spark.sql.types.ArrayType(elementType, containsNulls) =>
      common.DataType().withArrayType(
        common.ArrayType(
          elementType = toOption(serializeDataType(elementType)),
          containsNull = toOption(containsNulls)
        )
      )

    case CalendarIntervalType =>
      common.DataType().withCalendarIntervalType(
        common.CalendarIntervalType()
      )

    // The interval range is kept as its start and end field codes, widened from Byte to Int. Both
    // ends are stored even when they are equal.
    case dt: DayTimeIntervalType =>
      common.DataType().withDayTimeIntervalType(
        common.DayTimeIntervalType(
          startField = toOption(dt.startField.toInt),
          endField = toOption(dt.endField.toInt)
        )
      )

    case dt: YearMonthIntervalType =>
      common.DataType().withYearMonthIntervalType(
        common.YearMonthIntervalType(
          startField = toOption(dt.startField.toInt),
          endField = toOption(dt.endField.toInt)
        )
      )

    case TimestampType =>
      common.DataType().withTimestampType(
        common.TimestampType()
      )

    case TimestampNTZType =>
      common.DataType().withTimestampNTZType(
        common.TimestampNTZType()
      )

    // Each field type is encoded through serializeStructField, which calls back into this method,
    // so structs may nest to any depth.
    case x @ org.apache.spark.sql.types.StructType(_) =>
      common.DataType().withStructType(
        serializeStructType(x)
      )

    case x: org.apache.spark.sql.types.UserDefinedType[_] =>
      common.DataType().withUserDefinedType(
        serializeObject(x)
      )

    case org.apache.spark.sql.types.MapType(
      keyType,
      valueType,
      valueContainsNull
    ) =>
      common.DataType().withMapType(
        common.MapType(
          keyType = toOption(serializeDataType(keyType)),
          valueType = toOption(serializeDataType(valueType)),
          valueContainsNull = toOption(valueContainsNull)
        )
      )

    case org.apache.spark.sql.types.AnyDataType =>
      common.DataType().withAnyDataType(
        common.AnyDataType()
      )

    case x @ org.apache.spark.sql.types.ObjectType(_) =>
      // Serializing an object class requires UDF permission.
      checkHasUdfPermission()
      // The permission check runs before any part of the output message is built.
      common.DataType().withObjectClass(
        serializeClass(x.cls)
      )
  }

  def serializeStructType(
      structType: org.apache.spark.sql.types.StructType): common.StructType = {
    common.StructType(
      fields = structType.fields.map(anonfunSerializeStructType1)
    )
  }

  def serializeStructField(
      field: org.apache.spark.sql.types.StructField): common.StructField = {
    common.StructField(
      name = toOption(field.name),
      dataType = toOption(serializeDataType(field.dataType)),
      nullable = toOption(field.nullable),
      metadata = toOption(common.Metadata(toOption(field.metadata.json)))
    )
  }
}
