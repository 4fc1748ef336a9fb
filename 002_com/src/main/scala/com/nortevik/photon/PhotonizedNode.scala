package com.nortevik.photon

import scala.reflect.ClassTag

import com.nortevik.photon.PhotonExprCompiler.ExprContext
import com.nortevik.photon.proto.{ExecNode, Expr, PhotonTask}
import com.nortevik.sql.execution.metric.IncrementMetric
import com.nortevik.sql.serialization.marshalling.{MarshallingContext, MarshallingContextImpl}

import org.apache.spark.{SPARK_VERSION, TaskContext}
import org.apache.spark.TaskContextEdge._
import org.apache.spark.memory.MemoryMode
import org.apache.spark.rdd.RDD
import org.apache.spark.rdd.RDDEdge._
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression, SortOrder}
import org.apache.spark.sql.catalyst.plans.logical.Statistics
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.execution._
import org.apache.spark.sql.execution.FileSourceScanExecEdge._
import org.apache.spark.sql.execution.SparkPlanEdge.SparkPlanEdgeOps
import org.apache.spark.sql.execution.datasources.parquet.{ParquetOptionsEdge => ParquetOptions}
import org.apache.spark.sql.execution.metric.{SQLMetric, SQLMetrics}
import org.apache.spark.sql.execution.vectorized.{
  ConstantColumnVector,
  OffHeapColumnVector
}
import org.apache.spark.sql.internal.SQLConf

/**
 * A Spark plan node that Photon runs. Photon nodes do not execute one by one: a stage node
 * ([[PhotonExec]]) serializes the Photon subtree below it into one native plan (`protoPlan`), feeds
 * it the input of the subtree's boundary nodes (`executeInput`) and pulls the result.
 */
trait PhotonizedNode extends SparkPlan {

  /**
   * The Spark plan this node was created from (or recompiled from); its expressions give the
   * query context of errors raised by the native side, which the tasks turn into Spark's.
   */
  var sourceSparkPlan: Option[SparkPlan] = None

  /** This node with its Photon expressions compiled again, e.g. after subqueries were inlined. */
  def withRecompiledExprs(): PhotonizedNode

  /** The native operator of this node, with those of its Photon children. */
  def protoPlan(ctx: MarshallingContext, metricsMgr: PhotonMetricsManager): ExecNode

  /**
   * The input the native plan of this subtree reads, one element per partition (per task). Nodes
   * at the edge of Photon (scans, row to columnar, shuffle sources) produce it; any other node
   * passes on its Photon child's.
   */
  def executeInput(): RDD[NativePlanInputData] = {
    val Seq(photonChild) = children.collect { case p: PhotonizedNode => p }
    photonChild.executeInput()
  }

  /** The metrics of this kind of node, added to the ones all Photon nodes have. */
  lazy val customPhotonizedNodeMetrics: Map[String, SQLMetric] = Map.empty

  // Set once, on first use; copyMetricsFrom replaces it.
  private var photonizedNodeMetrics: Map[String, SQLMetric] = null

  override def metrics: Map[String, SQLMetric] = {
    if (photonizedNodeMetrics == null) {
      photonizedNodeMetrics = Map(
        PhotonMetrics.numOutputRowsMetric(sparkContext),
        PhotonMetrics.numOutputBatchesMetric(sparkContext),
        PhotonMetrics.cumulativeTime(sparkContext),
        PhotonMetrics.exclusiveTime(sparkContext)) ++ customPhotonizedNodeMetrics
    }
    photonizedNodeMetrics
  }

  /**
   * Makes this node report into the metrics of `other`, which it replaces in the plan, so that
   * the values the native side writes show on the node the UI knows.
   */
  def copyMetricsFrom(other: PhotonizedNode): Unit = {
    photonizedNodeMetrics = other.metrics
  }

