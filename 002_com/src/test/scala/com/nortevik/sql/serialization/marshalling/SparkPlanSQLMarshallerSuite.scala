/*
 * Checks SparkPlanSQLMarshaller, which flattens a physical plan into an ArrayBuffer of
 * SparkPlanSQLStruct and rebuilds it with fromSQLStruct. In the flattened buffer the root comes
 * first with parentId -1, and every later entry points back to an earlier index. The round trip
 * must keep node names, output and tags. A node with no matching struct is written with tag
 * UNDEFINED and read back as UnknownSparkPlan, and the secure view node comes back holding only
 * its child.
 */
package com.nortevik.sql.serialization.marshalling

import scala.collection.mutable.ArrayBuffer

import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle

import com.nortevik.photon.PhotonSecureViewExec
import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.execution.SparkPlan

/**
 * Physical plans of the program's sessions go to a flat array of SQL structs, parents before
 * their children, and back.
 */
@TestInstance(Lifecycle.PER_CLASS)
class SparkPlanSQLMarshallerSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def setUp(): Unit = {
    // One session serves every test, because the PER_CLASS lifecycle lets @BeforeAll be an
    // instance method.
    spark = DatabricksSparkSession.getOrCreate(new SparkConf().setMaster("local[1]")
      .setAppName("SparkPlanSQLMarshallerSuite").set("spark.ui.enabled", "false"))
  }

  private def names(plan: SparkPlan): Seq[String] = plan.collect { case p => p.nodeName }

  private def flatten(plan: SparkPlan): ArrayBuffer[SparkPlanSQLStruct] = {
    val arr = ArrayBuffer.empty[SparkPlanSQLStruct]
    // Passing -1 as the parent id marks the root, and for a fresh buffer the test expects the call
    // to return 0.
    assertEquals(0, SparkPlanSQLMarshaller.toSQLStruct(plan, arr, -1))
    arr
  }

  @Test
  def planOfASessionQueryRoundTrips(): Unit = {
    val plan = spark.range(5).selectExpr("id + 1").queryExecution.executedPlan
    val arr = flatten(plan)
    assertEquals(-1, arr.head.parentId)
    // Entry i may only point at indexes 0 to i-1, so a parent is always rebuilt before its
    // children.
    assertTrue(arr.zipWithIndex.tail.forall { case (s, i) => s.parentId >= 0 && s.parentId < i })
    val back = SparkPlanSQLMarshaller.fromSQLStruct(arr).head
    assertEquals(names(plan), names(back))
    assertEquals(arr.map(_.tag), flatten(back).map(_.tag))
    assertEquals(plan.output, back.output)
  }

  @Test
  def nodeWithoutAStructComesBackAsUnknown(): Unit = {
    // The test expects the root of this unprepared plan to have no struct of its own, so it is
    // written as UNDEFINED and only its node name survives.
    val plan = spark.range(5).sort("id").queryExecution.sparkPlan
    val arr = flatten(plan)
    assertEquals("UNDEFINED", arr.head.tag)
    val back = SparkPlanSQLMarshaller.fromSQLStruct(arr).head
    assertTrue(back.isInstanceOf[UnknownSparkPlan])
    assertEquals(plan.nodeName, back.nodeName)
  }

  @Test
  def secureViewPassesItsChildThroughAndKeepsOnlyTheChild(): Unit = {
    val child = spark.range(3).queryExecution.executedPlan
    val view = PhotonSecureViewExec("v", child)
    assertEquals(child.executeCollect().toSeq, view.executeCollect().toSeq)
    val back = SparkPlanSQLMarshaller.fromSQLStruct(flatten(view)).head
    // The view's name is not kept: the rebuilt node carries the fixed name "unmarshalled" and only
    // the rebuilt child.
    assertEquals(PhotonSecureViewExec("unmarshalled", back.children.head), back)
    assertEquals(names(child), names(back.children.head))
  }
}
