/*
 * Builds and describes a Photon-run Parquet file scan plan node, plus a companion that creates it
 * from a Spark file scan. The companion's tryCreate copies the source scan's fields and, when the
 * scan filter pushdown setting is on, sets requiredDataFilters to the data filters that reference
 * no file metadata column and that PhotonExprCompiler can convert to protos. recompileProtos and
 * withRecompiledExprs send an existing node back through tryCreate, so the pushed filters are
 * chosen again under the current session conf. tryCreate reads the active SparkSession, so one
 * must be set when it runs. partitionFiltersForLazyMaterialization is a separate helper that
 * splits a filter list under a leaf-column budget.
 */
package com.nortevik.photon

import java.util.Locale

import com.nortevik.photon.PhotonExprCompiler.ExprContext
import com.nortevik.photon.proto.ExecNode.FileScanNode.RebaseMode
import com.nortevik.sql.DatabricksSQLConf
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.expressions.AttributeSeq
import org.apache.spark.sql.catalyst.expressions.AttributeSet
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.expressions.FileSourceMetadataAttribute
import org.apache.spark.sql.catalyst.expressions.IsNotNull
import org.apache.spark.sql.catalyst.plans.QueryPlan
import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.sql.execution.FileSourceScanExec
import org.apache.spark.sql.execution.FileSourceScanExecEdge._
import org.apache.spark.sql.execution.FileSourceScanLike
import org.apache.spark.sql.execution.datasources.HadoopFsRelation
import org.apache.spark.sql.execution.datasources.InMemoryFileIndex
import org.apache.spark.sql.execution.datasources.InMemoryFileIndexEdge._
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.StructType
import org.apache.spark.util.LongAccumulator

/**
 * requiredDataFilters is a subset of dataFilters chosen by the companion's tryCreate; it is empty
 * when pushdown is disabled.
 */
case class PhotonParquetFileScanExec(
    @transient override val logicalRelation: LogicalRelation,
    override val scanOutput: Seq[Attribute],
    override val partitionFilters: Seq[Expression],
    override val dataFilters: Seq[Expression],
    // Filters in dataFilters that Photon picks up for scan-level filtering.
    override val requiredDataFilters: Seq[Expression],
    override val preserveInputOrderMode: Boolean,
    @transient override val relation: HadoopFsRelation,
    override val requiredSchema: StructType,
    override val tableIdentifier: Option[TableIdentifier],
    override val bypassDeltaCacheForOptimize: Boolean = false,
    override val reusesFileListingResultsSourceNode: Option[FileSourceScanLike] = None)
    extends SparkPlan
    with FileSourceScanLike
    with SparkOrAetherPhotonParquetFileScanLike
    with PhotonizedLeafNode  {

  /**
   * Goes through tryCreate, so requiredDataFilters is recomputed and can change if the pushdown
   * setting changed.
   */
  override def withRecompiledExprs(): PhotonizedNode = {
    PhotonParquetFileScanExec.recompileProtos(this)
  }

  override lazy val metadata: Map[String, String] = photonScanMetadata

  /**
   * logicalRelation is nulled, tableIdentifier is dropped and reusesFileListingResultsSourceNode
   * falls back to None, so scans differing only in those fields canonicalize alike.
   */
  override def canonicalizeImpl(): SparkPlan = {
    // Normalize expression ids against the scan output so that equal scans compare equal.
    PhotonParquetFileScanExec(
      logicalRelation = null,
      scanOutput.map(QueryPlan.normalizeExpressions(_, scanOutput)),
      QueryPlan.normalizePredicates(partitionFilters, scanOutput),
      QueryPlan.normalizePredicates(dataFilters, scanOutput),
      QueryPlan.normalizePredicates(requiredDataFilters, scanOutput),
      preserveInputOrderMode,
      relation,
      requiredSchema,
      tableIdentifier = None,
      bypassDeltaCacheForOptimize
    )
  }

  /**
   * Only the two filter lists appear in the node's string arguments.
   */
  override protected def stringArgsImpl: Iterator[Any] =
    Iterator(partitionFilters, dataFilters)

  protected def reuseFileListingResultsWithNewFilters(
      sourceNode: FileSourceScanLike,
      dataFilters: Seq[Expression],
      partitionFilters: Seq[Expression]): FileSourceScanLike = {
    // Input order is kept only if both this scan and the source node keep it.
    this.copy(
      partitionFilters = partitionFilters,
      dataFilters = dataFilters,
      preserveInputOrderMode = preserveInputOrderMode && sourceNode.preserveInputOrderMode,
      reusesFileListingResultsSourceNode = Some(sourceNode))
  }

  /**
   * Always reports one partition.
   */
  override def aetherNumPartitions: Int = {
    1
  }

  /**
   * Scans over an InMemoryFileIndex share an affinity key when their file status cache keys hash
   * the same; any other index yields no key.
   */
  override def aetherTaskAffinityKeys: Seq[Long] = {
    relation.location match {
      case f: InMemoryFileIndex =>
        // Calculate a hash code to be used to indicate catalog data affinity.
        Seq(f.fileStatusCacheKeyForAether.hashCode.toLong)
      case _ => Nil
    }
  }
}

