/*
 * Checks how table constraints are gathered and enforced. NOT NULL constraints come from
 * non-nullable schema fields and CHECK constraints from properties under the delta.constraints.
 * prefix. Each constraint then becomes a check expression bound to a plan's output. A write test
 * shows a nested NOT NULL field rejecting a null while earlier rows stay, and a last test turns a
 * checker into its Photon form and reads the invariant it produced.
 */
package com.nortevik.sql.transaction.tahoe.constraints

import java.nio.file.Files

import com.nortevik.photon.{PhotonInvariantCheckerExec, PhotonLibraryLoader}
import com.nortevik.photon.proto.ExecNode.InvariantCheckerNode
import com.nortevik.sql.transaction.tahoe.actions.Metadata
import com.nortevik.sql.transaction.tahoe.schema.InvariantViolationException
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, Row, SaveMode, SparkSession}
import org.apache.spark.sql.catalyst.expressions.{AttributeReference, GetStructField}
import org.apache.spark.sql.types.{LongType, StringType, StructField, StructType}

/** The constraints of a table and their checks on the rows written to it. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DeltaInvariantCheckerExecSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    // Stops any default or active session first, so getOrCreate builds one with this configuration
    // instead of returning an earlier session.
    SparkSession.getDefaultSession.orElse(SparkSession.getActiveSession).foreach(_.stop())
    spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[1]")
      .setAppName("DeltaInvariantCheckerExecSuite")
      .set("spark.ui.enabled", "false"))
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /**
   * id, s and s.a are not nullable and s.b is; t is a nullable struct whose field c is not
   * nullable.
   */
  private val nested = StructType(Seq(
    StructField("id", LongType, nullable = false),
    StructField("s", StructType(Seq(
      StructField("a", LongType, nullable = false),
      StructField("b", LongType))), nullable = false),
    StructField("t", StructType(Seq(StructField("c", LongType, nullable = false))))))

  @Test
  def constraintsComeFromTheSchemaAndTheTableProperties(): Unit = {
    val metadata = Metadata(schemaString = nested.json,
      configuration = Map("delta.constraints.positive" -> "id > 0", "other" -> "x"))
    // Only the delta.constraints. property becomes a constraint and other is ignored, so the count
    // is three NOT NULLs plus one check.
    val constraints = Constraints.getAll(metadata, spark)
    // A field under a nullable struct may be NULL with its struct, so it is not checked.
    assertEquals(Seq(Constraints.NotNull(Seq("id")), Constraints.NotNull(Seq("s")),
      Constraints.NotNull(Seq("s", "a"))), constraints.take(3))
    assertEquals(4, constraints.size)
    // The check takes its name from the property key after the prefix.
    assertEquals("positive", constraints(3).name)
  }

  @Test
  def checksExtractTheirColumns(): Unit = {
    // Attributes built from the schema stand in for a plan's output for the checks to bind to.
    val output = nested.fields.map(f => AttributeReference(f.name, f.dataType, f.nullable)())
    val checks = DeltaInvariantCheckerExec.buildInvariantChecks(output,
      Seq(Constraints.NotNull(Seq("s", "a")),
        Constraints.Check("c", spark.sessionState.sqlParser.parseExpression("id > s.b"))),
      spark)
    // The nested NOT NULL reads field a as ordinal 0 of struct s.
    assertEquals(GetStructField(output(1), 0, Some("a")), checks.head.child)
    // The check id > s.b extracts the top-level columns it reads, id and s, and its expression is
    // resolved against them.
    assertEquals(Set("id", "s"), checks(1).columnExtractors.keySet)
    assertTrue(checks(1).child.resolved)
  }

  @Test
  def nestedNotNullFieldsAreCheckedOnWrite(): Unit = {
    val dir = Files.createTempDirectory("nested").toFile.getPath
    // Appends with the struct fields made nullable, so a null a is not stopped by the input schema
    // and reaches the table's own check.
    def write(a: java.lang.Long): Unit = spark.createDataFrame(
      spark.sparkContext.parallelize(Seq(Row(1L, Row(a, 2L), null)), 1),
      StructType(nested.fields.map(f => f.copy(dataType = f.dataType match {
        case s: StructType => StructType(s.fields.map(_.copy(nullable = true)))
        case other => other
      }))))
      .write.format("delta").mode(SaveMode.Append).save(dir)
    // The first write uses the strict schema and creates the table, fixing s.a as NOT NULL.
    spark.createDataFrame(spark.sparkContext.parallelize(Seq(Row(0L, Row(1L, 2L), null)), 1),
      nested).write.format("delta").save(dir)

    write(3L)
    val error = assertThrows(classOf[InvariantViolationException], () => write(null))
    assertEquals("NOT NULL constraint violated for column: s.a.", error.getMessage)
    // The initial row and the row with a = 3 remain; the failed append added nothing.
    assertEquals(2L, spark.read.format("delta").load(dir).count())
  }

  @Test
  def photonChecksTheSameConstraints(): Unit = {
    // Loads the native library up front; the returned value is discarded.
    PhotonLibraryLoader.libraryEnvTry.get
    val plan = spark.range(3).selectExpr("id", "cast(id as string) as name")
      .queryExecution.executedPlan
    val checker = DeltaInvariantCheckerExec(plan, Seq(Constraints.NotNull(Seq("name"))))
    // tryCreate returns an Option, defined when the checker could be turned into its Photon form.
    val photon = PhotonInvariantCheckerExec.tryCreate(checker)
    assertTrue(photon.isDefined)
    val invariant = photon.get.protoInvariants.head
    assertEquals(InvariantCheckerNode.Invariant.Tag.NOT_NULL, invariant.getTag)
    assertEquals("name", invariant.getNotNull.getColumnName)
  }
}