  /**
   * This subtree with its scalar subqueries replaced by their values and its Photon expressions
   * recompiled (see [[InlinePhotonSubqueries]]); it reports into this subtree's metrics.
   */
  @transient lazy val withSubqueriesInlined: PhotonizedNode = {
    waitForPhotonSubqueries()
    InlinePhotonSubqueries(this).asInstanceOf[PhotonizedNode]
  }

  // The subqueries were started when the stage was prepared; their values are needed here.
  private def waitForPhotonSubqueries(): Unit = {
    waitForSubqueries()
    children.foreach {
      case p: PhotonizedNode => p.waitForPhotonSubqueries()
      case _ =>
    }
  }

  /**
   * Starts the native operator of this node: its tag, plan id, expressions, metrics (registered
   * with `metricsMgr`) and the operators of its Photon children. Callers set the node-specific
   * fields and build it.
   */
  protected def newExecBuilder(
      ctx: MarshallingContext,
      metricsMgr: PhotonMetricsManager,
      tag: ExecNode.Tag,
      exprs: Seq[Expr]): ExecNode.Builder = {
    val builder = ExecNode.newBuilder().setTag(tag).setId(id)
    exprs.foreach(builder.addExprs)
    metrics.values.foreach {
      case m: PhotonMetric =>
        builder.addMetrics(
          ExecNode.Metric.newBuilder().setTag(m.getTag).setIndex(metricsMgr.addMetric(m)))
      case _ =>
    }
    children.foreach {
      case p: PhotonizedNode => builder.addChildren(p.protoPlan(ctx, metricsMgr))
      case _ =>
    }
    builder
  }

  /** The statistics of this node (the fork's SparkPlan.computeStats). */
  def computeStats(): Statistics = SparkPlanEdgeOps(this).computeStats()

  /** The statistics of this node (the fork's SparkPlan.stats). */
  def stats: Statistics = computeStats()

  /** The canonical form; by default the plain one of the node's arguments. */
  protected def canonicalizeImpl(): SparkPlan = defaultCanonicalize()

  protected def defaultCanonicalize(): SparkPlan = super.doCanonicalize()

  override protected def doCanonicalize(): SparkPlan = canonicalizeImpl()

  /** The arguments the plan string shows; by default all of them. */
  protected def stringArgsImpl: Iterator[Any] = defaultStringArgs

  protected def defaultStringArgs: Iterator[Any] = super.stringArgs

  override protected def stringArgs: Iterator[Any] = stringArgsImpl

  override def supportsColumnar: Boolean = true

  override protected def doExecute(): RDD[InternalRow] = {
    throw new UnsupportedOperationException(
      s"$nodeName runs only inside a Photon stage, which executes its whole subtree")
  }
}

/**
 * A Photon node without children: it reads its input itself, in `aetherNumPartitions` tasks when
 * Aether schedules it.
 */
trait PhotonizedLeafNode extends PhotonizedNode with LeafExecNode {

  def aetherNumPartitions: Int

  /** Keys that tasks reading the same data share, so that they can be placed together. */
  def aetherTaskAffinityKeys: Seq[Long]
}

/**
 * A stage of a Photon plan: runs the Photon subtree below it as one native plan per task.
 */
trait PhotonExec extends SparkPlan {

  override lazy val metrics: Map[String, SQLMetric] = Map(
    "stageDuration" -> SQLMetrics.createNanoTimingMetric(sparkContext, "stage duration"))

  override def supportsColumnar: Boolean = true

  /** The statistics of this stage (the fork's SparkPlan.stats). */
  def stats: Statistics = SparkPlanEdgeOps(this).stats

  override protected def doExecute(): RDD[InternalRow] = {
    throw new UnsupportedOperationException(s"$nodeName produces Photon batches, not rows")
  }

  /** Runs `f` and adds the time it took, in nanoseconds, to `metric`. */
  def timeit[T](metric: SQLMetric)(f: => T): T = {
    val start = System.nanoTime()
    try {
      f
    } finally {
      metric += System.nanoTime() - start
    }
  }

