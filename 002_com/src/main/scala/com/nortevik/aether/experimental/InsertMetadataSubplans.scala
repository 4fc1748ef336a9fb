package com.nortevik.aether.experimental

import com.nortevik.aether.AetherNotSupportedException
import com.nortevik.sql.DatabricksSQLConf._
import com.nortevik.sql.expressions.BlockBloomFilterMightContain
import com.nortevik.sql.transaction.tahoe.files.TahoeLogFileIndexEdge
import com.nortevik.sql.transaction.tahoe.{DeltaLogFileIndex, DeltaParquetFileFormat, DeltaTable, DeltaTableUtils, Snapshot}
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.SQLConfHelper
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.catalyst.planning._
import org.apache.spark.sql.catalyst.plans.LeftAnti
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.catalyst.trees.TreePattern.{DYNAMIC_PRUNING_EXPRESSION, DYNAMIC_PRUNING_SUBQUERY}
import org.apache.spark.sql.execution.datasources._
import org.apache.spark.sql.execution.datasources.{DataSourceStrategyEdge => DataSourceStrategy}
import org.apache.spark.sql.execution.datasources.json.JsonFileFormat
import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormat
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types._
import org.apache.spark.sql.catalyst.plans.QueryPlanEdge._
import org.apache.spark.sql.types.StructTypeEdge._

/**
 * A rule that inserts "metadata subplans" into the plan wherever a supported file scan
 * is found. The metadata subplan computes the list of files that are needed to execute the query.
 * The rewritten plan is wrapped in a [[TryRunAether]] node together with the original plan,
 * which serves as the fallback.
 */
