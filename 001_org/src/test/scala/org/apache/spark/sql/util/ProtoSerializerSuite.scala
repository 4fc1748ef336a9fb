/*
 * Sends plans, expressions, an RDD, an exception, a lambda, a schema, an identifier and a string
 * map through two separate serializer instances. The test checks that each result behaves like the
 * original. The plan runs with the same rows, and the expression is semantically equal or keeps
 * its failure mode. The exception keeps its type and message. Refusals are checked too: a
 * repartition plan on the writing side, a lambda under process isolation on the reading side, and
 * class names off the security manager's allowlist. Reading with a fresh instance keeps the
 * writing instance's state out of the result.
 */
package org.apache.spark.sql.util

import java.io.{ByteArrayInputStream, ObjectInputStream}

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.SparkException
import org.apache.spark.sql.{Dataset, SparkSession}
import org.apache.spark.sql.catalyst.expressions.{CreateArray, GetArrayItem, Literal}
import org.apache.spark.sql.catalyst.plans.logical.Repartition
import org.apache.spark.sql.connector.catalog.Identifier
import org.apache.spark.sql.functions.expr
import org.apache.spark.sql.types.{IntegerType, LongType, StringType, StructField, StructType}

/**
 * Round trips through the proto serializer: what one serializer writes, a second one (the server
 * side of the wire) reads back.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ProtoSerializerSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = SparkSession.builder()
      .master("local[2]")
      .appName("ProtoSerializerSuite")
      .config("spark.ui.enabled", "false")
      .getOrCreate()
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  @Test
  def planRoundTripRunsOnTheServerSide(): Unit = {
    // The unanalyzed logical plan is sent here; the other plan tests send analyzed plans.
    val plan = spark.range(10).filter("id > 4").queryExecution.logical
    val sent = ProtoSerializer.newInstance().serializePlan(plan)
    // A second instance reads the message, as the server side does.
    val received = ProtoSerializer.newInstance().deserializePlan(sent)
    // Dataset.ofRows analyzes and runs the received plan on this session; ids 5 to 9 pass the
    // filter.
    val rows = Dataset.ofRows(spark, received).collect().map(_.getLong(0)).toSeq
    assertEquals(Seq(5L, 6L, 7L, 8L, 9L), rows)
  }

  @Test
  def planWithProjectAndLimitRoundTrips(): Unit = {
    // id * 2 over 0 to 9, limited to 3 rows, gives 0, 2 and 4.
    val plan = spark.range(10).selectExpr("id * 2 AS twice").limit(3).queryExecution.analyzed
    val received = ProtoSerializer.newInstance().deserializePlan(
      ProtoSerializer.newInstance().serializePlan(plan))
    val rows = Dataset.ofRows(spark, received).collect().map(_.getLong(0)).toSeq
    assertEquals(Seq(0L, 2L, 4L), rows)
  }

  @Test
  def aggregateOverLocalRowsRoundTrips(): Unit = {
    val s = spark
    import s.implicits._
    // A local relation grouped by s: a appears twice and b once.
    val plan = Seq((1, "a"), (2, "a"), (3, "b")).toDF("n", "s").groupBy("s").count()
      .queryExecution.analyzed
    val received = ProtoSerializer.newInstance().deserializePlan(
      ProtoSerializer.newInstance().serializePlan(plan))
    val rows = Dataset.ofRows(spark, received).collect().map(r => (r.getString(0), r.getLong(1)))
    // Sorted because the aggregation's row order is not fixed.
    assertEquals(Seq(("a", 2L), ("b", 1L)), rows.sorted.toSeq)
  }

  @Test
  def unsupportedPlanIsRefused(): Unit = {
    // A shuffling repartition is refused while serializing, on the writing side.
    val plan = Repartition(2, shuffle = true, spark.range(3).queryExecution.analyzed)
    val e = assertThrows(classOf[SparkException],
      () => ProtoSerializer.newInstance().serializePlan(plan))
    assertTrue(e.getMessage.contains("not currently supported"))
  }

  @Test
  def expressionRoundTripIsSemanticallyEqual(): Unit = {
    // The projection's first expression, the analyzed id + 1 with its alias.
    val e = spark.range(1).select(expr("id + 1")).queryExecution.analyzed.expressions.head
    val back = ProtoSerializer.newInstance().deserializeExpr(
      ProtoSerializer.newInstance().serializeExpr(e))
    // semanticEquals compares canonical forms, so cosmetic differences such as expression ids do
    // not count.
    assertTrue(back.semanticEquals(e), s"$back differs from $e")
  }

  @Test
  def arrayItemRoundTripKeepsItsErrorMode(): Unit = {
    // Index 5 of a one-element array with failOnError set.
    val e = GetArrayItem(CreateArray(Seq(Literal(1))), Literal(5), failOnError = true)
    val back = ProtoSerializer.newInstance().deserializeExpr(
      ProtoSerializer.newInstance().serializeExpr(e))
    // The throw shows failOnError survived the trip.
    assertThrows(classOf[ArrayIndexOutOfBoundsException], () => back.eval())
  }

  @Test
  def rddRoundTripKeepsItsData(): Unit = {
    // Three elements in two partitions, so data from more than one partition must come back.
    val rdd = spark.sparkContext.parallelize(1 to 3, 2)
    val back = ProtoSerializer.newInstance().deserializeRDD(
      ProtoSerializer.newInstance().serializeRDD(rdd))
    assertEquals(Seq(1, 2, 3), back.collect().toSeq)
  }

  @Test
  def exceptionRoundTripKeepsTypeAndMessage(): Unit = {
    val sent = ProtoSerializer.newInstance().serializeException(new IllegalStateException("x"))
    // The message travels inside the exception string.
    assertTrue(sent.getExceptionString.contains("x"))
    val back = ProtoSerializer.newInstance().deserializeException(sent)
    assertTrue(back.isInstanceOf[IllegalStateException])
    assertEquals("x", back.getMessage)
  }

  @Test
  def lambdaUnderProcessIsolationTravelsWrappedAndIsChecked(): Unit = {
    // getConf returns a copy, so this setting reaches only the serializer built from it, not the
    // running context.
    val conf = spark.sparkContext.getConf
      .set("spark.databricks.pyspark.enableProcessIsolation", "true")
    val serializer = new ProtoSerializer(spark, None, conf)
    val f: Int => Int = _ + 1
    val sent = serializer.serializeObject(f)
    // Reads the payload with plain Java deserialization to see what was written, outside the
    // serializer's checks.
    val in = new ObjectInputStream(new ByteArrayInputStream(sent.getData.toByteArray))
    // Under isolation the function is written wrapped; resolve gives back a working function, and
    // 2 + 1 = 3.
    val wrapped = in.readObject().asInstanceOf[SparkServiceSerializedLambda]
    assertEquals(3, wrapped.resolve().asInstanceOf[Int => Int](2))
    // The built-in lambda allowlist is empty, so the server refuses it.
    assertThrows(classOf[Exception], () => serializer.deserializeObject[AnyRef](sent))
  }

  @Test
  def schemaAndIdentifierRoundTrip(): Unit = {
    val schema = StructType(Seq(
      StructField("a", IntegerType, nullable = false),
      StructField("b", StructType(Seq(StructField("c", StringType))), nullable = true),
      StructField("d", LongType)))
    val serializer = ProtoSerializer.newInstance()
    // The equality checked covers nullability and the nested struct.
    assertEquals(schema, serializer.deserializeStructType(serializer.serializeStructType(schema)))
    val id = Identifier.of(Array("db"), "t")
    assertEquals(id, serializer.deserializeIdentifier(serializer.serializeIdentifier(id)))
  }

  @Test
  def stringMapsKeepNullValuesAndMissingClassesAreNull(): Unit = {
    val m = Map("a" -> null, "b" -> "c")
    // The null value under a survives the trip.
    assertEquals(m, ProtoSerializer.deserializeStringMap(ProtoSerializer.serializeStringMap(m)))
    // A class that cannot be found gives null rather than an exception.
    assertNull(ProtoSerializer.getClassOrNull("no.Such"))
  }

  @Test
  def securityManagerRefusesClassesOffTheAllowlist(): Unit = {
    // An allowlist holding one class name, and an empty second set.
    val manager = new ProtoSerDeSecurityManagerImpl(Set("java.lang.String"), Set())
    manager.checkClassNameInternal("java.lang.String")
    // A name off the allowlist is refused with an exception.
    assertThrows(classOf[Exception], () => manager.checkClassNameInternal("java.io.File"))
  }
}
