/*
 * Flattens a Spark physical plan tree into an index-addressed buffer of SparkPlanSQLStruct
 * records, and rebuilds the tree from such a buffer. toSQLStruct walks the plan depth-first and
 * reserves each node's slot before visiting its children, so a node sits at a lower index than the
 * children and subquery plans it references. Each node's expressions and data types go into their
 * own per-node buffers through ExpressionSQLMarshaller and DataTypeSQLMarshaller. fromSQLStruct
 * starts at index 0, picks a constructor by the node's tag and follows the stored child and
 * subquery indexes back through the same buffer. Relations and file indexes held by scan nodes are
 * reduced to descriptive records by the two fallback marshallers and come back as
 * UnknownBaseRelation and UnknownFileIndex.
 */
package com.nortevik.sql.serialization.marshalling

import scala.collection.mutable

import com.nortevik.photon.{PhotonAdapter, PhotonizedNode, PhotonProjectExec, PhotonRangeExec, PhotonResultStageExec, PhotonSecureViewExec}
import com.nortevik.sql.serialization.protobuf.SparkPlan.Tag

import org.apache.spark.sql.catalyst.expressions.{Attribute, NamedExpression}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.execution.{
  BaseSubqueryExec,
  ColumnarToRowExec,
  ExecSubqueryExpression,
  InputAdapter,
  LocalTableScanExec,
  ProjectExec,
  RangeExec,
  SparkPlan,
  WholeStageCodegenExec
}
import org.apache.spark.sql.execution.datasources.{FileIndex, HadoopFsRelation}
import org.apache.spark.sql.sources.{BaseRelation, DataSourceRegister}

object SparkPlanSQLMarshaller {

  /**
   * Collects every ExecSubqueryExpression found anywhere inside the node's expression trees, keyed
   * by the numeric value of its expression id. The catch-all branch uses this to serialize the
   * subquery plans and record which id maps to which buffer index. A node with no expressions
   * yields an empty list.
   */
  private def subqueries(p: SparkPlan): Seq[(Long, SparkPlan)] =
    p.expressions.flatMap {
      _.collect { case e: ExecSubqueryExpression => (e.exprId.id, e.plan) }
    }