  /**
   * Runs `root` (with its subqueries inlined) as a native plan in each task of its input, and
   * returns what `result` makes of the plan in that task. `result` gets the plan root, the shuffle
   * broker of the stage's shuffle output, the data writer of a write stage and the broker of the
   * runtime filter output. The plan is closed, and its metrics (those its expressions add to too)
   * collected, when the task completes.
   * An error of the native engine comes out of the task as Spark's error of the same name.
   */
  def executePhoton[T: ClassTag](root: PhotonizedNode)(
      result: (JniExecNode, NativeShuffleBroker, NativeDataWriter, NativeShuffleBroker)
        => Iterator[T]): RDD[T] = {
    val plan = root.withSubqueriesInlined
    val metricsMgr = new PhotonMetricsManager
    val exprMetricsMgr = new ExprMetricsManager(exprMetrics(plan).distinct.toList)
    val planBytes = plan.protoPlan(new MarshallingContextImpl(false, true), metricsMgr).toByteArray
    // Only a shuffle map stage has shuffle and runtime filter outputs.
    val (numShufflePartitions, numRuntimeFilterPartitions) = this match {
      case m: PhotonShuffleMapStageExec =>
        (m.numOutputPartitions, m.runtimeFilterOutputPartitioning.numPartitions)
      case _ => (0, 0)
    }
    plan.executeInput().mapPartitionsInternal { inputs =>
      JniApi.init()
      val taskContext = TaskContext.get()
      // Inputs of one partition are combined, runtime filter streams included.
      val inputData = inputs.reduceOption(_ merge _).getOrElse(new NativePlanInputData())
      metricsMgr.bind()
      exprMetricsMgr.bind()
      val taskBytes = PhotonTask.newBuilder()
        .setMetricsBufferAddress(metricsMgr.getMetricsBufferPtr())
        .setNumMetrics(metricsMgr.getNumMetrics())
        .setExprMetricsBufferAddress(exprMetricsMgr.getMetricsBufferPtr())
        .setNumExprMetrics(exprMetricsMgr.getNumMetrics())
        .build()
        .toByteArray
      val memoryManager = taskContext.taskMemoryManager()
      val memConsumer = new NativeMemoryConsumer(
        memoryManager, memoryManager.pageSizeBytes(), MemoryMode.OFF_HEAP, 0L)
      val shuffleBroker = new NativeShuffleBroker(numShufflePartitions)
      val runtimeFilterBroker = new NativeShuffleBroker(numRuntimeFilterPartitions)
      val spillBroker = new NativeSpillBroker()
      val dataWriter = new NativeDataWriter()
      var jniPlanRoot: JniExecNode = null
      taskContext.addTaskCompletionListener[Unit] { _ =>
        if (jniPlanRoot != null) jniPlanRoot.close()
        metricsMgr.unbind()
        exprMetricsMgr.unbind()
        inputData.close()
        spillBroker.cleanupResources()
      }
      jniPlanRoot = withSparkErrors(plan)(JniExecNode.create(
        planBytes,
        taskBytes,
        new NativeTaskContext(taskContext, null),
        memConsumer,
        inputData,
        dataWriter,
        null,
        null,
        shuffleBroker,
        runtimeFilterBroker,
        spillBroker,
        new RefHolder,
        SPARK_VERSION))
      val output =
        withSparkErrors(plan)(result(jniPlanRoot, shuffleBroker, dataWriter, runtimeFilterBroker))
      new Iterator[T] {
        override def hasNext: Boolean = withSparkErrors(plan)(output.hasNext)
        override def next(): T = withSparkErrors(plan)(output.next())
      }
    }
  }

  /** Runs `f`, turning an error of the native engine into Spark's error for the SQL of `plan`. */
  private def withSparkErrors[A](plan: SparkPlan)(f: => A): A = {
    try f catch {
      case e: PhotonException => throw PhotonException.getSparkException(e, Some(plan))
    }
  }