class InsertMetadataSubplans() extends Rule[LogicalPlan]
    with PredicateHelper with SQLConfHelper {

  // Snapshots of the scanned Delta tables, keyed by table id and data path. They are pinned
  // before the rewrite and passed to the metadata subplan through the TahoeLogFileIndexEdge.
  // The pinned versions are also kept in the fallback plan if the query turns out to be
  // unsupported.
  private val scannedDeltaSnapshots = new scala.collection.mutable.HashMap[
    (String, Path), Snapshot]()

  override def apply(plan: LogicalPlan): LogicalPlan = {
    if (!conf.getConf(AETHER_ENABLED)) {
      return plan
    }
    plan match {
      // Already processed
      case _: TryRunAether | _: Subquery | _: SupportsSubquery => return plan
      case _ =>
    }
    // Starts as the original plan so a failure in the checks falls back unchanged. After pinning
    // it becomes the pinned plan, so a later failure falls back to the same Delta snapshot
    // versions the rewrite would have read.
    var fallbackPlan = plan
    try {
      checkIsDataQuery(plan)
      checkAllScansSupportedWithSubqueries(plan)
      val planWithPinnedDeltaSnapshots = pinDeltaSnapshotsWithSubqueries(plan)
      fallbackPlan = planWithPinnedDeltaSnapshots
      transform(planWithPinnedDeltaSnapshots)
    } catch {
      // Only the not-supported exception is caught, and only when FORCE_AETHER is off. Any other
      // exception always propagates.
      case e: AetherNotSupportedException if !conf.getConf(FORCE_AETHER) =>
        logInfo(e.toString)
        fallbackPlan
      // Let errors in the [[InsertMetadataSubplans]] rule propagate when FORCE_AETHER is turned on
    }
  }

  private def checkIsDataQuery(plan: LogicalPlan): Unit = {
    // Only nodes of the main plan are visited here, not plans inside subquery expressions.
    plan.foreach {
      case c: Command =>
        throw new AetherNotSupportedException(
          s"Aether does not support DML or DDL statements, only queries. Plan:\n$c")
      case _ =>
    }
  }

  private def checkAllScansSupportedWithSubqueries(plan: LogicalPlan): Unit = {
    // Subquery plans are checked too, so any dynamic pruning anywhere rejects the whole query.
    plan.foreachWithSubqueries { node =>
      // this is a sufficient (but not necessary) condition for avoiding any kind of dynamic
      // file pruning.
      if (node.containsAnyPattern(DYNAMIC_PRUNING_EXPRESSION, DYNAMIC_PRUNING_SUBQUERY)) {
        throw new AetherNotSupportedException(
          s"Aether does not support dynamic pruning expressions. Plan:\n$node")
      }
      node match {
        case l @ LogicalRelation(h: HadoopFsRelation, _, _, _) =>
          // Bucketed scans are not supported.
          if (h.bucketSpec.isDefined) {
            throw new AetherNotSupportedException(s"Aether does not support bucketed scans. Plan:" +
              s"\n$l")
          }
        case _ =>
      }
    }
  }

  private def pinDeltaSnapshotsWithSubqueries(plan: LogicalPlan) = {
    plan.transformWithSubqueries {
      case scan @ LogicalRelation(
      HadoopFsRelation(tahoeEdge: TahoeLogFileIndexEdge, _, _, _, _, _), _, _, _) =>
        val compositeId = tahoeEdge.deltaLog.tableId -> tahoeEdge.deltaLog.dataPath
        // The first snapshot fetched for a (table id, data path) wins. Every later scan of the
        // same table, including self-joins and scans inside subqueries, reuses it, so all of them
        // read one version.
        val snapshot = scannedDeltaSnapshots.getOrElseUpdate(compositeId, tahoeEdge.getSnapshot)
        val newFileIndex = TahoeLogFileIndexEdge(
          tahoeEdge.spark,
          tahoeEdge.deltaLog,
          tahoeEdge.path,
          snapshot,
          tahoeEdge.partitionFilters,
          isTimeTravelQuery = true)
        DeltaTableUtils.replaceFileIndex(scan, newFileIndex)
    }
  }

  /**
   * Given the original query plan, returns a transformed plan where (1) all subqueries contain
   * metadata subplans, and (2) the main query contains metadata subplans, and returns the
   * [[TryRunAether]] node that wraps the new plan and the original plan (for fallback).
   */
  private def transform(plan: LogicalPlan): LogicalPlan = {
    // Going bottom-up, each subquery becomes its own TryRunAether with its own fallback. The outer
    // fallback keeps the untransformed subqueries.
    val withSubqueriesTransformed = plan.transformAllExpressionsUp {
      case subquery: SubqueryExpression =>
        subquery.withNewPlan(transform(subquery.plan))
    }
    val aetherPlan = insertMetadataSubplans(withSubqueriesTransformed)
    TryRunAether(aetherPlan, plan)
  }

  /** Insert metadata subplans corresponding to Delta scans and file index scans in the query plan */
  private def insertMetadataSubplans(plan: LogicalPlan): LogicalPlan = {
    plan.transformDown {
      case PhysicalOperation(
      projects,
      filters,
      logicalRelation @ LogicalRelation(
      fileRelation: HadoopFsRelation,
      _,
      _,
      _))
        // Ensure that the relation is something that we can handle
        if fileRelation.location.isInstanceOf[InMemoryFileIndex] ||
          fileRelation.location.isInstanceOf[CatalogFileIndex] ||
          fileRelation.location.isInstanceOf[TahoeLogFileIndexEdge] =>

        // Built from all filters, so non-deterministic ones stay in afterScanFilters even though
        // normalizedFilters drops them.
        val filterSet = ExpressionSet(filters)

        val normalizedFilters = DataSourceStrategy.normalizeExprs(
          filters.filter(_.deterministic), logicalRelation.output)

        val partitionColumns = logicalRelation.resolve(
          fileRelation.partitionSchema, conf.resolver)
        val partitionSet = AttributeSet(partitionColumns)
        val partitionKeyFilters =
          DataSourceStrategy.getPushedDownFilters(partitionColumns, normalizedFilters)
        val dataColumns = logicalRelation.resolve(
          fileRelation.dataSchema, conf.resolver)

        // The data schema can also contain partition columns, so they are removed before data-only
        // predicates are extracted.
        val dataColumnsWithoutPartitionCols = dataColumns.filterNot(partitionSet.contains)

        // For filters that also reference partition columns, keep only the predicates
        // involving data columns.
        val dataFilters = normalizedFilters
          .filter(f => f.references.nonEmpty && !f.isInstanceOf[BlockBloomFilterMightContain])
          .flatMap { f =>
            // When a filter mixes partition and data columns, only the conjuncts on data columns
            // are kept. For example, `p = 1 AND x > 5` keeps `x > 5`. If nothing can be extracted,
            // the filter is dropped from dataFilters.
            if (f.references.intersect(partitionSet).nonEmpty) {
              extractPredicatesWithinOutputSet(f, AttributeSet(dataColumnsWithoutPartitionCols))
            } else {
              Some(f)
            }
          }

        // 1. Compute the set of filters that will be re-applied after the scan.
        //  We keep the non-pushed-down filters, and the partition filters as well.
        val afterScanFilters = filterSet -- partitionKeyFilters.filter(_.references.nonEmpty)

        // 2. Compute the list of required columns: the minimal set of columns needed to produce
        // the expected output of this Scan.
        val filterAttributes = AttributeSet(afterScanFilters)
        val requiredExpressions: Seq[NamedExpression] = filterAttributes.toSeq ++ projects
        val requiredAttributes = AttributeSet(requiredExpressions)

        // Partition columns are excluded because outputAttributes appends them after the data
        // columns. Keeping them here would list them twice.
        val readDataColumns = dataColumns
          .filter(requiredAttributes.contains)
          .filterNot(partitionColumns.contains)

        val outputSchema = readDataColumns.toStructType
        val partitionFilters = partitionKeyFilters.toSeq

        // 3. Insert the Aether node
        val outputAttributes = readDataColumns ++ partitionColumns
        val aetherScan = AetherScan(
          logicalRelation,
          outputAttributes,
          partitionFilters,
          dataFilters,
          fileRelation,
          outputSchema,
          generateMetadataSubplan(logicalRelation, partitionFilters))
        assert(aetherScan.resolved, aetherScan)
        aetherScan.copyTagsFrom(logicalRelation)

        val dynamicFilePruningFilters = afterScanFilters.collect { case p: DynamicPruning => p }
        if (dynamicFilePruningFilters.nonEmpty) {
          throw new AetherNotSupportedException(
            s"Aether does not support dynamic pruning expressions. Plan:\n$plan")
        }
        val finalAfterScanFilters = afterScanFilters -- dynamicFilePruningFilters
        // With no remaining filters, no Filter node is added.
        val afterScanFilter = finalAfterScanFilters.toSeq.reduceOption(And)

        val withFilter =
          afterScanFilter.map(Filter(_, aetherScan)).getOrElse(aetherScan)
        // A Project is added only when the scan output differs from the requested projection.
        if (projects == withFilter.output) {
          withFilter
        } else {
          Project(projects, withFilter)
        }
    }
  }

  /** Generate the metadata subplan corresponding to a logical relation */
  private def generateMetadataSubplan(
      scan: LogicalRelation,
      partitionFilters: Seq[Expression]): LogicalPlan = {
    val plan = (scan match {
      case DeltaTable(delta: TahoeLogFileIndexEdge) =>
        scan.relation match {
          case hdfsRelation: HadoopFsRelation =>
            if (!supportsFormat(hdfsRelation.fileFormat)) {
              throw new AetherNotSupportedException(
                s"Aether does not support FileFormat ${hdfsRelation.fileFormat}")
            }
            buildDeltaLogReplayPlan(delta, partitionFilters)
          case _ =>
            throw new AetherNotSupportedException(
              s"Aether only supports scanning Delta tables and HadoopFS tables. Plan:\n$scan")
        }
      case _ =>
        scan.relation match {
          case hdfsRelation @ HadoopFsRelation(
          _: InMemoryFileIndex | _: CatalogFileIndex, _, _, _, _, _) =>
            if (!supportsFormat(hdfsRelation.fileFormat)) {
              throw new AetherNotSupportedException(
                s"Aether does not support FileFormat ${hdfsRelation.fileFormat}")
            }
            AetherListFiles(
              hdfsRelation, NativeFileReader.metadataSchema.toAttributes, partitionFilters, scan)

          case _ =>
            throw new AetherNotSupportedException(
              s"Aether only supports scanning Delta tables and HadoopFS tables. Plan:\n$scan")
        }
    })

    // Rebalancing needs "path" and "start" columns, so both branches must produce the metadata
    // schema. Otherwise getAttribute fails first.
    val logicalPlan = rebalanceMetadata(plan)

    // Check that the metadata subplan generates the right schema
    assert(
      DataType.equalsStructurally(
        logicalPlan.schema, NativeFileReader.metadataSchema, ignoreNullability = true),
      "Metadata subplan does not produce output compatible with the Aether NativeFileReader. " +
        s"\n\nGot:\n${logicalPlan.schema.simpleString}" +
        s"\n\nExpected:\n${NativeFileReader.metadataSchema.simpleString}")

    logicalPlan
  }

  /** Returns true if Aether supports this source file format */
  private def supportsFormat(fileFormat: FileFormat): Boolean = fileFormat match {
    case _: DeltaParquetFileFormat | _: ParquetFileFormat | _: JsonFileFormat => true
    case _ => false
  }

  /**
   * Given a Delta scan, returns a metadata subplan that replays the Delta log and produces the
   * list of files that are needed for the query.
   *
   * @param delta the file index of the Delta scan.
   * @param partitionFilters the filters that can be used to prune the list of files.
   */
  private def buildDeltaLogReplayPlan(
      delta: TahoeLogFileIndexEdge,
      partitionFilters: Seq[Expression]): LogicalPlan = {
    // Fails with NoSuchElementException when no session is active on this thread.
    val sparkSes = SparkSession.getActiveSession.get

    // Canonicalizes a relative path into an absolute URI (a string)
    def canonicalizePath(relativePath: Expression): Expression = {
      // Joins the table root and the relative path with "/". For example, "/data/t" and
      // "a=1/f.parquet" give "/data/t/a=1/f.parquet".
      Concat(Seq(Literal(delta.path.toString + "/"), relativePath))
    }

    def getStructField(structExpr: Expression, fieldName: String): Expression = {
      ExtractValue(structExpr, Literal(fieldName), conf.resolver)
    }

    // Rewrite the given pushedDownFilters to match the provided partitionSchema. The pushed down
    // filters reference the partition columns in the provided partitionValues column name/value map
    // in the following rewritten format:
    // - $"partitionValues".getItem(col) with the column name "col"
    // - value needs to be cast to the right type: `new Cast($"partitionValues".getItem(col), dt)`
    // - if attribute name is not present in the partition schema then an exception is thrown
    def constructPartitionFilter(partitionValues: Expression): Option[Expression] = {
      // Every attribute in a partition filter is replaced by a typed lookup in the map. For
      // example, `p = 3` with p an int becomes `cast(partitionValues['p'] as int) = 3`. With no
      // partition filters the result is None.
      val p = partitionFilters.map { e =>
        e.transformUp {
          case a: Attribute =>
            delta.partitionSchema.find(d => conf.resolver(d.name, a.name)) match {
              case Some(f) =>
                val e = getStructField(partitionValues, f.name)
                new Cast(e, f.dataType)
              case None =>
                throw new AetherNotSupportedException("Partition filter references " +
                  s"column ${a.name} NOT in the partition schema")
            }
        }
      }
      p.reduceLeftOption(And)
    }

    // Split each file into multiple partitions if it is larger than some max split size
    // conf. This parallelizes the reading of a single large file across tasks.
    //
    // Each file will be exploded into multiple rows with each row containing one partial file.
    def splitFile(child: LogicalPlan): LogicalPlan = {
      // Each split starts at a multiple of the max size, and its length is capped by the bytes
      // that remain. For size 300 and max 128, the starts are 0, 128 and 256 and the lengths are
      // 128, 128 and 44. A size of 0 gives one split of length 0.
      val maxSplitSizeExpr = Literal(child.conf.getConf(SQLConf.FILES_MAX_PARTITION_BYTES))
      val splitStartSequenceExpr =
        Sequence(Literal(0L), getAttribute(child, "size"), Some(maxSplitSizeExpr))
      val splitStartVariable =
        NamedLambdaVariable("splitStart", LongType, nullable = false)
      val splitLengthExpr = Least(
        Seq(maxSplitSizeExpr, Subtract(getAttribute(child, "size"), splitStartVariable)))
      val splitStruct = CreateNamedStruct(Seq(
        Literal("partitionValues"), getAttribute(child, "partitionValues"),
        Literal("path"), getAttribute(child, "path"),
        Literal("start"), splitStartVariable,
        Literal("length"), splitLengthExpr,
        Literal("modificationTime"), getAttribute(child, "modificationTime"),
        Literal("fileSize"), getAttribute(child, "size"),
        Literal("basePath"), Literal(delta.path.toString)
      ))
      val splitStructExpr = Alias(splitStruct, "splitStruct")()

      val oneStructPerSplit = Generate(
        generator = Explode(ArrayTransform(
          splitStartSequenceExpr,
          LambdaFunction(splitStructExpr, splitStartVariable :: Nil))),
        unrequiredChildIndex = Nil,
        outer = false,
        qualifier = None,
        generatorOutput = splitStructExpr.toAttribute :: Nil,
        child
      )
      // The exploded struct is flattened back into top-level columns whose names and order match
      // the struct fields.
      val project = Project(
        splitStructExpr.dataType.asInstanceOf[StructType].fieldNames.map { name =>
          Alias(getStructField(getAttribute(oneStructPerSplit, "splitStruct"), name), name)()
        }.toSeq,
        oneStructPerSplit)
      assert(
        DataType.equalsStructurally(
          project.schema, NativeFileReader.metadataSchema, ignoreNullability = true),
        s"Plan does not produce metadata rows. " +
          s"\n\nGot:\n${child.schema.simpleString}" +
          s"\n\nExpected:\n${NativeFileReader.metadataSchema.simpleString}")
      project
    }

    // Commit files are named by a 20-digit zero-padded version. For example,
    // "_delta_log/00000000000000000012.json" yields 12.
    val getFileVersion: Expression = new Cast(
      new RegExpExtract(
        new InputFileName(), Literal("/_delta_log/([0-9]{20})\\."), Literal(1)),
      LongType)
    val compositeId = delta.deltaLog.tableId -> delta.deltaLog.dataPath
    val snapshot = scannedDeltaSnapshots.getOrElseUpdate(compositeId, delta.getSnapshot)
    // Fetching adds from the checkpoint, if there is one.
    val checkpointAddsOpt: Option[LogicalPlan] =
      DeltaLogFileIndex(
        DeltaLogFileIndex.CHECKPOINT_FILE_FORMAT,
        snapshot.logSegment.checkpoint).map { index =>
        val relation = delta.deltaLog.indexToRelation(index)
        val add = getAttribute(relation, "add")
        val partitionValues = getStructField(add, "partitionValues")
        // Only checkpoint rows holding an add action pass. Partition pruning is applied to them
        // here, before any join.
        val filter = Filter(
          (Seq(IsNotNull(add)) ++
            constructPartitionFilter(partitionValues).toSeq).reduceLeft(And),
          relation)
        // Keep only the addFile
        val project = Project(
          Seq(
            Alias(canonicalizePath(getStructField(add, "path")), "path")(),
            Alias(partitionValues, "partitionValues")(),
            Alias(getStructField(add, "size"), "size")(),
            Alias(getStructField(add, "modificationTime"), "modificationTime")(),
            Alias(Literal(snapshot.logSegment.checkpointVersionOpt.get), "version")()),
          filter)
        project
      }

    // Adds and removes from the commit files of the log segment
    val deltaCommitsAndRemovesOpt: Option[LogicalPlan] =
      DeltaLogFileIndex(
        DeltaLogFileIndex.COMMIT_FILE_FORMAT,
        snapshot.logSegment.deltas).map { deltaFileIndex =>
        // The schema of delta log files
        val schema = new StructType()
          .add("add", new StructType()
            .add("path", StringType)
            .add("partitionValues", MapType(StringType, StringType))
            .add("size", LongType)
            .add("modificationTime", LongType))
          .add("remove", new StructType()
            .add("path", StringType)
            .add("partitionValues", MapType(StringType, StringType))
            .add("size", LongType))

        val relation = delta.deltaLog.indexToRelation(deltaFileIndex, schema)
        val add = getAttribute(relation, "add")
        val remove = getAttribute(relation, "remove")
        // A commit row carries either an add or a remove. Rows with neither, meaning other action
        // types, are dropped by the IsNotNull(path) filter.
        val path = Coalesce(Seq(getStructField(add, "path"), getStructField(remove, "path")))
        val partitionValues = Coalesce(Seq(
          getStructField(add, "partitionValues"),
          getStructField(remove, "partitionValues")))
        val partitionFilter =
          constructPartitionFilter(partitionValues).map { f =>
            // A null partition values map is allowed and matches everything.
            Or(IsNull(partitionValues), f)
          }
        val filter = Filter((Seq(IsNotNull(path)) ++ partitionFilter).reduceLeft(And), relation)
        // Size and modification time come only from the add, so they are null on remove rows. The
        // adds branch below uses that null to tell adds from removes.
        val size = getStructField(add, "size")
        val modificationTime = getStructField(add, "modificationTime")
        val project = Project(
          Seq(
            Alias(canonicalizePath(path), "path")(),
            Alias(partitionValues, "partitionValues")(),
            Alias(size, "size")(),
            Alias(modificationTime, "modificationTime")(),
            Alias(getFileVersion, "version")()),
          filter)
        // Rows are co-located by path ahead of the path-keyed anti joins.
        RepartitionByExpression(Seq(getAttribute(project, "path")), project, None)
      }

    val deltaSurvivingAddsOpt = deltaCommitsAndRemovesOpt.map { deltaCommitsAndRemoves =>
      // Relations for lhs and rhs equality check for LEFT ANTI JOIN
      // Fetching non-matching additions from commits logs that are not updates of existing files.
      val adds = Filter(IsNotNull(getAttribute(deltaCommitsAndRemoves, "size")),
        deltaCommitsAndRemoves)
      val addsWithSchema = Project(Seq(
        Alias(getAttribute(adds, "path"), "path")(),
        Alias(getAttribute(adds, "partitionValues"), "partitionValues")(),
        Alias(getAttribute(adds, "size"), "size")(),
        Alias(getAttribute(adds, "modificationTime"), "modificationTime")(),
        Alias(getAttribute(adds, "version"), "version")()), adds)

      val removesWithSchema = Project(Seq(
        Alias(getAttribute(deltaCommitsAndRemoves, "path"), "path")(),
        Alias(getAttribute(deltaCommitsAndRemoves, "partitionValues"), "partitionValues")(),
        Alias(getAttribute(deltaCommitsAndRemoves, "size"), "size")(),
        Alias(getAttribute(deltaCommitsAndRemoves, "modificationTime"), "modificationTime")(),
        Alias(getAttribute(deltaCommitsAndRemoves, "version"), "version")()),
        deltaCommitsAndRemoves)
      // Use left_anti join to drop duplicate files
      val join = Join(addsWithSchema, removesWithSchema, LeftAnti, Some(
        And(EqualTo(
          getAttribute(addsWithSchema, "path"), getAttribute(removesWithSchema, "path")),
          GreaterThan(getAttribute(removesWithSchema, "version"),
            getAttribute(addsWithSchema, "version")))), JoinHint.NONE)
      splitFile(join)
    }

    val checkpointSurvivingAddsOpt = checkpointAddsOpt.map(checkpointAdds =>
      deltaCommitsAndRemovesOpt match {
        case None => splitFile(checkpointAdds)
        case Some(deltaCommitsAndRemoves) =>
          // Fetching non-matching additions from commits logs that are not updates of existing files.
          val join = Join(checkpointAdds, deltaCommitsAndRemoves, LeftAnti, Some(
            And(EqualTo(
              getAttribute(checkpointAdds, "path"), getAttribute(deltaCommitsAndRemoves, "path")),
              GreaterThan(getAttribute(deltaCommitsAndRemoves, "version"),
                getAttribute(checkpointAdds, "version")))), JoinHint.NONE)
          splitFile(join)
      })

    val survivingFiles =
      (deltaSurvivingAddsOpt ++ checkpointSurvivingAddsOpt).reduce((a, b) => Union(Seq(a, b)))
    // The hand-built plan is passed through the analyzer before its schema is compared against the
    // metadata schema.
    sparkSes.sessionState.analyzer.execute(survivingFiles)
  }

  /**
   * Add a [[RebalancePartitions]] on top of the plan, partitioned by the path and start columns.
   * The number of partitions is taken from AETHER_FILE_SCAN_NUM_PARTITIONS when it is positive.
   */
  private def rebalanceMetadata(plan: LogicalPlan): LogicalPlan = {
    val numFileScanPartitions = conf.getConf(AETHER_FILE_SCAN_NUM_PARTITIONS)
    // A zero or negative setting leaves the partition count to RebalancePartitions.
    val numPartitionsOpt = if (numFileScanPartitions > 0) {
      Some(numFileScanPartitions)
    } else {
      None
    }
    RebalancePartitions(
      Seq(getAttribute(plan, "path"), getAttribute(plan, "start")),
      plan,
      numPartitionsOpt)
  }

  private def getAttribute(logicalPlan: LogicalPlan, name: String): Attribute = {
    // Matching follows the session resolver's case sensitivity. A missing name throws
    // NoSuchElementException.
    logicalPlan.output.find(attr => conf.resolver(attr.name, name)).get
  }
}