  /**
   * Appends s and everything under it to arr and returns the index of s. parentId is the index of
   * the enclosing node, or -1 for the root and for subquery plans. Example: with an empty arr, a
   * ProjectExec over a RangeExec reserves index 0. The RangeExec takes index 1 with parentId 0,
   * and the ProjectExec record ends up with children Seq(1).
   */
  def toSQLStruct(
      s: SparkPlan,
      arr: mutable.AbstractBuffer[SparkPlanSQLStruct],
      parentId: Int): Int = {
    // The slot is reserved with null before any recursion, so this node keeps index idx even
    // though its children append after it. The null is overwritten once the match finishes, so arr
    // holds nulls only while a call is still in progress.
    val idx = arr.length
    arr.append(null)
    val id = Some(s.id.toLong)
    val struct = s match {
      // Cases are tried top to bottom, so the PhotonRangeExec(RangeExec(range)) pattern is reached
      // before the bare RangeExec case, and the catch-all must stay last. The middle field of
      // PhotonProjectExec is not recorded.
      case PhotonProjectExec(projectList, _, child) =>
        // The child is serialized before this node's expressions, so its whole subtree takes the
        // indexes directly after idx.
        val childIdx = SparkPlanSQLMarshaller.toSQLStruct(child, arr, idx)
        val exprs = mutable.ArrayBuffer.empty[ExpressionSQLStruct]
        // Expressions go into a node-local buffer, not arr; -1 marks each top-level expression as
        // a root within that buffer.
        projectList.map(e => ExpressionSQLMarshaller.toSQLStruct(e, exprs, -1))
        SparkPlanSQLStruct(
          Tag.PHOTON_PROJECT_EXEC.name,
          parentId,
          Seq(childIdx),
          id,
          exprs,
          Nil,
          projectExec = Some(ProjectExecSQLStruct(childIdx, exprs)))
      case PhotonAdapter(child) =>
        val childIdx = SparkPlanSQLMarshaller.toSQLStruct(child, arr, idx)
        SparkPlanSQLStruct(
          Tag.PHOTON_ADAPTER.name,
          parentId,
          Seq(childIdx),
          id,
          Nil,
          Nil,
          unarySparkPlan = Some(UnarySparkPlanSQLStruct(childIdx)))
      case PhotonResultStageExec(child) =>
        val childIdx = SparkPlanSQLMarshaller.toSQLStruct(child, arr, idx)
        SparkPlanSQLStruct(
          Tag.PHOTON_RESULT_STAGE_EXEC.name,
          parentId,
          Seq(childIdx),
          id,
          Nil,
          Nil,
          unarySparkPlan = Some(UnarySparkPlanSQLStruct(childIdx)))
      case InputAdapter(child) =>
        val childIdx = SparkPlanSQLMarshaller.toSQLStruct(child, arr, idx)
        SparkPlanSQLStruct(
          Tag.INPUT_ADAPTER.name,
          parentId,
          Seq(childIdx),
          id,
          Nil,
          Nil,
          unarySparkPlan = Some(UnarySparkPlanSQLStruct(childIdx)))
      case ColumnarToRowExec(child) =>
        val childIdx = SparkPlanSQLMarshaller.toSQLStruct(child, arr, idx)
        SparkPlanSQLStruct(
          Tag.COLUMNAR_TO_ROW_EXEC.name,
          parentId,
          Seq(childIdx),
          id,
          Nil,
          Nil,
          unarySparkPlan = Some(UnarySparkPlanSQLStruct(childIdx)))
      // Range nodes have no plan children. The Range's bounds, step, slice count and streaming
      // flag are copied straight into RangeExecSQLStruct alongside its output attributes.
      case PhotonRangeExec(RangeExec(range)) =>
        val outputs = mutable.ArrayBuffer.empty[ExpressionSQLStruct]
        range.output.foreach(a => ExpressionSQLMarshaller.toSQLStruct(a, outputs, -1))
        SparkPlanSQLStruct(
          Tag.PHOTON_RANGE_EXEC.name,
          parentId,
          children = Nil,
          id = id,
          expressions = outputs,
          subqueries = Nil,
          rangeExec = Some(RangeExecSQLStruct(
            outputs,
            range.start,
            range.end,
            range.step,
            range.numSlices,
            range.isStreaming)))
      // Only the output attributes are recorded; the scan's rows are not part of
      // LocalTableScanExecSQLStruct.
      case scan: LocalTableScanExec =>
        val outputs = mutable.ArrayBuffer.empty[ExpressionSQLStruct]
        scan.output.foreach(a => ExpressionSQLMarshaller.toSQLStruct(a, outputs, -1))
        SparkPlanSQLStruct(
          Tag.LOCAL_TABLE_SCAN_EXEC.name,
          parentId,
          Seq.empty,
          id,
          outputs,
          Nil,
          localTableScanExec = Some(LocalTableScanExecSQLStruct(outputs)))
      // codegenStageId lives in WholeStageCodegenExec's second parameter list, which the extractor
      // doesn't expose, so the node is bound as w to read it.
      case w @ WholeStageCodegenExec(child) =>
        val childIdx = SparkPlanSQLMarshaller.toSQLStruct(child, arr, idx)
        SparkPlanSQLStruct(
          Tag.WHOLE_STAGE_CODEGEN_EXEC.name,
          parentId,
          Seq(childIdx),
          id,
          Nil,
          Nil,
          wholeStageCodegenExec =
            Some(WholeStageCodegenExecSQLStruct(childIdx, w.codegenStageId)))
      case ProjectExec(projectList, child) =>
        val childIdx = SparkPlanSQLMarshaller.toSQLStruct(child, arr, idx)
        val exprs = mutable.ArrayBuffer.empty[ExpressionSQLStruct]
        projectList.map(e => ExpressionSQLMarshaller.toSQLStruct(e, exprs, -1))
        SparkPlanSQLStruct(
          Tag.PROJECT_EXEC.name,
          parentId,
          children = Seq(childIdx),
          id = id,
          expressions = exprs,
          subqueries = Nil,
          projectExec = Some(ProjectExecSQLStruct(childIdx, exprs)))
      case RangeExec(range) =>
        val outputs = mutable.ArrayBuffer.empty[ExpressionSQLStruct]
        range.output.foreach(a => ExpressionSQLMarshaller.toSQLStruct(a, outputs, -1))
        SparkPlanSQLStruct(
          Tag.RANGE_EXEC.name,
          parentId,
          children = Seq.empty,
          id = id,
          expressions = outputs,
          subqueries = Nil,
          rangeExec = Some(RangeExecSQLStruct(
            outputs,
            range.start,
            range.end,
            range.step,
            range.numSlices,
            range.isStreaming)))
      // Each expression group is marshalled into its own buffer, so indexes inside a group start
      // at 0 and must be shifted before the groups share one expressions array.
      case PhotonUnknownDataSourceScanExec(
        tableIdentifier, relation, requiredSchema,
        partitionFilters, dataFilters, requiredDataFilters, output, sourceOptions) =>
        val outputs, partitionFltrs, dataFltrs, requiredDataFltrs =
          mutable.ArrayBuffer.empty[ExpressionSQLStruct]
        output.foreach(a => ExpressionSQLMarshaller.toSQLStruct(a, outputs, -1))
        // Example of the shift below: with 3 output records and 2 partition-filter records, a
        // data-filter record with parentId 1 and children Seq(2) becomes parentId 6 and children
        // Seq(7), while roots keep -1. requiredDataFltrs is carried only inside
        // UnknownDataSourceScanExecSQLStruct.
        partitionFilters.foreach(e =>
          ExpressionSQLMarshaller.toSQLStruct(e, partitionFltrs, -1))
        dataFilters.foreach(e =>
          ExpressionSQLMarshaller.toSQLStruct(e, dataFltrs, -1))
        requiredDataFilters.foreach(e =>
          ExpressionSQLMarshaller.toSQLStruct(e, requiredDataFltrs, -1))

        // Flatten the expressions to the outside
        val allExprs = outputs ++
          partitionFltrs.map(e => e.copy(
            parentId = if (e.parentId != -1) e.parentId + outputs.size else -1,
            children = e.children.map(i => i + outputs.size))) ++
          dataFltrs.map(e => e.copy(
            parentId =
              if (e.parentId != -1) e.parentId + outputs.size + partitionFltrs.size else -1,
            children = e.children.map(i => i + outputs.size + partitionFltrs.size)))

        // requiredSchema is flattened with -1 as its root's parent; fromSQLStruct takes that
        // single root back as a StructType.
        val rSchema = mutable.ArrayBuffer.empty[DataTypeSQLStruct]
        DataTypeSQLMarshaller.toSQLStruct(requiredSchema, rSchema, -1)
        // Both scan variants share one tag, and isPhotonScan = true is what the reverse path tests
        // to rebuild a PhotonUnknownDataSourceScanExec. supportsColumnar is fixed to true here.
        SparkPlanSQLStruct(
          tag = Tag.UNKNOWN_DATA_SOURCE_SCAN_EXEC.name,
          parentId = parentId,
          children = Nil,
          id = id,
          expressions = allExprs,
          subqueries = Nil,
          unknownDataSourceScanExec = Some(
            UnknownDataSourceScanExecSQLStruct(
              outputs,
              partitionFltrs,
              dataFltrs,
              requiredDataFltrs,
              Some(CatalogTableSQLStruct(tableIdentifier)),
              FallbackBaseRelationSQLMarshaller.toSQLStruct(relation),
              rSchema,
              supportsColumnar = true,
              isPhotonScan = true,
              sourceOptions
            )))
      case PhotonSecureViewExec(_, child) =>
        val childIdx = SparkPlanSQLMarshaller.toSQLStruct(child, arr, idx)
        SparkPlanSQLStruct(
          Tag.PHOTON_SECURE_VIEW.name,
          parentId,
          Seq(childIdx),
          id,
          Nil,
          Nil,
          unarySparkPlan = Some(UnarySparkPlanSQLStruct(childIdx)))
      case UnknownDataSourceScanExec(
        tableIdentifier, relation, requiredSchema,
        partitionFilters, dataFilters, output, supportsColumnar, sourceOptions) =>
        // Same layout as the case above, but with the node's own supportsColumnar flag,
        // isPhotonScan false and an empty required-data-filter list.
        val outputs, partitionFltrs, dataFltrs = mutable.ArrayBuffer.empty[ExpressionSQLStruct]
        output.foreach(a => ExpressionSQLMarshaller.toSQLStruct(a, outputs, -1))
        partitionFilters.foreach(e =>
          ExpressionSQLMarshaller.toSQLStruct(e, partitionFltrs, -1))
        dataFilters.foreach(e =>
          ExpressionSQLMarshaller.toSQLStruct(e, dataFltrs, -1))

        // Flatten the expressions to the outside
        val allExprs = outputs ++
          partitionFltrs.map(e => e.copy(
            parentId = if (e.parentId != -1) e.parentId + outputs.size else -1,
            children = e.children.map(i => i + outputs.size))) ++
          dataFltrs.map(e => e.copy(
            parentId =
              if (e.parentId != -1) e.parentId + outputs.size + partitionFltrs.size else -1,
            children = e.children.map(i => i + outputs.size + partitionFltrs.size)))

        val rSchema = mutable.ArrayBuffer.empty[DataTypeSQLStruct]
        DataTypeSQLMarshaller.toSQLStruct(requiredSchema, rSchema, -1)
        SparkPlanSQLStruct(
          tag = Tag.UNKNOWN_DATA_SOURCE_SCAN_EXEC.name,
          parentId = parentId,
          children = Nil,
          id = id,
          expressions = allExprs,
          subqueries = Nil,
          unknownDataSourceScanExec = Some(
            UnknownDataSourceScanExecSQLStruct(
              outputs,
              partitionFltrs,
              dataFltrs,
              Seq.empty,
              Some(CatalogTableSQLStruct(tableIdentifier)),
              FallbackBaseRelationSQLMarshaller.toSQLStruct(relation),
              rSchema,
              supportsColumnar,
              isPhotonScan = false,
              sourceOptions
            )))
      // The initial plan is serialized before the final one, so initialIdx is lower than finalIdx.
      // Both are listed as children of this node and also named explicitly in the adaptive struct.
      case UnknownAdaptiveSparkPlanExec(
      finalPlan, initialPlan, physicalPlanChangeCount, logicalPlanChangeCount) =>
        val initialIdx = SparkPlanSQLMarshaller.toSQLStruct(initialPlan, arr, idx)
        val finalIdx = SparkPlanSQLMarshaller.toSQLStruct(finalPlan, arr, idx)
        SparkPlanSQLStruct(
          Tag.UNKNOWN_ADAPTIVE_SPARK_PLAN_EXEC.name,
          parentId,
          Seq(initialIdx, finalIdx),
          id,
          Nil,
          Nil,
          unknownAdaptiveSparkPlanExec = Some(
            UnknownAdaptiveSparkPlanExecSQLStruct(
              initialIdx,
              finalIdx,
              physicalPlanChangeCount,
              logicalPlanChangeCount)))
      // The local, coalesced and skewed flags are copied unchanged; only the child becomes an
      // index.
      case UnknownAQEShuffleReadExec(child, local, coalesced, skewed) =>
        val childIdx = SparkPlanSQLMarshaller.toSQLStruct(child, arr, idx)
        SparkPlanSQLStruct(
          Tag.UNKNOWN_AQE_SHUFFLE_READ_EXEC.name,
          parentId,
          Seq(childIdx),
          id,
          Nil,
          Nil,
          unknownAQEShuffleReadExec = Some(
            UnknownAQEShuffleReadExecSQLStruct(
              childIdx,
              local,
              coalesced,
              skewed)))
      // expressions holds allExpressions first and then the output attributes, with each output
      // record's parentId and children shifted by allExprs.size. The separate allExprs and output
      // fields in UnknownSparkPlanSQLStruct keep their unshifted indexes. Example: with 4
      // expression records, an output record with children Seq(0) is stored with children Seq(4).
      case b@UnknownPhotonizedNode(_, children, _, _) =>
        val allExprs = mutable.ArrayBuffer.empty[ExpressionSQLStruct]
        b.allExpressions.foreach(e =>
          ExpressionSQLMarshaller.toSQLStruct(e, allExprs, -1)
        )
        val output = mutable.ArrayBuffer.empty[ExpressionSQLStruct]
        s.output.map(a => ExpressionSQLMarshaller.toSQLStruct(a, output, -1))
        // Children are serialized after the expressions and in order, so childs lists their buffer
        // indexes left to right.
        val childs = children.map(c => SparkPlanSQLMarshaller.toSQLStruct(c, arr, idx))
        SparkPlanSQLStruct(
          Tag.UNKNOWN_PHOTONIZED_NODE.name,
          parentId = parentId,
          id = id,
          children = childs,
          expressions =
            allExprs ++ output.map(e => e.copy(
              parentId = if (e.parentId != -1) e.parentId + allExprs.size else -1,
              children = e.children.map(i => i + allExprs.size))),
          subqueries = Nil,
          unknownSparkPlan =
            Some(
              UnknownSparkPlanSQLStruct(
                FallbackSparkPlanMarshaller.nodeName(s), allExprs, childs, output)))
      case b@UnknownSparkPlan(_, children, _, _) =>
        val allExprs = mutable.ArrayBuffer.empty[ExpressionSQLStruct]
        b.allExpressions.foreach(e =>
          ExpressionSQLMarshaller.toSQLStruct(e, allExprs, -1)
        )
        val output = mutable.ArrayBuffer.empty[ExpressionSQLStruct]
        b.output.foreach(a => ExpressionSQLMarshaller.toSQLStruct(a, output, -1))
        val childs = children.map(c => SparkPlanSQLMarshaller.toSQLStruct(c, arr, idx))
        SparkPlanSQLStruct(
          Tag.UNKNOWN_SPARK_PLAN.name,
          parentId = parentId,
          id = id,
          children = childs,
          expressions =
            allExprs ++ output.map(e => e.copy(
              parentId = if (e.parentId != -1) e.parentId + allExprs.size else -1,
              children = e.children.map(i => i + allExprs.size))),
          subqueries = Nil,
          unknownSparkPlan =
            Some(
              UnknownSparkPlanSQLStruct(
                FallbackSparkPlanMarshaller.nodeName(b), allExprs, childs, output)))
      // A node matched by no case above is recorded with Tag.UNDEFINED, its node name, its
      // expressions and its children, and with an empty output. Its subquery plans are written
      // into arr with parentId -1, so they are reached only through the subqueries list, not as
      // children.
      case _ =>
        val allExprs = mutable.ArrayBuffer.empty[ExpressionSQLStruct]
        s.expressions.foreach(e => ExpressionSQLMarshaller.toSQLStruct(e, allExprs, -1))
        // Subqueries are serialized before the children, so their subtrees sit between idx and the
        // children's indexes.
        val subqueries = SparkPlanSQLMarshaller.subqueries(s).map { sub =>
          SubquerySQLStruct(
            sub._1,
            SparkPlanSQLMarshaller.toSQLStruct(sub._2, arr, -1)
          )
        }
        val children = s.children.map(c => SparkPlanSQLMarshaller.toSQLStruct(c, arr, idx))
        SparkPlanSQLStruct(
          Tag.UNDEFINED.name,
          parentId = parentId,
          id = id,
          children = children,
          expressions = allExprs,
          subqueries = subqueries,
          unknownSparkPlan =
            Some(
              UnknownSparkPlanSQLStruct(
                FallbackSparkPlanMarshaller.nodeName(s), allExprs, children, Nil)))
    }
    // Filling the reserved slot last means arr(idx) is complete only after the whole subtree has
    // been appended.
    arr(idx) = struct
    idx
  }

