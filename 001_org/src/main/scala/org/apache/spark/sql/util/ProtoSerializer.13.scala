package org.apache.spark.sql.util

import scala.language.existentials
import scala.reflect.ClassTag

import com.nortevik.service.DataFrameRDD
import com.nortevik.spark.util.UsageLogging
import org.apache.spark._
import org.apache.spark.api.python.{PairwiseRDD, PythonRDD, PythonSecurityUtils}
import org.apache.spark.api.r._
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.internal.Logging
import org.apache.spark.rdd._
import org.apache.spark.serializer.Serializer
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.plans.logical.proto
import org.apache.spark.sql.catalyst.plans.logical.proto.IntRowShuffleDependency
import org.apache.spark.sql.execution._
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.storage.StorageLevel
import org.apache.spark.util.SerializableConfiguration
import org.apache.spark.util.random.RandomSampler

/**
 * Provides serialization from a SparkSession to a proto-compatible case class
 */
class ProtoSerializer
  extends UsageLogging
    with Logging {
  import ProtoSerializer._

  def deserializeRDD0(rdd: proto.RDD): RDD[_] = {
    val sc = activeSession.sparkContext
    val builtRDD = rdd.rdd match {
      case g if g.isRememberedExecution =>

        val oldRddOpt: Option[RDD[_]] = getRememberedExecutionsMap() match {
          case Some(map) =>
            Option(map.getIfPresent(rdd.getUuid)).map(anonfunDeserializeRDD01)
          case _ => None
        }

        if (oldRddOpt.isEmpty) {
          throw new SparkException("Lost RDD execution: " + rdd.getUuid)
        }
        oldRddOpt.get

      case g if g.isLocalCheckpointRdd =>
        val node = g.localCheckpointRdd.get

        val oldRddOpt: Option[RDD[_]] = getRememberedExecutionsMap() match {
          case Some(map) =>
            Option(map.getIfPresent(node.getOriginalRddUuid)).map(anonfunDeserializeRDD02)
          case _ => None
        }

        val oldRdd = oldRddOpt match {
          case Some(r: RDD[_]) => r
          case _ => throw new SparkException("Lost RDD checkpoint: " + node.getOriginalRddUuid)
        }

        new LocalCheckpointRDD(
          sc,
          oldRdd.id,
          fromOption(node.numPartitions))
      case g if g.isNonSerializableRdd =>
        this.deserializeNonSerializable(
          g.nonSerializableRdd.get).asInstanceOf[RDD[Any]]
      case g if g.isReliableCheckpointRdd =>
        val node = g.reliableCheckpointRdd.get
        PythonSecurityUtils.checkPathStringFileSystemSafety(sc.conf, sc.hadoopConfiguration,
          fromOption(node.checkpointPath))
        new ReliableCheckpointRDD(
          sc,
          fromOption(node.checkpointPath),
          node.partitioner.map(anonfunDeserializeRDD03))
      case g if g.isParallelCollectionRdd =>
        val node = g.parallelCollectionRdd.get
        implicit val classTag =
          deserializeClassTag(fromOption(rdd.elementClassTag))
        new ParallelCollectionRDD(
          sc,
          deserializeObject[Seq[Any]](fromOption(node.data)),
          fromOption(node.numSlices),
          Map.empty)
      case g if g.isDataFrameRdd =>
        val node = g.dataFrameRdd.get
        val dfRdd = new DataFrameRDD(
          this.activeSession,
          this.deserializePlan(fromOption(node.plan)),
          fromOption(node.numPartitions))
        dfRdd.parent

      case g if g.isMapPartitionsRdd =>
        val node = g.mapPartitionsRdd.get
        implicit val classTag =
          deserializeClassTag(fromOption(rdd.elementClassTag))
        implicit val prevClassTag =
          deserializeClassTag(fromOption(node.prevClassTag))
        new MapPartitionsRDD(
          deserializeRDDOrNull(node.prev),
          deserializeObject[Function3[TaskContext, Int, Iterator[_], Iterator[_]]](
            fromOption(node.mapFunc)),
          fromOption(node.preservesPartitioning))

      case g if g.isShuffledRdd =>
        val node = g.shuffledRdd.get
        implicit val keyClassTag = deserializeClassTag(fromOption(node.keyClassTag))
        implicit val valueClassTag = deserializeClassTag(fromOption(node.valueClassTag))
        implicit val combinerClassTag = deserializeClassTag(fromOption(node.combinerClassTag))
        val shuffledRdd = new ShuffledRDD(
          deserializeRDDOrNull(node.prev),
          deserializeObject[Partitioner](fromOption(node.partitioner)))
        node.userSpecifiedSerializer.foreach { serId =>
          anonfunDeserializeRDD04(shuffledRdd, serId)
        }
        node.keyOrdering.foreach { ordering =>
          anonfunDeserializeRDD05(shuffledRdd, ordering)
        }
        node.aggregator.foreach { aggregator =>
          anonfunDeserializeRDD06(shuffledRdd, aggregator)
        }
        shuffledRdd.setMapSideCombine(fromOption(node.mapSideCombine))
        shuffledRdd
      case g if g.isCoGroupedRdd =>
        val node = g.coGroupedRdd.get
        val coGroupedRdd = new CoGroupedRDD[Any](
          deserializeRDDListOrNull(fromOption(node.rdds)),
          deserializeObject[Partitioner](fromOption(node.partitioner)))(
          deserializeClassTag(fromOption(node.keyClassTag)))

        node.serializer.foreach { serId =>
          anonfunDeserializeRDD07(coGroupedRdd, serId)
        }
        coGroupedRdd
      case g if g.isPythonRdd =>
        val node = g.pythonRdd.get
        new PythonRDD(
          deserializeRDDOrNull(node.parent),
          this.deserializePythonFunc(fromOption(node.func)),
          fromOption(node.preservesPartitioning))
      case g if g.isPairwiseRdd =>
        val node = g.pairwiseRdd.get
        new PairwiseRDD(deserializeRDDOrNull(node.prev))
      case g if g.isEmptyRdd =>
        implicit val classTag =
          deserializeClassTag(fromOption(rdd.elementClassTag))
        new EmptyRDD[Any](activeSession.sparkContext)
      case g if g.isRandomRdd =>
        val node = g.randomRdd.get
        val randomRDDConstructor = RandomRDD.getConstructor(
          classOf[SparkContext], // sc
          classOf[Long], // size
          classOf[Int], // numPartitions
          RandomDataGenerator, // rng
          classOf[Long], // seed
          classOf[ClassTag[_]] // evidence$2
        )
        val randomDataGenerator =
          this.deserializeObject[AnyRef](fromOption(node.rng))
        randomRDDConstructor
          .newInstance(
            activeSession.sparkContext,
            node.getSize.asInstanceOf[Object],
            node.getNumPartitions.asInstanceOf[Object],
            randomDataGenerator,
            node.getSeed.asInstanceOf[Object],
            deserializeClassTag(fromOption(rdd.elementClassTag)))
          .asInstanceOf[RDD[Any]]

      case g if g.isRandomVectorRdd =>
        val node = g.randomVectorRdd.get
        val randomDataGenerator =
          this.deserializeObject[AnyRef](fromOption(node.rng))
        val randomVectorRDDConstructor = RandomVectorRDD.getConstructor(
          classOf[SparkContext], // sc
          classOf[Long], // size
          classOf[Int], // vectorSize
          classOf[Int], // numPartitions
          RandomDataGenerator, // rng
          classOf[Long] // seed
        )
        randomVectorRDDConstructor
          .newInstance(
            activeSession.sparkContext,
            node.getSize.asInstanceOf[Object],
            node.getVectorSize.asInstanceOf[Object],
            node.getNumPartitions.asInstanceOf[Object],
            randomDataGenerator,
            node.getSeed.asInstanceOf[Object])
          .asInstanceOf[RDD[Any]]

      case g if g.isSlidingRdd =>
        val node = g.slidingRdd.get
        val parent = deserializeRDDOrNull(node.parent)
        val slidingRDDConstructor = SlidingRDD.getConstructor(
          classOf[RDD[Any]], // parent
          classOf[Int], // windowSize
          classOf[Int], // step
          classOf[ClassTag[Array[Any]]] // evidence$1
        )
        slidingRDDConstructor
          .newInstance(
            parent, // parent
            node.getWindowSize.asInstanceOf[Object],
            node.getStep.asInstanceOf[Object],
            deserializeClassTag(fromOption(node.elementClassTag))
          )
          .asInstanceOf[RDD[Any]]

      case g if g.isVertexRddImpl =>
        val node = g.vertexRddImpl.get
        val deserializedPartitionsRDD =
          this.deserializeRDD(fromOption(node.partitionsRdd))
            .asInstanceOf[RDD[Any]]

        val vertexRDDImplConstructor = VertexRDDImpl.getConstructor(
          classOf[RDD[Any]], // _partitionsRDD
          classOf[StorageLevel], // targetStorageLevel
          classOf[ClassTag[_]] // evidence$1
        )
        vertexRDDImplConstructor
          .newInstance(
            deserializedPartitionsRDD,
            this.deserializeObject[StorageLevel](fromOption(node.storageLevel)),
            deserializeClassTag(fromOption(node.vdTag)))
          .asInstanceOf[RDD[Any]]

      case g if g.isEdgeRddImpl =>
        val node = g.edgeRddImpl.get
        val deserializedPartitionsRDD =
          this.deserializeRDD(fromOption(node.partitionsRdd))
            .asInstanceOf[RDD[Any]]

        val edgeRDDImplConstructor = EdgeRDDImpl.getConstructor(
          classOf[RDD[Any]], // _partitionsRDD
          classOf[StorageLevel], // targetStorageLevel
          classOf[ClassTag[_]], // evidence$1
          classOf[ClassTag[_]] // evidence$2
        )
        edgeRDDImplConstructor
          .newInstance(
            deserializedPartitionsRDD,
            this.deserializeObject[StorageLevel](fromOption(node.storageLevel)),
            deserializeClassTag(fromOption(node.edTag)),
            deserializeClassTag(fromOption(node.vdTag)))
          .asInstanceOf[RDD[Any]]

      case g if g.isZippedPartitionsRdd =>
        val node = g.zippedPartitionsRdd.get
        val rdds = deserializeRDDListOrNull(fromOption(node.inputRdds))
        val in = if (rdds == null) {
          node.inputClassTags.map(anonfunDeserializeRDD08)
        } else {
          rdds
        }
        val inputTags: Seq[ClassTag[_]] =
          node.inputClassTags.map(anonfunDeserializeRDD09)
        val vTag = deserializeClassTag(fromOption(rdd.elementClassTag))
        val zp = in match {
          case Seq(rdd1, rdd2) =>
            val zp2 = new ZippedPartitionsRDD2(
              activeSession.sparkContext,
              deserializeObject[(Iterator[_], Iterator[_]) => Iterator[_]](fromOption(node.zipFunc)),
              rdd1,
              rdd2,
              fromOption(node.preservesPartitioning))(inputTags(0), inputTags(1), vTag)
            zp2
          case Seq(rdd1, rdd2, rdd3) =>
            val zp3 = new ZippedPartitionsRDD3(
              activeSession.sparkContext,
              deserializeObject[(Iterator[_], Iterator[_], Iterator[_]) => Iterator[_]](
                fromOption(node.zipFunc)),
              rdd1,
              rdd2,
              rdd3,
              fromOption(node.preservesPartitioning))(inputTags(0), inputTags(1), inputTags(2), vTag)
            zp3
          case Seq(rdd1, rdd2, rdd3, rdd4) =>
            val zp4 = new ZippedPartitionsRDD4(
              activeSession.sparkContext,
              deserializeObject[(Iterator[_], Iterator[_], Iterator[_], Iterator[_]) => Iterator[_]](
                fromOption(node.zipFunc)),
              rdd1,
              rdd2,
              rdd3,
              rdd4,
              fromOption(node.preservesPartitioning))(
              inputTags(0),
              inputTags(1),
              inputTags(2),
              inputTags(3),
              vTag)
            zp4
        }
        // Without serialized input RDDs, the rdds field is left null.
        if (rdds == null) {
          zp.asInstanceOf[ZippedPartitionsBaseRDD[_]].rdds = null
        }
        zp
      case g if g.isHadoopRdd =>
        val node = g.hadoopRdd.get
        val broadcastedConf =
          deserializeObject[SerializableConfiguration](fromOption(node.broadcastedConf))
        PythonSecurityUtils.checkPathStringFileSystemSafety(sc.conf, broadcastedConf.value, "")
        new HadoopRDD(
          sc,
          sc.broadcast(broadcastedConf).asInstanceOf[Broadcast[SerializableConfiguration]],
          node.initLocalJobConfFuncOpt.map(anonfunDeserializeRDD010),
          deserializeClass(fromOption(node.inputFormatClass)),
          deserializeClass(fromOption(node.keyClass)),
          deserializeClass(fromOption(node.valueClass)),
          fromOption(node.minPartitions))
      case g if g.isNewHadoopRdd =>
        val node = g.newHadoopRdd.get
        val broadcastedConf =
          deserializeObject[SerializableConfiguration](fromOption(node.configuration))
        PythonSecurityUtils
          .checkPathStringFileSystemSafety(sc.conf, broadcastedConf.value, "")

        new NewHadoopRDD(
          activeSession.sparkContext,
          deserializeClass(fromOption(node.inputFormatClass)),
          deserializeClass(fromOption(node.keyClass)),
          deserializeClass(fromOption(node.valueClass)),
          broadcastedConf.value)
      case g if g.isCoalescedRdd =>
        val node = g.coalescedRdd.get
        new CoalescedRDD[Any](
          deserializeRDDOrNull(node.prev),
          fromOption(node.maxPartitions),
          node.partitionCoalescer.map(anonfunDeserializeRDD011))
      case g if g.isPartitionwiseSampledRdd =>
        val node = g.partitionwiseSampledRdd.get
        implicit val prevClassTag = deserializeClassTag(fromOption(node.prevClassTag))
        implicit val rddClassTag = deserializeClassTag(fromOption(rdd.elementClassTag))
        new PartitionwiseSampledRDD[Any, Any](
          deserializeRDDOrNull(node.prev),
          deserializeObject[RandomSampler[Any, Any]](fromOption(node.sampler)),
          fromOption(node.preservesPartitioning),
          fromOption(node.seed))
      case g if g.isZippedWithIndexRdd =>
        val node = g.zippedWithIndexRdd.get
        implicit val prevClassTag = deserializeClassTag(fromOption(node.prevClassTag))
        new ZippedWithIndexRDD[Any](deserializeRDDOrNull(node.prev))
      case g if g.isPartitionerAwareUnionRdd =>
        val node = g.partitionerAwareUnionRdd.get
        implicit val rddClassTag = deserializeClassTag(fromOption(rdd.elementClassTag))
        val children = deserializeRDDListOrNull(fromOption(node.children))
        new PartitionerAwareUnionRDD[Any](activeSession.sparkContext, children)
      case g if g.isUnionRdd =>
        val node = g.unionRdd.get
        implicit val rddClassTag = deserializeClassTag(fromOption(rdd.elementClassTag))
        val children = deserializeRDDListOrNull(fromOption(node.children))
        new UnionRDD[Any](activeSession.sparkContext, children)
      case g if g.isCartesianRdd =>
        val node = g.cartesianRdd.get
        new CartesianRDD(
          activeSession.sparkContext,
          deserializeRDDOrNull(node.rdd1),
          deserializeRDDOrNull(node.rdd2))(
          deserializeClassTag(fromOption(node.classTag1)),
          deserializeClassTag(fromOption(node.classTag2)))
      case g if g.isShuffledRowRdd =>
        val node = g.shuffledRowRdd.get
        val dep = node.shuffleDependency
        new ShuffledRowRDD(
          new ShuffleDependency(
            deserializeRDD(fromOption(fromOption(dep).asInstanceOf[IntRowShuffleDependency].rdd))
              .asInstanceOf[RDD[_ <: Product2[Int, InternalRow]]],
            deserializeObject[Partitioner](
              fromOption(fromOption(dep).asInstanceOf[IntRowShuffleDependency].partitioner)),
            deserializeObject[Serializer](
              fromOption(fromOption(dep).asInstanceOf[IntRowShuffleDependency].serializer)),
            fromOption(dep).asInstanceOf[IntRowShuffleDependency]
              .keyOrdering
              .map(anonfunDeserializeRDD012),
            fromOption(dep).asInstanceOf[IntRowShuffleDependency]
              .aggregator
              .map(anonfunDeserializeRDD013),
            fromOption(fromOption(dep).asInstanceOf[IntRowShuffleDependency].mapSideCombine))
            .asInstanceOf[ShuffleDependency[Int, InternalRow, InternalRow]],
          deserializeObjectMapEntry(node.metrics),
          node.partitionSpecs.map(anonfunDeserializeRDD014).toArray)
      case g if g.isRRdd =>
        val node = g.rRdd.get
        new RRDD(
          deserializeRDDOrNull(node.parent),
          /* func = */ node.getFunc.toByteArray,
          /* deserializer = */ node.getDeserializer,
          /* serializer = */ node.getSerializer,
          packageNames = node.getPackageNames.toByteArray,
          node.broadcastVars.map(anonfunDeserializeRDD015).toArray)
      case g if g.isStringRRdd =>
        val node = g.stringRRdd.get
        new StringRRDD(
          deserializeRDDOrNull(node.parent),
          /* func = */ node.getFunc.toByteArray,
          /* deserializer = */ node.getDeserializer,
          packageNames = node.getPackageNames.toByteArray,
          node.broadcastVars.map(anonfunDeserializeRDD016).toArray)
      case g if g.isPairwiseRRdd =>
        val node = g.pairwiseRRdd.get
        new PairwiseRRDD(
          deserializeRDDOrNull(node.parent),
          numPartitions = node.getNumPartitions,
          /* hashFunc = */ node.getHashFunc.toByteArray,
          /* deserializer = */ node.getDeserializer,
          packageNames = node.getPackageNames.toByteArray,
          node.broadcastVars.map(anonfunDeserializeRDD017).toArray)
      case g if g.isCustomRdd =>
        val node = g.customRdd.get

        new com.nortevik.service.CustomRDD(
          activeSession.sparkContext,
          fromOption(fromOption(node.originalRddClass).className),
          deserializeReplaceRDDs(fromOption(node.originalRdd), concreteOnly = true),
          node.originalRddDeps.map(anonfunDeserializeRDD018),
          node.originalRddPartitions.map(anonfunDeserializeRDD019).toArray,
          deserializeClassTag(fromOption(rdd.elementClassTag)))
      case g if g.isSqlExecutionRdd =>
        val node = g.sqlExecutionRdd.get
        val conf = new SQLConf()
        deserializeStringMap(node.conf).foreach { entry =>
          anonfunDeserializeRDD020(conf, entry)
        }

        new SQLExecutionRDD(deserializeRDD(fromOption(node.sqlRdd)).asInstanceOf[RDD[InternalRow]], conf)
    }
    if (rdd.checkpointRdd.isDefined) {
      builtRDD._restoreCheckpointRDD(
        deserializeRDD(rdd.checkpointRdd.get).asInstanceOf[CheckpointRDD[Any]])
    }
    if (rdd.storageLevel.isDefined) {
      builtRDD.persist(this.deserializeObject[StorageLevel](rdd.storageLevel.get))
    }

    getRememberedExecutionsMap().foreach(m =>
      anonfunDeserializeRDD021(rdd, builtRDD, m)
    )

    builtRDD
  }

}
