package com.nortevik.sql.serialization.marshalling

import java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.serialization.protobuf
import org.apache.spark.sql.catalyst.expressions.{And => AndExpr, AttributeReference, EqualTo,
  Literal}
import org.apache.spark.sql.execution.DataSourceScanExec
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanExec
import org.apache.spark.sql.sources.{And, EqualTo => EqualToFilter, In, StringStartsWith}
import org.apache.spark.sql.types.{LongType, StringType}

/**
 * The file scans of the program's sessions go to their proto message as a placeholder that keeps
 * the relation, the filters and the known source options.
 */
class FallbackDataSourceScanExecMarshallerSuite {

  private val ctx = new MarshallingContextImpl(shouldCompressPlans = true, shouldLogLiterals = true)

  /** The scan of a partitioned Parquet directory read with a filter on each kind of column. */
  private def scan(): (DataSourceScanExec, String) = {
    val spark = DatabricksTestSession.getOrCreate()
    val path = Files.createTempDirectory("fallback-scan").resolve("t").toString
    spark.range(10).selectExpr("id", "id % 2 AS p").write.partitionBy("p").parquet(path)
    val df = spark.read
      .option("mergeSchema", "false")
      .option("badRecordsPath", "/tmp/bad")
      .option("notAKnownOption", "x")
      .parquet(path)
      .filter("p = 1 AND id > 3")
    val plan = df.queryExecution.executedPlan match {
      case a: AdaptiveSparkPlanExec => a.executedPlan
      case p => p
    }
    (plan.collectFirst { case s: DataSourceScanExec => s }.get, path)
  }

  @Test
  def aFileScanRoundTripsAsPlaceholder(): Unit = {
    val (plan, path) = scan()
    val proto = ctx.toProto(plan)
    assertEquals(protobuf.SparkPlan.Tag.UNKNOWN_DATA_SOURCE_SCAN_EXEC, proto.getTag)

    val back = ctx.fromProto(protobuf.SparkPlan.parseFrom(proto.toByteArray))
    val unknown = back.asInstanceOf[UnknownDataSourceScanExec]
    assertEquals("HadoopFsRelation", unknown.relation.name)
    assertEquals("parquet", unknown.relation.desc)
    assertEquals(plan.relation.schema, unknown.relation.schema)
    val index = unknown.relation.location.get.asInstanceOf[UnknownFileIndex]
    assertEquals(Seq("p"), index.partitionSchema.fieldNames.toSeq)
    assertTrue(index.rootPaths.head.toString.endsWith(path))
    assertEquals(plan.output, unknown.output)
    assertFalse(unknown.partitionFilters.isEmpty)
    assertTrue(unknown.partitionFilters.forall(_.references.map(_.name).toSet == Set("p")))
    assertFalse(unknown.dataFilters.isEmpty)
    assertEquals(None, unknown.tableIdentifier)
    // Known options are kept, by their lower-case names, secrets among them only as a hash; other
    // options are dropped.
    assertEquals(Some("false"), unknown.sourceOptions.get("mergeschema"))
    assertTrue(unknown.sourceOptions.get("badrecordspath").exists(_ != "/tmp/bad"))
    assertEquals(Set("mergeschema", "badrecordspath"), unknown.sourceOptions.keySet)

    // The placeholder is written again with the relation it kept, but not the source options.
    val again = ctx.toProto(back).getUnknownDataSourceScanExec
    val relation = proto.getUnknownDataSourceScanExec.getRelation
    assertEquals(relation.getName, again.getRelation.getName)
    assertEquals(relation.getDesc, again.getRelation.getDesc)
    assertEquals(relation.getSchema, again.getRelation.getSchema)
    assertEquals(relation.getFileIndex.getRootPathsList,
      again.getRelation.getFileIndex.getRootPathsList)
    assertEquals(0, again.getSourceOptions.getEntriesCount)
  }

  @Test
  def noPlaceholderWhenUnknownNodesAreNotAllowed(): Unit = {
    val strict = new MarshallingContextImpl(shouldCompressPlans = true, shouldLogLiterals = false) {
      override def allowUnknowns(): Boolean = false
    }
    val (plan, _) = scan()
    assertEquals(None, FallbackDataSourceScanExecMarshaller.tryToProto(plan, strict))
    assertEquals(None, FallbackDataSourceScanExecMarshaller.tryFromProto(ctx.toProto(plan), strict))
  }

  @Test
  def sourceFiltersBecomeExpressionsOnlyWhenWhollyConverted(): Unit = {
    val id = AttributeReference("Id", LongType)()
    val name = AttributeReference("name", StringType)()
    val lookup = FallbackDataSourceScanExecMarshaller.createAttributeLookup(Seq(id, name))
    import FallbackDataSourceScanExecMarshaller.filterToExpression

    // Names are looked up ignoring case, as analysis is not case sensitive.
    assertEquals(Some(AndExpr(EqualTo(id, Literal(1L)), EqualTo(name, Literal("a")))),
      filterToExpression(And(EqualToFilter("id", 1L), EqualToFilter("name", "a")), lookup))
    // An And with a side that does not convert is dropped whole.
    assertEquals(None,
      filterToExpression(And(EqualToFilter("id", 1L), StringStartsWith("missing", "a")), lookup))
    // So is an In with a value no literal can hold.
    assertEquals(None, filterToExpression(In("id", Array(1L, new Object)), lookup))
  }

  @Test
  def aSourceFilterOnAMixedCaseColumnIsKept(): Unit = {
    val id = AttributeReference("Id", LongType)()
    val lookup = FallbackDataSourceScanExecMarshaller.createAttributeLookup(Seq(id))
    assertEquals(Some(EqualTo(id, Literal(1L))), FallbackDataSourceScanExecMarshaller
      .filterToExpression(EqualToFilter("Id", 1L), lookup))
  }
}