  /**
   * Treats index 0 as the root. That holds when the buffer was filled by one top-level toSQLStruct
   * call on an empty buffer. Subquery records later in the buffer are rebuilt through the nodes
   * that use them, not returned on their own. An empty arr fails on arr(0).
   */
  def fromSQLStruct(arr: Seq[SparkPlanSQLStruct]): Seq[SparkPlan] =
    SparkPlanSQLMarshaller.fromSQLStruct(arr(0), arr) :: Nil

  /**
   * Rebuilds s from its tag and the one optional sub-struct that tag requires, then rebuilds
   * children recursively by looking up their indexes in arr. Calling .get on a sub-struct throws
   * NoSuchElementException if the record lacks the field its tag needs.
   */
  def fromSQLStruct(s: SparkPlanSQLStruct, arr: Seq[SparkPlanSQLStruct]): SparkPlan = {
    // Subquery plans are rebuilt first and keyed by expression id, so ExpressionSQLMarshaller can
    // reattach them to subquery expressions. Each must rebuild to a BaseSubqueryExec, or the cast
    // throws ClassCastException. Only the local scan, data source scan and unknown-node branches
    // pass this map on; the project and range branches pass an empty one.
    val subqueries = s.subqueries.map { sub =>
      sub.id -> SparkPlanSQLMarshaller.fromSQLStruct(arr(sub.index), arr)
        .asInstanceOf[BaseSubqueryExec]
    }.toMap
    val tag = Tag.valueOf(s.tag)
    tag match {
      case Tag.PHOTON_PROJECT_EXEC =>
        val projectExec = s.projectExec.get
        val exprs = ExpressionSQLMarshaller.fromSQLStruct(projectExec.projectList, Map.empty)
        // The middle argument of PhotonProjectExec is not serialized, so an empty Seq is supplied.
        PhotonProjectExec(exprs.asInstanceOf[Seq[NamedExpression]], Seq.empty,
          SparkPlanSQLMarshaller.fromSQLStruct(arr(projectExec.child), arr))
      case Tag.PHOTON_ADAPTER =>
        val unarySparkPlan = s.unarySparkPlan.get
        PhotonAdapter(
          SparkPlanSQLMarshaller.fromSQLStruct(arr(unarySparkPlan.child), arr))
      case Tag.PHOTON_RESULT_STAGE_EXEC =>
        val unarySparkPlan = s.unarySparkPlan.get
        // The child must rebuild to a PhotonizedNode, otherwise the cast throws.
        PhotonResultStageExec(SparkPlanSQLMarshaller.fromSQLStruct(
          arr(unarySparkPlan.child), arr).asInstanceOf[PhotonizedNode])
      case Tag.INPUT_ADAPTER =>
        val unarySparkPlan = s.unarySparkPlan.get
        InputAdapter(
          SparkPlanSQLMarshaller.fromSQLStruct(arr(unarySparkPlan.child), arr))
      case Tag.COLUMNAR_TO_ROW_EXEC =>
        val unarySparkPlan = s.unarySparkPlan.get
        ColumnarToRowExec(
          SparkPlanSQLMarshaller.fromSQLStruct(arr(unarySparkPlan.child), arr))
      case Tag.PHOTON_RANGE_EXEC =>
        val range = s.rangeExec.get
        PhotonRangeExec(
          org.apache.spark.sql.execution.RangeExec(
            org.apache.spark.sql.catalyst.plans.logical.Range(
              range.start,
              range.end,
              range.step,
              range.numSlices,
              ExpressionSQLMarshaller.fromSQLStruct(range.output,
                Map.empty[Long, BaseSubqueryExec]).asInstanceOf[Seq[Attribute]],
              range.isStreaming)))
      case Tag.PHOTON_SECURE_VIEW =>
        val unarySparkPlan = s.unarySparkPlan.get
        PhotonSecureViewExec(
          "unmarshalled",
          SparkPlanSQLMarshaller.fromSQLStruct(arr(unarySparkPlan.child), arr)
        )
      case Tag.LOCAL_TABLE_SCAN_EXEC =>
        val localTableScan = s.localTableScanExec.get
        val output =
          ExpressionSQLMarshaller.fromSQLStruct(localTableScan.output, subqueries)
        // The scan comes back with its output attributes but no rows.
        LocalTableScanExec(
          output.asInstanceOf[Seq[Attribute]],
          Seq.empty
        )
      case Tag.WHOLE_STAGE_CODEGEN_EXEC =>
        val wholeStageCodegen = s.wholeStageCodegenExec.get
        val child = SparkPlanSQLMarshaller.fromSQLStruct(arr(wholeStageCodegen.child), arr)
        // The stored codegenStageId is restored through the second parameter list.
        WholeStageCodegenExec(child)(wholeStageCodegen.codegenStageId)
      case Tag.PROJECT_EXEC =>
        val projectExec = s.projectExec.get
        val exprs = ExpressionSQLMarshaller.fromSQLStruct(projectExec.projectList, Map.empty)
        ProjectExec(exprs.asInstanceOf[Seq[NamedExpression]],
          SparkPlanSQLMarshaller.fromSQLStruct(arr(projectExec.child), arr))
      case Tag.RANGE_EXEC =>
        val range = s.rangeExec.get
        RangeExec(
          org.apache.spark.sql.catalyst.plans.logical.Range(
            range.start,
            range.end,
            range.step,
            range.numSlices,
            ExpressionSQLMarshaller.fromSQLStruct(range.output, Map.empty)
              .asInstanceOf[Seq[Attribute]],
            range.isStreaming))
      // The guard on isPhotonScan picks this branch over the next one for the shared tag; .get
      // throws if the record has no scan struct. Here the schema's first root is taken with .head,
      // without the checks the next branch makes.
      case Tag.UNKNOWN_DATA_SOURCE_SCAN_EXEC if s.unknownDataSourceScanExec.get.isPhotonScan =>
        val unknownDSS = s.unknownDataSourceScanExec.get
        PhotonUnknownDataSourceScanExec(
          unknownDSS.catalogTable.get.identifier,
          FallbackBaseRelationSQLMarshaller
            .fromSQLStruct(unknownDSS.relation),
          DataTypeSQLMarshaller.fromSQLStruct(unknownDSS.requiredSchema).head
            .asInstanceOf[StructType],
          ExpressionSQLMarshaller.fromSQLStruct(unknownDSS.partitionFilters, subqueries),
          ExpressionSQLMarshaller.fromSQLStruct(unknownDSS.dataFilters, subqueries),
          ExpressionSQLMarshaller.fromSQLStruct(unknownDSS.requiredDataFilters, subqueries),
          ExpressionSQLMarshaller.fromSQLStruct(unknownDSS.output, subqueries)
            .asInstanceOf[Seq[Attribute]],
          sourceOptions = unknownDSS.sourceOptions
        )
      // The required schema must unmarshal to exactly one root, and that root must be a
      // StructType, or assert throws.
      case Tag.UNKNOWN_DATA_SOURCE_SCAN_EXEC =>
        val unknownDSS = s.unknownDataSourceScanExec.get
        val roots = DataTypeSQLMarshaller.fromSQLStruct(unknownDSS.requiredSchema)
        assert(roots.size == 1)
        assert(roots(0).isInstanceOf[StructType])
        UnknownDataSourceScanExec(
          unknownDSS.catalogTable.get.identifier,
          FallbackBaseRelationSQLMarshaller
            .fromSQLStruct(unknownDSS.relation),
          roots(0).asInstanceOf[StructType],
          ExpressionSQLMarshaller.fromSQLStruct(unknownDSS.partitionFilters, subqueries),
          ExpressionSQLMarshaller.fromSQLStruct(unknownDSS.dataFilters, subqueries),
          ExpressionSQLMarshaller.fromSQLStruct(unknownDSS.output, subqueries)
            .asInstanceOf[Seq[Attribute]],
          unknownDSS.supportsColumnar,
          sourceOptions = unknownDSS.sourceOptions
          )
      case Tag.UNKNOWN_ADAPTIVE_SPARK_PLAN_EXEC =>
        val unknownAdaptive = s.unknownAdaptiveSparkPlanExec.get
        val initialPlan = SparkPlanSQLMarshaller
          .fromSQLStruct(arr(unknownAdaptive.initialPlan), arr)
        val finalPlan = SparkPlanSQLMarshaller
          .fromSQLStruct(arr(unknownAdaptive.finalPlan), arr)
        // The constructor takes the final plan first and the initial plan second, the reverse of
        // the order in which toSQLStruct wrote them.
        UnknownAdaptiveSparkPlanExec(
          finalPlan,
          initialPlan,
          unknownAdaptive.physicalPlanChangeCount,
          unknownAdaptive.logicalPlanChangeCount
        )
      case Tag.UNKNOWN_AQE_SHUFFLE_READ_EXEC =>
        val unknownAQEShuffleRead = s.unknownAQEShuffleReadExec.get
        UnknownAQEShuffleReadExec(
          SparkPlanSQLMarshaller
            .fromSQLStruct(arr(unknownAQEShuffleRead.child), arr),
          unknownAQEShuffleRead.local,
          unknownAQEShuffleRead.coalesced,
          unknownAQEShuffleRead.skew
        )
      case Tag.UNKNOWN_PHOTONIZED_NODE =>
        val unknownSparkPlan = s.unknownSparkPlan.get
        // Children are rebuilt in the order their indexes were stored, which keeps the original
        // left-to-right order.
        UnknownPhotonizedNode(
          ExpressionSQLMarshaller
            .fromSQLStruct(unknownSparkPlan.allExpressions, subqueries),
          unknownSparkPlan.children.map { i =>
            SparkPlanSQLMarshaller.fromSQLStruct(arr(i), arr)
          },
          unknownSparkPlan.name,
          ExpressionSQLMarshaller
            .fromSQLStruct(unknownSparkPlan.output, subqueries)
            .asInstanceOf[Seq[Attribute]]
        )
      // Tag.UNDEFINED records from the catch-all branch also come back as UnknownSparkPlan; since
      // that branch stored no output, their output list is empty.
      case Tag.UNKNOWN_SPARK_PLAN | Tag.UNDEFINED =>
        val unknownSparkPlan = s.unknownSparkPlan.get
        UnknownSparkPlan(
          ExpressionSQLMarshaller
            .fromSQLStruct(unknownSparkPlan.allExpressions, subqueries),
          unknownSparkPlan.children.map { i =>
            SparkPlanSQLMarshaller.fromSQLStruct(arr(i), arr)
          },
          unknownSparkPlan.name,
          ExpressionSQLMarshaller
            .fromSQLStruct(unknownSparkPlan.output, subqueries)
            .asInstanceOf[Seq[Attribute]]
        )
      // Reached for any Tag value that no branch above handles.
      case _ => throw new MarshallingException(
        s"Cannot convert SQL Struct to SparkPlan: $s")
    }
  }
}

