/*
 * Checks that the metastore commands fail with the UC_NOT_ENABLED error class in a runtime session
 * whose conf leaves the catalog service's enabled flag unset, while a command's output schema is
 * still available without running it.
 */
package com.nortevik.sql.managedcatalog.command

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{AnalysisException, DatabricksSparkSession, SparkSession}

/**
 * DESCRIBE METASTORE and ALTER METASTORE in a session of the runtime whose cluster runs without
 * Unity Catalog: the shared state's managed catalog refuses them.
 */
class MetastoreCommandsSuite {

  private def session(): SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
    .setMaster("local[2]")
    .setAppName("MetastoreCommandsSuite")
    .set("spark.ui.enabled", "false")
    .set("spark.databricks.unityCatalog.client.className",
      "com.nortevik.sql.managedcatalog.InMemoryManagedCatalogClient"))

  @Test
  def metastoreCommandsNeedUnityCatalog(): Unit = {
    val spark = session()
    // The flag is read with false as its default, so an unset key counts as off.
    assertFalse(
      spark.sparkContext.getConf.getBoolean("spark.databricks.unityCatalog.enabled", false))
    val describe = assertThrows(classOf[AnalysisException],
      () => DescribeMetastoreCommand().run(spark))
    assertEquals("UC_NOT_ENABLED", describe.getErrorClass)
    val alter = assertThrows(classOf[AnalysisException],
      () => AlterMetastoreNameCommand("m").run(spark))
    assertEquals("UC_NOT_ENABLED", alter.getErrorClass)
    // The output attributes are fixed by the command itself, so they can be read even though run
    // throws.
    assertEquals(Seq("info_name", "info_value"), DescribeMetastoreCommand().output.map(_.name))
  }
}
