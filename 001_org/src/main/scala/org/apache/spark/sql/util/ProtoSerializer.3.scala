package org.apache.spark.sql.util

import com.nortevik.service.PlaceholderTimeTravelInfo
import com.nortevik.spark.util.{SparkClientContext, UsageLogging}
import com.nortevik.sql.transaction.tahoe.commands._
import com.nortevik.sql.transaction.tahoe.constraints.DeltaInvariantChecker
import com.nortevik.sql.transaction.tahoe.DeltaTableIdentifier
import com.nortevik.sql.transaction.tahoe.perf.{AlreadyPlanned, DeltaOptimizedWriter, OptimizedForeachBatchFastpath}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.plans.logical.{common, proto, FlatMapGroupsWithState, LocalRelation, LogicalPlan}
import org.apache.spark.sql.catalyst.plans.logical.proto.{ColumnOption, TableCapability}
import org.apache.spark.sql.catalyst.streaming.StreamingRelationV2
import org.apache.spark.sql.execution.columnar.InMemoryRelation
import org.apache.spark.sql.execution.command.{ExternalCommandExecutor, ShowCreateTableAsSerdeCommand}
import org.apache.spark.sql.execution.streaming.sources.{MemoryPlan, WriteToMicroBatchDataSource}
import org.apache.spark.sql.execution.streaming.continuous.WriteToContinuousDataSource
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.execution.datasources.v2.{DataSourceV2Relation, StreamingDataSourceV2Relation, WriteToDataSourceV2}
import org.apache.spark.sql.execution.streaming.StreamingExecutionRelation
import org.apache.spark.sql.connector.expressions.{BucketTransform, DaysTransform, FieldReference, HoursTransform, IdentityTransform, MonthsTransform, YearsTransform}

/**
 * Turns Catalyst plans and connector objects into proto messages. Plans with no proto shape are
 * wrapped whole as non-serializable plans.
 */
class ProtoSerializer extends UsageLogging with Logging {

