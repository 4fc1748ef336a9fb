/*
 * Keeps tagged child entries of protobuf messages to one write and one read per tag. ChildConsumer
 * indexes a received list by enum tag, rejects duplicates, and removes entries as they are read so
 * that leftovers can be reported. ChildWriter records the tags it has handed out and refuses a
 * second write of the same tag. ExpressionChildWriter and SparkPlanChildWriter each wrap two
 * ChildWriters, one for single children and one for lists, and convert values through the
 * MarshallingContext before storing them.
 */
package com.nortevik.sql.serialization.marshalling

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

import com.nortevik.sql.serialization.protobuf._
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.execution.SparkPlan

/** Utility class for matching children by tag */
class ChildConsumer[T <: Enum[T], C](
    children: java.util.List[C],
    getTag: C => T,
    source: AnyRef)(implicit ctag: ClassTag[T]) {
  /**
   * EnumMap needs the enum's runtime Class, which the ClassTag supplies; the map holds at most one
   * child per tag.
   */
  private val map = new java.util.EnumMap[T, C](ctag.runtimeClass.asInstanceOf[Class[T]])
  children.asScala.foreach(child => {
    val tag = getTag(child)
    // put returns the previous value, so a non-null result means the tag appeared twice in the
    // list, for example two CHILD entries.
    if (map.put(tag, child) != null) {
      throw new MarshallingException(s"Duplicate field '$tag' in field list for: $source")
    }
  })

  /** Mark the child as read */
  def consumeChild(tag: T): C = {
    // Removing rather than getting makes a second read of the same tag fail, which is how "already
    // read" is detected.
    val child = map.remove(tag)
    if (child == null) {
      throw new MarshallingException(s"Field '$tag' cannot be found or was already read.")
    }
    child
  }

  /**
   * Uses the same removal, but an absent or already-read tag gives None instead of an exception.
   */
  def tryConsumeChild(tag: T): Option[C] = Option(map.remove(tag))

  /** Marks all remaining children as read and returns them */
  def consumeAll(): Seq[C] = {
    val all = map.values().asScala.toSeq
    map.clear()
    all
  }

  /** Validates that all children have been consumed */
  def validateAllConsumed(): Unit = if (!map.isEmpty) {
    // Lists the unread tags, for example [FINAL] if a reader consumed INITIAL but not FINAL.
    val remaining = map.asScala.keys.mkString("[", ",", "]")
    throw new MarshallingException(s"No all children have been consumed: $remaining")
  }
}

/** Utility class for writing child nodes. The class guarantees that children nodes will be written
 * exactly once */
class ChildWriter[T <: Enum[T], B](newBuilder: (T) => B)(implicit ctag: ClassTag[T]) {
  private val tagsWritten = java.util.EnumSet
      .noneOf[T](ctag.runtimeClass.asInstanceOf[Class[T]])

  def writeChild(tag: T): B = {
    // EnumSet.add returns false when the tag is already present, so a repeated write throws before
    // any second builder is created.
    if (!tagsWritten.add(tag)) {
      throw new MarshallingException(s"Parameter '$tag' has been written already.")
    }
    newBuilder(tag)
  }
}

class ExpressionChildWriter(
    expessionWriter: ChildWriter[ChildExpression.Tag, ChildExpression.Builder],
    expressionsWriter: ChildWriter[ChildExpressionList.Tag, ChildExpressionList.Builder],
    ctx: MarshallingContext) {
  def writeExpression(tag: ChildExpression.Tag, e: Expression): this.type = {
    // The expression is converted with ctx.toProto and set on the builder for this tag; returning
    // this lets writes chain.
    expessionWriter.writeChild(tag).setExpression(ctx.toProto(e))
    this
  }

  def writeExpressions(tag: ChildExpressionList.Tag, e: Seq[Expression]): this.type = {
    expressionsWriter.writeChild(tag).addAllExpressions(e.map(ctx.toProto).asJava)
    this
  }
}

class SparkPlanChildWriter(
    planWriter: ChildWriter[ChildSparkPlan.Tag, ChildSparkPlan.Builder],
    plansWriter: ChildWriter[ChildSparkPlanList.Tag, ChildSparkPlanList.Builder],
    ctx: MarshallingContext) {
  def writePlan(tag: ChildSparkPlan.Tag, plan: SparkPlan): this.type = {
    // Converts the nested plan through ctx.toProto, so any plan under it is serialized along with
    // it.
    planWriter.writeChild(tag).setPlan(ctx.toProto(plan))
    this
  }

  def writePlans(tag: ChildSparkPlanList.Tag, plans: Seq[SparkPlan]): this.type = {
    plansWriter.writeChild(tag).addAllPlans(plans.map(ctx.toProto).asJava)
    this
  }
}
