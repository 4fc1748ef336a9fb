package com.nortevik.sql.acl.fs

import java.net.URI

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.acl.fs.datasets.DatasetPath
import org.apache.spark.sql.SparkSession

/**
 * The small path utilities that the host's file access calls, on a session of the program with
 * file access checked: without a file-listing implementation on the class path each listing fails
 * with the unsupported operation; sample-dataset paths are told apart after the session normalizes
 * them; and inside a trusted block `dbfs:` paths are not wrapped for credential passthrough.
 */
@TestInstance(Lifecycle.PER_CLASS)
class SqlFsUtilsSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[1]", "SqlFsUtilsSuite",
      "spark.databricks.pyspark.enableDfAclsFileAccess" -> "true")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  @Test
  def listingWithoutAnImplementationIsUnsupported(): Unit = {
    val e = assertThrows(classOf[UnsupportedOperationException],
      () => SqlFsUtils.utils.ls(new URI("dbfs:/tmp/d"), None))
    assertEquals("LIST Operation not supported", e.getMessage)
  }

  @Test
  def datasetPathsAreTheSampleDatasetsFolderAndWhatItHolds(): Unit = {
    assertTrue(DatasetPath.isDatasetPath("DBFS:/databricks-datasets/a/b.csv"))
    assertTrue(DatasetPath.isDatasetPath("dbfs:/databricks-datasets"))
    assertFalse(DatasetPath.isDatasetPath("dbfs:/databricks-datasets2/a"))
    assertFalse(DatasetPath.isDatasetPath("file:/databricks-datasets/a"))
  }

  @Test
  def dbfsPathsAreNotWrappedInsideATrustedBlock(): Unit = {
    def wrap: String = CredentialPassthroughFileSystem.resolveAndWrapPath("dbfs:/t/a", spark)
    assertEquals("cpfs-dbfs:/t/a", wrap)
    CheckFilePermissions.trusted {
      CheckFilePermissions.trusted(assertEquals("dbfs:/t/a", wrap))
      // The inner block leaves the outer one trusted.
      assertEquals("dbfs:/t/a", wrap)
    }
    assertEquals("cpfs-dbfs:/t/a", wrap)
  }
}
