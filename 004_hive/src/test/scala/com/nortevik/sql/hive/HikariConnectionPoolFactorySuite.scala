package com.nortevik.sql.hive

import java.nio.file.Path

import com.zaxxer.hikari.HikariDataSource
import org.apache.hadoop.hive.metastore.ObjectStore
import org.datanucleus.api.jdo.JDOPersistenceManagerFactory
import org.datanucleus.store.AbstractStoreManager
import org.datanucleus.store.rdbms.ConnectionFactoryImpl
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import org.apache.spark.sql.SparkSession

/**
 * The Hive metastore of a Hive-enabled local session opens its connections through the Hikari
 * pool that `plugin.xml` registers with DataNucleus.
 */
class HikariConnectionPoolFactorySuite {

  @Test
  def hiveMetastoreOpensItsConnectionsThroughHikari(@TempDir dir: Path): Unit = {
    // Derby writes its log beside the metastore, not in the working directory.
    System.setProperty("derby.stream.error.file", dir.resolve("derby.log").toString)
    val metastore = dir.resolve("metastore_db")
    // The program builds no Hive-enabled session yet, so the pool is chosen here.
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("HikariConnectionPoolFactorySuite")
      .config("spark.ui.enabled", "false")
      .config("spark.sql.warehouse.dir", dir.resolve("warehouse").toString)
      .config("spark.hadoop.javax.jdo.option.ConnectionURL",
        s"jdbc:derby:;databaseName=$metastore;create=true")
      .config("spark.hadoop.datanucleus.connectionPoolingType", "Hikari")
      .config("spark.hadoop.datanucleus.connectionPool.maxPoolSize", "3")
      .config("spark.hadoop.datanucleus.connectionPool.minPoolSize", "1")
      .config("spark.hadoop.datanucleus.connectionPool.maxIdle", "5")
      .config("spark.hadoop.hive.exec.scratchdir", dir.resolve("scratch").toString)
      .config("spark.hadoop.hive.exec.local.scratchdir", dir.resolve("local-scratch").toString)
      .config("spark.hadoop.hive.downloaded.resources.dir", dir.resolve("resources").toString)
      .enableHiveSupport()
      .getOrCreate()
    try {
      spark.sql("CREATE DATABASE pooled")
      assertTrue(spark.catalog.databaseExists("pooled"))

      // The metastore's DataNucleus store manager, and the pool behind its connection factory.
      val pmfField = classOf[ObjectStore].getDeclaredField("pmf")
      pmfField.setAccessible(true)
      val pmf = pmfField.get(null).asInstanceOf[JDOPersistenceManagerFactory]
      val storeMgr = pmf.getNucleusContext.getStoreManager
      val nameField = classOf[AbstractStoreManager].getDeclaredField("primaryConnectionFactoryName")
      nameField.setAccessible(true)
      val factory = storeMgr.getConnectionManager
        .lookupConnectionFactory(nameField.get(storeMgr).asInstanceOf[String])
      val poolField = classOf[ConnectionFactoryImpl].getDeclaredField("pool")
      poolField.setAccessible(true)
      val pool = poolField.get(factory)
      assertEquals(classOf[HikariConnectionPool], pool.getClass)
      val dataSource = pool.asInstanceOf[HikariConnectionPool].getDataSource
        .asInstanceOf[HikariDataSource]
      assertEquals(s"jdbc:derby:;databaseName=$metastore;create=true", dataSource.getJdbcUrl)
      assertEquals(3, dataSource.getMaximumPoolSize)
      assertEquals(1, dataSource.getMinimumIdle)
      // DataNucleus gives the idle time in minutes, Hikari in milliseconds.
      assertEquals(5 * 60 * 1000L, dataSource.getIdleTimeout)
    } finally {
      spark.stop()
    }
  }
}
