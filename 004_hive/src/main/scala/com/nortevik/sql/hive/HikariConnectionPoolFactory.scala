/*
 * Builds a Hikari-backed connection pool for DataNucleus. The factory loads the store's JDBC
 * driver and copies the URL, credentials, driver properties and selected pool settings into a
 * HikariConfig. The resulting HikariDataSource is wrapped in a small ConnectionPool adapter.
 */
package com.nortevik.sql.hive

import javax.sql.DataSource

import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import org.datanucleus.store.rdbms.connectionpool._
import org.datanucleus.store.StoreManager

class HikariConnectionPoolFactory extends AbstractConnectionPoolFactory {
  override def createConnectionPool(storeMgr: StoreManager): ConnectionPool = {
    // Load the JDBC driver
    val driver = storeMgr.getConnectionDriverName
    val clr = storeMgr.getNucleusContext.getClassLoaderResolver(null)
    loadDriver(driver, clr)

    val hc = new HikariConfig()
    hc.setDriverClassName(driver)
    hc.setJdbcUrl(storeMgr.getConnectionURL)
    // Null user names and passwords become empty strings, so Hikari never receives null
    // credentials.
    hc.setUsername(Option(storeMgr.getConnectionUserName).getOrElse(""))
    hc.setPassword(Option(storeMgr.getConnectionPassword).getOrElse(""))
    hc.setDataSourceProperties(AbstractConnectionPoolFactory.getPropertiesForDriver(storeMgr))

    // Other settings
    if (storeMgr.hasProperty("datanucleus.connectionPool.maxPoolSize")) {
      val size = storeMgr.getIntProperty("datanucleus.connectionPool.maxPoolSize")
      // Negative sizes are skipped, leaving Hikari's own default; zero is passed through
      // unchanged.
      if (size >= 0) {
        hc.setMaximumPoolSize(size)
      }
    }
    if (storeMgr.hasProperty("datanucleus.connectionPool.minPoolSize")) {
      val size = storeMgr.getIntProperty("datanucleus.connectionPool.minPoolSize")
      if (size >= 0) {
        hc.setMinimumIdle(size)
      }
    }
    if (storeMgr.hasProperty("datanucleus.connectionPool.maxIdle")) {
      val value = storeMgr.getIntProperty("datanucleus.connectionPool.maxIdle")
      // Zero or negative values are skipped. Example: 5 becomes 5 * 60 * 1000 = 300000 ms, and the
      // Long factors keep large values from overflowing Int.
      if (value > 0) {
        // DataNucleus value in minutes, Hikari in ms
        hc.setIdleTimeout(value * 60L * 1000L)
      }
    }

    // Create the pool
    new HikariConnectionPool(new HikariDataSource(hc))
  }
}

class HikariConnectionPool(private[this] val ds: HikariDataSource) extends ConnectionPool {
  override def getDataSource(): DataSource = ds
  /**
   * Closing the pool closes the wrapped data source.
   */
  override def close(): Unit = ds.close()
}
