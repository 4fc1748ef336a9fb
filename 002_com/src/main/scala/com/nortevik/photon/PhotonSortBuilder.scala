package com.nortevik.photon

import com.nortevik.photon.PhotonUDTUtils.GetUDTStructField
import com.nortevik.photon.proto.ExecNode

import org.apache.spark.sql.catalyst.expressions.{Alias, Attribute, Expression, GetStructField, NullsFirst, SortOrder}
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.ProjectExec
import org.apache.spark.sql.types.{StructType, UserDefinedType}

trait PhotonSortBuilder extends PhotonizedNodeBuilder {

  // The struct field sort expressions will be extracted as a cascading SortOrder.
  // The key is the SortOrder, and the value indicates their distance to the root SortOrder.
  private var struct_field_to_parent_distance: Map[SortOrder, Int] = Map()

  // Helper function used in extractStructFieldsSortOrder. Returns a SortOrder for every leaf
  // field of the struct type "ty" reached from "e", using the direction and null ordering of
  // "so". The last param "count" is the distance of these SortOrders to the top SortOrder.
  private def extractLeafStructFields(
      e: Expression,
      ty: StructType,
      so: SortOrder,
      count: Int): Seq[SortOrder] = {
    // Leaves are appended depth-first in field order, so sort priority follows the struct's field
    // order. The map below is run only for this side effect.
    val result = collection.mutable.ArrayBuffer[SortOrder]()
    ty.fields.zipWithIndex.map {
      case (field, ordinal) =>
        // The accessor must match the parent's type: a UDT parent needs GetUDTStructField, a plain
        // struct needs GetStructField.
        val expression = if (e.dataType.isInstanceOf[UserDefinedType[_]]) {
          GetUDTStructField(e, ordinal, Some(field.name))
        } else {
          GetStructField(e, ordinal, Some(field.name))
        }
        field.dataType match {
          case st: StructType =>
            result ++= extractLeafStructFields(expression, st, so, count + 1)
          case udt: UserDefinedType[_] if udt.sqlType.isInstanceOf[StructType] =>
            result ++= extractLeafStructFields(
              expression,
              udt.sqlType.asInstanceOf[StructType],
              so,
              count + 1)
          case _ =>
            val structFieldSortOrder =
              SortOrder(expression, so.direction, so.nullOrdering, Seq.empty)
            // Distance example: for a: struct<b:int, c:struct<d:int>>, a.b gets 1 and a.c.d gets
            // 2. Equal SortOrders share one key, so a later one overwrites the earlier distance.
            struct_field_to_parent_distance += (structFieldSortOrder -> count)
            result += structFieldSortOrder
        }
    }
    result
  }

  // Recursively extract a complex struct sort expression until the leaf struct field, if the
  // leaf struct field is a simple attribute, return empty Seq, otherwise return expressions that
  // require wrapper project underneath.
  private def unsupportedSortExpressions(e: Expression): Seq[Expression] = e match {
    case so: SortOrder => unsupportedSortExpressions(so.child)
    case g: GetStructField => unsupportedSortExpressions(g.child)
    case g: GetUDTStructField => unsupportedSortExpressions(g.child)
    // An attribute chain reads straight from the child's output, so it needs no wrapper project.
    case _: Attribute => Nil
    case _ => Seq(e)
  }

  // Reconstruct sort expressions from extracted struct field sort order.
  private def formSortExpressions(
      extractedStructFieldsSortOrder: Seq[SortOrder],
      mapping: Map[Expression, Alias]): Seq[Expression] = {

    if (mapping.isEmpty) {
      extractedStructFieldsSortOrder.map(_.child)
    } else {
      extractedStructFieldsSortOrder.map(_.child).map {
        case e: GetStructField if !e.child.isInstanceOf[Attribute] =>
          // Find the unsupported expression.
          val structExpr = e.find(x =>
            !x.isInstanceOf[GetStructField] && !x.isInstanceOf[GetUDTStructField]).get
          // The first non-accessor node is an attribute, so nothing was aliased and the
          // expression is kept.
          if (structExpr.isInstanceOf[Attribute]) {
            e
          } else {
            val alias = mapping
              .get(structExpr.canonicalized)
              .map(_.toAttribute)
            // Replaces the non-attribute base with the alias's output attribute, so the sort reads
            // the column the project computes. If the base has no alias, alias.get throws.
            e.transform { case t if t.equals(structExpr) => alias.get }
          }
        // Whole expressions are looked up by their canonical form. Anything unmapped, such as an
        // attribute, is kept.
        case e: Expression =>
          mapping
            .get(e.canonicalized)
            .map(_.toAttribute)
            .getOrElse(e)
      }
    }
  }