  /** The metrics that the expressions of the Photon nodes of this subtree add to. */
  private def exprMetrics(node: SparkPlan): Seq[SQLMetric] = node match {
    case p: PhotonizedNode =>
      p.expressions.flatMap(_.collect { case IncrementMetric(_, metric) => metric }) ++
        p.children.flatMap(exprMetrics)
    case _ => Nil
  }
}

/**
 * What the objects that create Photon nodes share: compiling the nodes' expressions.
 */
trait PhotonizedNodeBuilder {

  /**
   * Compiles each group of expressions against its context and gives the compiled groups, in the
   * same order, to `create`. If any expression is not supported, nothing is created: the reasons
   * are recorded on `sourcePlan` and its expressions for EXPLAIN, and the result is None.
   */
  def withPhotonizedExprs[T](
      sourcePlan: SparkPlan,
      exprsWithContexts: Seq[(Seq[Expression], ExprContext)])(
      create: Seq[Seq[Expr]] => T): Option[T] = {
    val compiled = exprsWithContexts.map { case (exprs, exprCtx) =>
      PhotonExprCompiler.tryToProtos(exprs)(exprCtx)
    }
    val unsupported = compiled.collect { case Left(exprsAndReasons) => exprsAndReasons }.flatten
    if (unsupported.nonEmpty) {
      PhotonExplain.updateUnsupportedExprs(sourcePlan, unsupported)
      None
    } else {
      Some(create(compiled.collect { case Right(protos) => protos }))
    }
  }
}

/**
 * Hands the columnar batches of a Spark plan to Photon as they are; the plan's vectors must be
 * ones Photon reads (see `PhotonizedNode.isVectorTypeCompatible`).
 */
case class PhotonAdapter(child: SparkPlan) extends PhotonizedNode with UnaryExecNode {

  override def output: Seq[Attribute] = child.output

  override def outputPartitioning: Partitioning = child.outputPartitioning

  override def outputOrdering: Seq[SortOrder] = child.outputOrdering

  override def executeInput(): RDD[NativePlanInputData] = {
    val sparkPlanId = id
    child.executeColumnar().mapPartitionsInternal { batches =>
      Iterator(new NativePlanInputData(sparkPlanId, CloseableIterator.fromIterator(batches)))
    }
  }

  override def withRecompiledExprs(): PhotonizedNode = this

  override def protoPlan(ctx: MarshallingContext, metricsMgr: PhotonMetricsManager): ExecNode =
    newExecBuilder(ctx, metricsMgr, ExecNode.Tag.ADAPTER, Nil).build()

  override protected def withNewChildInternal(newChild: SparkPlan): PhotonAdapter =
    copy(child = newChild)
}

/**
 * Helpers for logic shared between photonization nodes.
 */
object PhotonizedNode extends Serializable {

  // A set of vector types we are compatible with.
  private val compatibleVectorTypes = Set(
    classOf[OffHeapColumnVector].getName,
    classOf[PhotonColumnVector].getName,
    classOf[ConstantColumnVector].getName)

  /**
   * Check that the produced vectors by the child node are compatible with Photon.
   */
  def isVectorTypeCompatible(node: SparkPlan): Boolean = {
    // None, meaning no vector types are reported, gives false, and every column's vector type must
    // be in the set.
    node.vectorTypes.exists { v => v.forall(compatibleVectorTypes.contains) }
  }

  /**
   * Whether this scan reads additional _rescued_data column.
   */
  def usesRescuedData(node: SparkPlan): Boolean = node match {
    case f: FileSourceScanExec if f.isParquetSource =>
      // Options are resolved against the current session's SQLConf, and any non-Parquet scan gives
      // false.
      val parquetOptions = new ParquetOptions(f.relation.options, SQLConf.get)
      parquetOptions.shouldRescueData
    case _ => false
  }
}