object PhotonParquetFileScanExec extends PhotonizedNodeBuilder {

  /**
   * Covers all three legacy behavior policy values, so the lookup in parquetOptionToRebaseMode
   * cannot miss for a valid name.
   */
  private val rebaseModeToEnumMapping =
    Map[SQLConf.LegacyBehaviorPolicy.Value, RebaseMode](
      SQLConf.LegacyBehaviorPolicy.LEGACY -> RebaseMode.LEGACY,
      SQLConf.LegacyBehaviorPolicy.EXCEPTION -> RebaseMode.EXCEPTION,
      SQLConf.LegacyBehaviorPolicy.CORRECTED -> RebaseMode.CORRECTED
    )

  /**
   * A zero accumulator leaves the metric untouched rather than setting it to 0; a None metric is a
   * no-op.
   */
  def setOptionalMetric(metric: Option[SQLMetric], value: LongAccumulator): Unit = {
    if (!value.isZero) {
      metric.foreach(_.set(value.sum))
    }
  }

  /**
   * Upper-casing with Locale.ROOT makes "corrected" match CORRECTED under any default locale; an
   * unknown name throws from withName.
   */
  def parquetOptionToRebaseMode(option: String): RebaseMode =
    rebaseModeToEnumMapping(SQLConf.LegacyBehaviorPolicy.withName(option.toUpperCase(Locale.ROOT)))

  /** Recompiles the protos in a PhotonParquetFileScanExec. */
  def recompileProtos(plan: PhotonParquetFileScanExec): PhotonParquetFileScanExec = {
    // tryCreate always returns Some, so get cannot fail here; the plan itself serves as the source
    // for the expression context.
    PhotonParquetFileScanExec
      .tryCreate(
        plan,
        plan.dataFilters,
        plan.logicalRelation,
        plan.scanOutput,
        plan.partitionFilters,
        plan.preserveInputOrderMode,
        plan.relation,
        plan.requiredSchema,
        plan.tableIdentifier,
        plan.reusesFileListingResultsSourceNode
      )
      .get
  }

  def tryCreate(f: FileSourceScanExec): Option[PhotonParquetFileScanExec] = {
    // The Spark scan's output becomes scanOutput.
    tryCreate(
      f,
      f.dataFilters,
      f.logicalRelation,
      f.output,
      f.partitionFilters,
      f.preserveInputOrderMode,
      f.relation,
      f.requiredSchema,
      f.tableIdentifier,
      f.reusesFileListingResultsSourceNode
    )
  }

  // Filters that Photon will use for scan-level filtering.
  private def getPhotonizableFilterExpressions(
      exprs: Seq[Expression],
      exprCtx: ExprContext): Seq[Expression] = {
    // Order of the surviving filters follows the input order.
    exprs
      // Skip filters that reference file metadata columns.
      .filterNot(_.references.exists {
        // Any reference to a file metadata attribute excludes the whole filter, even if it would
        // compile.
        case FileSourceMetadataAttribute(_) => true
        case _ => false
      })
      .filter(PhotonExprCompiler.tryToProto(_, exprCtx).isRight)
  }