  // Expand each non-foldable sort order whose child is a struct (or a UDT backed by a struct)
  // into sort orders on the leaf fields of that struct, keeping its direction and null ordering.
  // Other non-foldable sort orders are kept as they are; foldable ones are dropped.
  private def extractStructFieldsSortOrder(sortOrder: Seq[SortOrder]): Seq[SortOrder] = {
    var extractedStructFieldsSortOrder: Seq[SortOrder] = Seq()
    sortOrder.foreach { so =>
      // Constant keys cannot change the row order, so they are dropped.
      if (!so.child.foldable) {
        so.child.dataType match {
          case structType: StructType =>
            extractedStructFieldsSortOrder ++=
              extractLeafStructFields(so.child, structType, so, count = 1)
          case udt: UserDefinedType[_] if udt.sqlType.isInstanceOf[StructType] =>
            extractedStructFieldsSortOrder ++=
              extractLeafStructFields(
                so.child,
                udt.sqlType.asInstanceOf[StructType],
                so,
                count = 1)
          case _ => extractedStructFieldsSortOrder :+= so
        }
      }
    }
    extractedStructFieldsSortOrder
  }

  private def insertPhotonProjectBelowSort(
      child: SparkPlan,
      mapping: Map[Expression, Alias]): Option[SparkPlan] = {
    // A project below the sort computes the aliased expressions; it is only created through
    // PhotonProjectExec.tryCreate when the mapping is non-empty.
    val projectPlan = ProjectExec(
      child.output ++ mapping.values,
      child
    )

    if (mapping.isEmpty) {
      Some(child)
    } else {
      PhotonProjectExec.tryCreate(projectPlan)
    }
  }

  /**
   * Try to create the protos for the given spark SortOrders, possibly push a project below.
   *
   * @return If succeeded, returns the new PhotonExec plan for the child and a seq of protos
   *         for the orders. Returns None on failures.
   *         When no non-foldable sort order remains, returns None.
   */
  protected def tryCreateSortOrderProtos(
      sourcePlan: SparkPlan,
      sortOrder: Seq[SortOrder],
      child: SparkPlan): Option[(SparkPlan, Seq[ExecNode.SortOrder])] = {

    // Reset the auxiliary structure because it will be assigned in later procedure and may be
    // affected by the previous call.
    struct_field_to_parent_distance = Map()

    // Extract the struct field expression from the top sort order expressions.
    val extractedStructFieldsSortOrder: Seq[SortOrder] = extractStructFieldsSortOrder(sortOrder)

    // Fail back to Spark if all sort orders are foldable or empty.
    if (extractedStructFieldsSortOrder.isEmpty) return None

    val mapping: Map[Expression, Alias] = extractedStructFieldsSortOrder
      .flatMap(unsupportedSortExpressions(_))
      .zipWithIndex
      .map {
        // Keys are canonicalized, so semantically equal expressions share one alias. With
        // duplicates, toMap keeps the last index, so the alias numbering may skip values.
        case (e, index) => e.canonicalized -> Alias(e, s"_w$index")()
      }
      .toMap

    // reconstruct sort expressions from extracted sort order.
    val newSortExprs: Seq[Expression] = formSortExpressions(
      extractedStructFieldsSortOrder,
      mapping
    )

    insertPhotonProjectBelowSort(child, mapping).flatMap { newChild =>
      // The context is built from the new child so that the _w aliases resolve.
      val exprCtx = PhotonExprCompiler.ExprContext.fromPlan(newChild)
      withPhotonizedExprs(sourcePlan, Seq(newSortExprs -> exprCtx)) {
        case Seq(photonExprs) =>
          // Pairs by position, which relies on newSortExprs having the same length and order as
          // the extracted sort orders.
          val photonSortExprs = (photonExprs, extractedStructFieldsSortOrder).zipped
            .map {
              (photonExpr, sortOrder) =>
                ExecNode.SortOrder
                  .newBuilder()
                  .setChild(photonExpr)
                  .setAscending(sortOrder.isAscending)
                  .setStructFieldToParentDistance(
                    struct_field_to_parent_distance.get(sortOrder).getOrElse(0))
                  .setNullsFirst(sortOrder.nullOrdering == NullsFirst)
                  .build()
            }
          (newChild, photonSortExprs)
      }
    }
  }
}