/**
 * Reduces any BaseRelation to a name, a description, an optional file index record and a flattened
 * schema. Reading it back yields an UnknownBaseRelation, which re-marshals to the same name and
 * description.
 */
object FallbackBaseRelationSQLMarshaller
  extends SQLStructMarshaller[BaseRelation, UnknownBaseRelationSQLStruct] {
  override def toSQLStruct(a: BaseRelation): UnknownBaseRelationSQLStruct = {
    // An UnknownBaseRelation keeps its stored name, so a rebuilt relation re-marshals unchanged;
    // any other relation is named by its runtime class.
    val simpleName = a match {
      case ubr: UnknownBaseRelation => ubr.name
      case _ => a.getClass.getSimpleName
    }
    val desc = a match {
      // For file-based relations the description is the format's registered short name when the
      // format implements DataSourceRegister, otherwise the format's class name.
      case h: HadoopFsRelation => h.fileFormat match {
        case ds: DataSourceRegister => ds.shortName()
        case _ => h.fileFormat.getClass.getSimpleName
      }
      case ubr: UnknownBaseRelation => ubr.desc
      case _ => simpleName
    }
    // Only file-based relations, and rebuilt relations that carry a location, get a file index
    // record; every other relation gets None.
    val location = a match {
      case h: HadoopFsRelation =>
        Some(FallbackFileIndexSQLMarshaller.toSQLStruct(h.location))
      case ubr: UnknownBaseRelation =>
        ubr.location match {
          case Some(location) => Some(FallbackFileIndexSQLMarshaller.toSQLStruct(location))
          case _ => None
        }
      case _ => None
    }
    val schemaArr = mutable.ArrayBuffer.empty[DataTypeSQLStruct]
    DataTypeSQLMarshaller.toSQLStruct(a.schema, schemaArr, -1)
    UnknownBaseRelationSQLStruct(simpleName, desc, location, schemaArr)
  }

  /**
   * The schema must unmarshal to a single StructType root, matching the -1 root parent passed when
   * marshalling.
   */
  def fromSQLStruct(a: UnknownBaseRelationSQLStruct): UnknownBaseRelation = {
    val roots = DataTypeSQLMarshaller.fromSQLStruct(a.schema)
    assert(roots.size == 1)
    assert(roots(0).isInstanceOf[StructType])
    UnknownBaseRelation(a.name, a.desc,
      when (a.fileIndex.isDefined)(
        FallbackFileIndexSQLMarshaller.fromSQLStruct(a.fileIndex.get)),
      roots(0).asInstanceOf[StructType])
  }
}

