package com.nortevik.service

import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.util.ProtoSerializer

/**
 * Testing check of the Spark Service: in the serializer's test mode (see
 * [[ProtoSerializer.inTestMode]]: `spark.databricks.service.checkSerialization` set and no client
 * running), every plan is serialized to proto and back before it is optimized, so a plan that a
 * client could not send fails here. The plan itself is left as it is.
 */
object CheckProtoSerializable extends Rule[LogicalPlan] {
  override def apply(plan: LogicalPlan): LogicalPlan = {
    val serializer = ProtoSerializer.newInstance()
    if (serializer.inTestMode()) {
      serializer.deserializePlan(serializer.serializePlan(plan))
    }
    plan
  }
}