  // Each plan is passed on as AnyRef so that the overload wrapping the object itself is chosen.
  def serializeNonSerializable(plan: LogicalPlan): proto.LogicalPlan = {
    // Only the cases below are handled. Any other plan fails with a MatchError. LogicalRelation
    // and LocalRelation reach a case only when inTestMode() holds; otherwise they fail the same
    // way.
    plan match {
      case l: LogicalRelation if inTestMode() =>
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(l: AnyRef))
      case oneRowRel: LocalRelation if inTestMode() =>
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(oneRowRel: AnyRef))
      // The Delta, cache and writer cases from here to DeltaOptimizedWriter are wrapped without
      // setting encounteredUnsupportedOperation.
      case i: InMemoryRelation =>
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(i: AnyRef))
      case t: TruncateDeltaTableCommand =>
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(t: AnyRef))
      case u: UpdateCommandEdge =>
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(u: AnyRef))
      case u: MergeIntoCommandEdge =>
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(u: AnyRef))
      case u: DeleteCommandEdge =>
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(u: AnyRef))
      case u: DeleteCommand =>
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(u: AnyRef))
      case u: DeltaInvariantChecker =>
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(u: AnyRef))
      case u: DeltaOptimizedWriter =>
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(u: AnyRef))
      case planned: AlreadyPlanned =>
        // Every streaming case records "streaming" in the client context before wrapping, so
        // callers can tell an unsupported operation was met.
        SparkClientContext.encounteredUnsupportedOperation.set("streaming")
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(planned: AnyRef))
      case s: OptimizedForeachBatchFastpath =>
        SparkClientContext.encounteredUnsupportedOperation.set("streaming")
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(s: AnyRef))
      case m: MemoryPlan =>
        SparkClientContext.encounteredUnsupportedOperation.set("streaming")
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(m: AnyRef))
      case f: FlatMapGroupsWithState =>
        SparkClientContext.encounteredUnsupportedOperation.set("streaming")
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(f: AnyRef))
      case s: StreamingRelationV2 =>
        SparkClientContext.encounteredUnsupportedOperation.set("streaming")
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(s: AnyRef))
      case s: StreamingDataSourceV2Relation =>
        SparkClientContext.encounteredUnsupportedOperation.set("streaming")
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(s: AnyRef))
      case s: StreamingExecutionRelation =>
        SparkClientContext.encounteredUnsupportedOperation.set("streaming")
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(s: AnyRef))
      case w: WriteToDataSourceV2 =>
        // The cases from here down record "datasource v2", including ExternalCommandExecutor and
        // ShowCreateTableAsSerdeCommand.
        SparkClientContext.encounteredUnsupportedOperation.set("datasource v2")
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(w: AnyRef))
      case w: WriteToMicroBatchDataSource =>
        SparkClientContext.encounteredUnsupportedOperation.set("datasource v2")
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(w: AnyRef))
      case w: WriteToContinuousDataSource =>
        SparkClientContext.encounteredUnsupportedOperation.set("datasource v2")
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(w: AnyRef))
      case s: DataSourceV2Relation =>
        SparkClientContext.encounteredUnsupportedOperation.set("datasource v2")
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(s: AnyRef))
      case e: ExternalCommandExecutor =>
        SparkClientContext.encounteredUnsupportedOperation.set("datasource v2")
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(e: AnyRef))
      case s: ShowCreateTableAsSerdeCommand =>
        SparkClientContext.encounteredUnsupportedOperation.set("datasource v2")
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(s: AnyRef))
    }
  }

  /**
   * The path is copied as is. Only the optional table name is converted, and None stays None.
   */
  def serializeDeltaTableIdent(
                                table: DeltaTableIdentifier): proto.DeltaTableIdentifier = {
    proto.DeltaTableIdentifier(
      path = table.path,
      table = table.table.map(anonfunSerializeDeltaTableIdent1))
  }

  /**
   * Only the optional timestamp is converted. Version and creationSource are copied unchanged.
   */
  def serializePlaceholderTimeTravelInfo(tt: PlaceholderTimeTravelInfo)
  : proto.PlaceholderTimeTravelInfo = {
    proto.PlaceholderTimeTravelInfo(
      timestamp = tt.timestamp.map(anonfunSerializePlaceholderTimeTravelInfo1),
      version = tt.version,
      creationSource = tt.creationSource
    )
  }

  /**
   * The tuple's Seq goes through untouched. Its Map is converted by serializeStringMap.
   */
  def serializeColumnOption(opt: (Seq[String], Map[String, String])): proto.ColumnOption = {
    ColumnOption(
      opt._1,
      ProtoSerializer.serializeStringMap(opt._2)
    )
  }

  /**
   * Capabilities are matched to proto enum values by name. A Spark capability with no proto value
   * of the same name gives None, and that None is what fromOption receives.
   */
  def serializeTableCapability(
                                tableCapability: org.apache.spark.sql.connector.catalog.TableCapability): TableCapability = {
    val capName = tableCapability.name
    ProtoSerializer.fromOption[TableCapability](TableCapability.values.find(x =>
      anonfunSerializeTableCapability1(capName, x)))
  }

  def serializeNamedReference(
                               ref: org.apache.spark.sql.connector.expressions.NamedReference
                             ): common.NamedReference = {
    // Only FieldReference is handled. Any other NamedReference fails with a MatchError.
    ref match {
      case fr: FieldReference =>
        common.NamedReference().withFieldReference(common.NamedReference.FieldReference(fr.parts))
    }
  }

  /**
   * The local import makes Transform below mean the proto common.Transform, not the connector type
   * of the parameter.
   */
  def serializeV2Transform(t: org.apache.spark.sql.connector.expressions.Transform)
  : common.Transform = {
    import org.apache.spark.sql.catalyst.plans.logical.common.Transform
    // Only identity, bucket, years, months, days and hours transforms are handled. Any other
    // transform fails with a MatchError.
    t match {
      case it: IdentityTransform =>
        Transform().withIdentityTransform(
          Transform.IdentityTransform(
            ProtoSerializer.toOption(serializeNamedReference(it.ref))
          )
        )
      // This case uses the BucketTransform extractor rather than a type test. numBuckets is always
      // set, e.g. 4 buckets on column a with no sort columns gives Some(4), one bucket column and
      // an empty sort list.
      case BucketTransform(numBuckets, bucketCols, sortCols) =>
        Transform().withBucketTransform(
          Transform.BucketTransform(
            Some(numBuckets),
            bucketCols.map(anonfunSerializeV2Transform1),
            sortCols.map(anonfunSerializeV2Transform2)
          )
        )
      case yt: YearsTransform =>
        Transform().withYearsTransform(
          Transform.YearsTransform(
            ProtoSerializer.toOption(serializeNamedReference(yt.ref))
          )
        )
      case mt: MonthsTransform =>
        Transform().withMonthsTransform(
          Transform.MonthsTransform(
            ProtoSerializer.toOption(serializeNamedReference(mt.ref))
          )
        )
      case dt: DaysTransform =>
        Transform().withDaysTransform(
          Transform.DaysTransform(
            ProtoSerializer.toOption(serializeNamedReference(dt.ref))
          )
        )
      case ht: HoursTransform =>
        Transform().withHoursTransform(
          Transform.HoursTransform(
            ProtoSerializer.toOption(serializeNamedReference(ht.ref))
          )
        )
    }
  }

}