  def tryCreate(
      sourcePlan: SparkPlan,
      dataFilters: Seq[Expression],
      logicalRelation: LogicalRelation,
      output: Seq[Attribute],
      partitionFilters: Seq[Expression],
      preserveInputOrderMode: Boolean,
      relation: HadoopFsRelation,
      requiredSchema: StructType,
      tableIdentifier: Option[TableIdentifier],
      reusesFileListingResultsSourceNode: Option[FileSourceScanLike])
    : Option[PhotonParquetFileScanExec] = {

    // With no active session, orNull yields null and reading sessionState throws a
    // NullPointerException.
    val conf = SparkSession.getActiveSession.orNull.sessionState.conf

    Some(
      PhotonParquetFileScanExec(
        logicalRelation,
        output,
        partitionFilters,
        dataFilters,
        requiredDataFilters =
          if (conf.getConf(DatabricksSQLConf.PHOTON_SCAN_FILTER_PUSHDOWN_ENABLED)) {
            // The expression context comes from the source plan, so the compile check is made
            // against that plan.
            getPhotonizableFilterExpressions(dataFilters, ExprContext.fromPlan(sourcePlan))
          } else {
            Nil
          },
        preserveInputOrderMode,
        relation,
        requiredSchema,
        tableIdentifier,
        reusesFileListingResultsSourceNode = reusesFileListingResultsSourceNode
      )
    )
  }

  /**
   * Splits a conjunction list of filters into two lists: the first list contains
   * predicates that are eligible and beneficial for lazy materialization, and the second
   * contains the rest.
   */
  def partitionFiltersForLazyMaterialization(
      exprs: Seq[Expression],
      conf: SQLConf): (Seq[Expression], Seq[Expression]) = {
    // Empty input returns at once, before the conf is read.
    if (exprs.isEmpty) {
      return (Nil, Nil)
    }
    val maxLeafColumnsToRead: Int = conf.getConf(
      DatabricksSQLConf.PHOTON_SCAN_LAZY_MATERIALIZATION_MAX_LEAF_COLUMNS)
    val constraintExprs = scala.collection.mutable.ListBuffer.empty[Expression]
    val lazyMatFilters = scala.collection.mutable.ListBuffer.empty[Expression]
    val otherFilters = scala.collection.mutable.ListBuffer.empty[Expression]
    // These track the columns already charged to the lazy list, so a column shared by several
    // filters is counted once.
    var lazyMatReferencesSoFar = AttributeSet.empty
    var lazyMatNumLeafColumnsSoFar: Int = 0
    exprs.foreach { filterExpr =>
      // Only IsNotNull directly on an attribute is set aside; IsNotNull over another expression
      // goes through the budget like any filter.
      if (filterExpr.isInstanceOf[IsNotNull] &&
          filterExpr.asInstanceOf[IsNotNull].child.isInstanceOf[Attribute]) {
        // Constraint predicates, which are of the form `IsNotNull(Attribute)`.
        constraintExprs += filterExpr
      } else {
        // Apply a heuristic that counts the number of incremental leaf fields that are added
        // by each filter over all the expressions referenced.
        val newReferences = filterExpr.references -- lazyMatReferencesSoFar
        // Example with a budget of 3, if numLeafFields gives 1 for int column a and 3 for struct
        // b: a > 1 costs 1 and is taken (total 1); b.x = 0 would raise it to 4, so it goes to
        // otherFilters.
        val numNewLeafColumns = newReferences.map(a => PhotonExprCompiler.numLeafFields(a.dataType)).sum
        // Greedy in input order: after one rejection, a later cheaper filter can still fit.
        if (numNewLeafColumns + lazyMatNumLeafColumnsSoFar <= maxLeafColumnsToRead) {
          lazyMatFilters += filterExpr
          lazyMatNumLeafColumnsSoFar += numNewLeafColumns
          // Only accepted filters add references, so columns of rejected filters never count
          // against the budget.
          lazyMatReferencesSoFar ++= newReferences
        } else {
          otherFilters += filterExpr
        }
      }
    }

    // Each constraint is put in front of the list whose filters reference its attribute,
    // so that it is enforced in the earliest position possible.
    constraintExprs.foreach {
      // Prepending places constraints ahead of every filter, but in reverse order among
      // themselves.
      case pred@IsNotNull(a: Attribute) =>
        // A constraint joins the lazy list only when an accepted lazy filter references its
        // attribute.
        if (lazyMatReferencesSoFar.contains(a)) {
          lazyMatFilters.prepend(pred)
        } else {
          otherFilters.prepend(pred)
        }
      // Only IsNotNull(Attribute) is added to constraintExprs, so this branch does not run.
      case _ => throw new IllegalStateException("Unexpected expression in constraints list")
    }

    // Every input filter ends up in exactly one of the two lists.
    assert(lazyMatFilters.size + otherFilters.size == exprs.size)
    (lazyMatFilters, otherFilters)
  }
}