/**
 * Keeps a file index's name, root paths as strings, partition schema, size in bytes and metadata
 * timing. Rebuilding produces an UnknownFileIndex, whose stored name is reused when it is
 * marshalled again.
 */
object FallbackFileIndexSQLMarshaller
  extends SQLStructMarshaller[FileIndex, UnknownFileIndexSQLStruct] {
  override def toSQLStruct(a: FileIndex): UnknownFileIndexSQLStruct = {
    val psArr = mutable.ArrayBuffer.empty[DataTypeSQLStruct]
    DataTypeSQLMarshaller.toSQLStruct(a.partitionSchema, psArr, -1)
    val name = a match {
      case ufi: UnknownFileIndex => ufi.name
      case _ => a.getClass.getSimpleName
    }
    UnknownFileIndexSQLStruct(name, a.rootPaths.map(_.toString),
      psArr, a.sizeInBytes, a.metadataOpsTimeNs)
  }

  /**
   * Root paths are passed through toRedactedPath as they are read back, and the partition schema
   * must unmarshal to one StructType root.
   */
  def fromSQLStruct(a: UnknownFileIndexSQLStruct): UnknownFileIndex = {
    val roots = DataTypeSQLMarshaller.fromSQLStruct(a.partitionSchema)
    assert(roots.size == 1)
    assert(roots(0).isInstanceOf[StructType])
    UnknownFileIndex(a.name, a.rootPaths.map(toRedactedPath), roots(0).asInstanceOf[StructType],
      a.sizeInBytes, a.metadataOpsTimeNs)
  }
}
