/*
 * Checks the list_secrets() table function in a session pointed at a workspace service object that
 * holds the secrets each test puts in. withSession builds the session from the service's address
 * and afterwards stops both the session and the service. The tests cover the two-column schema,
 * rejection of arguments, and the sort by scope and then key. They also cover range partitioning
 * over the output ordering versus a single partition, the empty case, and keys beyond ASCII.
 */
package com.nortevik.sql.execution

import com.nortevik.service.WorkspaceApiStandIn
import com.nortevik.sql.expressions.ListSecrets

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{AnalysisException, DatabricksSparkSession, DatasetEdge, SparkSession}
import org.apache.spark.sql.catalyst.plans.physical.{RangePartitioning, SinglePartition}

/**
 * `list_secrets()`: sessions of the start plan the table function as [[ListSecretsExec]], which
 * returns the scope and key of each secret of the secrets service, sorted.
 */
class ListSecretsExecSuite {

  private def withSession(api: WorkspaceApiStandIn)(f: SparkSession => Unit): Unit = {
    val spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[2]")
      .set("spark.ui.enabled", "false")
      .set("spark.databricks.service.address", api.address)
      .set("spark.databricks.service.token", "t")
      .set("spark.databricks.service.orgId", "1"))
    // The session is stopped before the service, even when f fails.
    try f(spark) finally {
      spark.stop()
      api.stop()
    }
  }

  @Test
  def listsTheScopesAndKeysOfTheSecrets(): Unit = {
    val api = new WorkspaceApiStandIn("t", Nil).start()
    // Put out of order, so the result below shows the sort: by scope first, then by key.
    Seq(("b", "k2"), ("a", "k1"), ("b", "k1")).foreach { case (scope, key) =>
      api.putSecret(scope, key, Array[Byte](1))
    }
    withSession(api) { spark =>
      val df = spark.sql("SELECT * FROM list_secrets()")
      assertEquals("struct<scope:string,key:string>", df.schema.simpleString)
      // Any argument makes analysis fail.
      assertThrows(classOf[AnalysisException], () => spark.sql("SELECT * FROM list_secrets(1)"))
      val exec = df.queryExecution.executedPlan.collectFirst { case e: ListSecretsExec => e }
      assertTrue(exec.isDefined)
      assertEquals(Seq(("a", "k1"), ("b", "k1"), ("b", "k2")),
        df.collect().map(r => (r.getString(0), r.getString(1))).toSeq)

      // 2 partitions are expected while leafNodeDefaultParallelism is unset, matching local[2].
      // Once it is set to 1, the plan reports SinglePartition.
      assertEquals(RangePartitioning(exec.get.outputOrdering, 2), exec.get.outputPartitioning)
      spark.conf.set("spark.sql.leafNodeDefaultParallelism", "1")
      val single = DatasetEdge.ofRows(spark, new ListSecrets()).queryExecution.executedPlan
      assertEquals(SinglePartition, single.outputPartitioning)
    }
  }

  @Test
  def noSecretsGiveNoRowsAndNoPartitions(): Unit = {
    withSession(new WorkspaceApiStandIn("t", Nil).start()) { spark =>
      val exec = ListSecretsExec(new ListSecrets())
      val plan = DatasetEdge.ofRows(spark, exec.listSecrets).queryExecution.executedPlan
      // With no secrets the RDD has zero partitions, not one empty partition.
      assertEquals(0, plan.execute().getNumPartitions)
      assertEquals(0, plan.executeCollect().length)
    }
  }

  @Test
  def namesBeyondAsciiComeBackWhole(): Unit = {
    val api = new WorkspaceApiStandIn("t", Nil).start()
    api.putSecret("s", "cl\u00e9", Array[Byte](1))
    withSession(api) { spark =>
      // scopesAndKeys reads straight from the service, and the SQL result must equal it, so the
      // key with é comes back whole.
      val listed = new ListSecrets().scopesAndKeys
      assertEquals(1, listed.size)
      assertEquals(listed, spark.sql("SELECT * FROM list_secrets()").collect()
        .map(r => (r.getString(0), r.getString(1))).toSeq)
    }
  }
}
