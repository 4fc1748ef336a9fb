/*
 * Turns result caching on through session settings and checks, by counting local hits and cached
 * results, which collects the cache serves. A repeated query that reads no table is served when
 * that is allowed, is not cached when it is not, a non-deterministic query is never served, and an
 * optimized Delta insert still runs. The cache is reached only by reflection, and the before-each
 * assumption skips every test when its class cannot be loaded. One session serves all tests; each
 * test clears the cache first and unsets its settings in finally, so earlier tests' results do not
 * count.
 */
package org.apache.spark.sql

import org.junit.jupiter.api.{AfterAll, BeforeAll, BeforeEach, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Assumptions.assumeTrue

import org.apache.spark.{SparkConf, SparkContext}

/**
 * Collects of the start's sessions go through the result cache while result caching is on. The
 * sessions find the cache's join by name while it is in the build, and so does this suite: its
 * tests are skipped while the cache is not in the build.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ResultCacheCollectSuite {

  /**
   * Set once in startSession and shared by every test, which the per-class lifecycle allows.
   */
  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    SparkContext.getActive.foreach(_.stop())
    spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[2]")
      .setAppName("ResultCacheCollectSuite")
      .set("spark.ui.enabled", "false"))
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /** The result cache of the session's SparkContext, when the cache is in the build. */
  private def managerOpt: Option[AnyRef] = {
    try {
      // A Scala object's single instance is read from its static MODULE$ field, hence get(null).
      val join = Class.forName("org.apache.spark.sql.execution.qrc.CollectThroughResultCache$")
        .getField("MODULE$").get(null)
      // Looked up by name and invoked reflectively, so this suite compiles whether or not the
      // cache is in the build.
      Some(join.getClass.getMethod("resultCacheManager", classOf[SparkContext])
        .invoke(join, spark.sparkContext))
    } catch {
      // Only a missing class means no cache; a missing method or a failing call still throws and
      // fails the test.
      case _: ClassNotFoundException => None
    }
  }

  /**
   * A def, so every manager.x() call builds a new wrapper and runs managerOpt again; .get relies
   * on the before-each assumption having held.
   */
  private def manager = new {
    private val m = managerOpt.get
    // Invokes a no-argument method by name; the casts below unbox the Long results.
    private def call(name: String): AnyRef = m.getClass.getMethod(name).invoke(m)
    def clearCachedResults(): Unit = call("clearCachedResults")
    def totalLocalHits(): Long = call("totalLocalHits").asInstanceOf[Long]
    def cachedResultsSize(): Long = call("cachedResultsSize").asInstanceOf[Long]
  }

  @BeforeEach
  def assumeTheCacheIsInTheBuild(): Unit =
    // Runs before each test; a failed assumption skips the test instead of failing it.
    assumeTrue(managerOpt.isDefined, "the result cache is not in the build")

  @Test
  def aSecondCollectOfTheSameQueryIsServedFromTheCache(): Unit = {
    manager.clearCachedResults()
    // The count before the two collects, so the check below measures only their hit.
    val hitsBefore = manager.totalLocalHits()
    spark.conf.set("spark.databricks.sql.resultCaching.enabled", "true")
    // range reads no table, so without this second setting the query would not be cached at all,
    // as the next test shows.
    spark.conf.set("spark.databricks.sql.resultCaching.noTables.enabled", "true")
    try {
      assertEquals(Seq(0L, 1L, 2L, 3L, 4L), spark.range(5).collect().map(_.longValue).toSeq)
      assertEquals(Seq(0L, 1L, 2L, 3L, 4L), spark.range(5).collect().map(_.longValue).toSeq)
      // The first collect fills the cache and the second is served from it: exactly one new hit.
      assertEquals(hitsBefore + 1, manager.totalLocalHits())
    } finally {
      spark.conf.unset("spark.databricks.sql.resultCaching.enabled")
      spark.conf.unset("spark.databricks.sql.resultCaching.noTables.enabled")
    }
  }

  @Test
  def queriesThatReadNoTableAreNotCachedUnlessAllowed(): Unit = {
    manager.clearCachedResults()
    // Only caching itself is on; the setting for queries that read no table stays unset.
    spark.conf.set("spark.databricks.sql.resultCaching.enabled", "true")
    try {
      spark.range(3).collect()
      spark.range(3).collect()
      // Neither collect was cached, so the second has nothing to hit and the cache stays empty.
      assertEquals(0L, manager.totalLocalHits())
      assertEquals(0L, manager.cachedResultsSize())
    } finally {
      spark.conf.unset("spark.databricks.sql.resultCaching.enabled")
    }
  }

  @Test
  def nonDeterministicQueriesAreNotCached(): Unit = {
    manager.clearCachedResults()
    spark.conf.set("spark.databricks.sql.resultCaching.enabled", "true")
    spark.conf.set("spark.databricks.sql.resultCaching.noTables.enabled", "true")
    try {
      // rand() makes the query non-deterministic, so neither collect is served from the cache.
      spark.range(3).selectExpr("rand() AS r").collect()
      spark.range(3).selectExpr("rand() AS r").collect()
      assertEquals(0L, manager.totalLocalHits())
    } finally {
      spark.conf.unset("spark.databricks.sql.resultCaching.enabled")
      spark.conf.unset("spark.databricks.sql.resultCaching.noTables.enabled")
    }
  }

  @Test
  def anInsertWithOptimizedWritesRunsWhileResultCachingIsOn(): Unit = {
    // A table directory inside a new temporary directory, so each run writes to a new table.
    val path = new java.io.File(java.nio.file.Files.createTempDirectory("qrc").toFile, "t").getPath
    // Creates the empty Delta table with one INT column before caching is turned on, so only the
    // insert runs under it.
    spark.range(0).selectExpr("CAST(id AS INT) AS a").write.format("delta").save(path)
    spark.conf.set("spark.databricks.sql.resultCaching.enabled", "true")
    spark.conf.set("spark.databricks.delta.optimizeWrite.enabled", "true")
    try {
      // The optimized write's shuffle stage stays a shuffle: the cache takes only the query root.
      spark.sql(s"INSERT INTO delta.`$path` VALUES (1), (2)")
      // Sorted because the order in which the table's rows come back is not fixed.
      assertEquals(Seq(1, 2),
        spark.read.format("delta").load(path).collect().map(_.getInt(0)).toSeq.sorted)
    } finally {
      spark.conf.unset("spark.databricks.sql.resultCaching.enabled")
      spark.conf.unset("spark.databricks.delta.optimizeWrite.enabled")
    }
  }
}
