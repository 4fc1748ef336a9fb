package com.nortevik.sql

import com.nortevik.spark.util.SparkClientContext
import com.nortevik.sql.managedcatalog.{ManagedCatalogSessionCatalog, SampleTables, UnityCatalogV2Proxy}
import com.nortevik.sql.transaction.tahoe.catalog.DeltaCatalog

import org.apache.spark.internal.Logging
import org.apache.spark.sql.AnalysisException
import org.apache.spark.sql.catalyst.catalog.SessionCatalog
import org.apache.spark.sql.connector.catalog.CatalogManagerEdge.SESSION_CATALOG_NAME
import org.apache.spark.sql.connector.catalog.CatalogV2ImplicitsEdge._
import org.apache.spark.sql.connector.catalog.CatalogManagerEdge.CatalogManager
import org.apache.spark.sql.connector.catalog.CatalogPlugin
import org.apache.spark.sql.internal.SQLConf.V2_SESSION_CATALOG_IMPLEMENTATION

/**
 * A [[CatalogManager]] implementation that supports the Unity Catalog. Differences from the
 * parent [[CatalogManager]]:
 *   - Unless the v2 session catalog implementation is set explicitly, the v2 session catalog is
 *     either the default session catalog or, when the Delta catalog is enabled, a [[DeltaCatalog]]
 *     delegating to the default session catalog.
 *   - In the Unity Catalog env, and for builtin catalogs, the current catalog, the current
 *     namespace and catalog lookups go through the [[ManagedCatalogSessionCatalog]].
 */
class DatabricksCatalogManager(
  defaultSessionCatalog: CatalogPlugin,
  override val v1SessionCatalog: SessionCatalog,
  isUnityCatalogEnv: Boolean)
    extends CatalogManager(
      defaultSessionCatalog,
      v1SessionCatalog,
      isUnityCatalogEnv) with Logging {

  /**
   * Built only on first use, so the Delta catalog exists only once DELTA_CATALOG_ENABLED selects
   * it, and the same instance is returned afterwards.
   */
  private lazy val deltaCatalog: DeltaCatalog = {
    val cat = new DeltaCatalog()
    cat.setDelegateCatalog(defaultSessionCatalog)
    cat
  }

  /**
   * The cast runs at construction in every env, so a v1 session catalog of any other type fails
   * here, not at first use.
   */
  private val mcsc: ManagedCatalogSessionCatalog =
    v1SessionCatalog.asInstanceOf[ManagedCatalogSessionCatalog]

  protected def databricksSessionCatalog: CatalogPlugin = {
    // Client mode takes precedence: the Delta flag is not read at all.
    if (SparkClientContext.clientEnabled) {
      defaultSessionCatalog
    } else if (conf.getConf(DatabricksSQLConf.DELTA_CATALOG_ENABLED)) {
      logDebug("Loading the DeltaCatalog as the V2 session catalog")
      deltaCatalog
    } else {
      logDebug("Loading the V2SessionCatalog as the V2 session catalog")
      defaultSessionCatalog
    }
  }

  /**
   * If the V2 session catalog is explicitly set via V2_SESSION_CATALOG_IMPLEMENTATION, then we
   * follow the parent's behavior. Otherwise, return the `databricksSessionCatalog`, which is either
   * the default session catalog or the DeltaCatalog.
   */
  override def v2SessionCatalog: CatalogPlugin = {
    // Only whether the setting is present matters; its value is left to the parent.
    conf.getConf(V2_SESSION_CATALOG_IMPLEMENTATION)
      .map { _ => super.v2SessionCatalog }
      .getOrElse(databricksSessionCatalog)
  }

  private def isBuiltinCatalog(name: String): Boolean = {
    name.equalsIgnoreCase(ManagedCatalogSessionCatalog.LEGACY_SESSION_CATALOG_NAME) ||
      name.equalsIgnoreCase(SESSION_CATALOG_NAME) ||
      SampleTables.isSampleTableCatalog(name)
  }

  /**
   * If the V2 session catalog is set explicitly, we call the parent to look up catalogs which will
   * lookup the `v2SessionCatalog` for the 'spark_catalog' name. Otherwise, we will do our own name
   * resolution.
   */
  override def catalog(name: String): CatalogPlugin = {
    // Checked first so that an explicit implementation wins for the session catalog name even in
    // the Unity Catalog env.
    if (name.equalsIgnoreCase(SESSION_CATALOG_NAME) &&
      conf.getConf(V2_SESSION_CATALOG_IMPLEMENTATION).isDefined) {
      super.catalog(name)
    } else if (!isBuiltinCatalog(name) && !(super.isUnityCatalogEnv && mcsc.catalogExists(name))) {
      // A name that no catalog has is not found, so that Spark reads it as a schema, such as
      // `delta` in delta.`/data/t`.
      super.catalog(name)
    } else {
      // In the Unity Catalog env, the catalogs of the managed catalog, and the builtin catalogs,
      // resolve to a proxy over the session catalog and the managed catalog session catalog.
      new UnityCatalogV2Proxy(
        name, databricksSessionCatalog, mcsc)
    }
  }

  override def isCatalogRegistered(name: String): Boolean = {
    // Builtin names count as registered in every env without asking the managed catalog session
    // catalog.
    if (isBuiltinCatalog(name)) return true

    if (super.isUnityCatalogEnv) {
      mcsc.catalogExists(name)
    } else {
      super.isCatalogRegistered(name)
    }
  }

  override def currentCatalog: CatalogPlugin = {
    if (super.isUnityCatalogEnv) {
      // Resolves through catalog(), so the result follows the same proxy rules as any lookup by
      // name.
      catalog(mcsc.getCurrentCatalog)
    } else {
      super.currentCatalog
    }
  }

  /**
   * The name of the current catalog, except that the legacy session catalog is reported as the
   * session catalog.
   */
  override def currentCatalogForView: String = {
    val current = currentCatalog.name()
    if (current.equalsIgnoreCase(ManagedCatalogSessionCatalog.LEGACY_SESSION_CATALOG_NAME)) {
      SESSION_CATALOG_NAME
    } else {
      current
    }
  }

  override def setCurrentCatalog(catalogName: String): Unit = {
    // The managed catalog session catalog is updated before the parent; if it throws, the parent
    // keeps its old catalog.
    if (super.isUnityCatalogEnv || isBuiltinCatalog(catalogName)) {
      mcsc.setCurrentCatalog(catalogName)
    }
    super.setCurrentCatalog(catalogName)
  }

  override def currentNamespace: Array[String] = {
    if (super.isUnityCatalogEnv) {
      Array(mcsc.getCurrentDatabase)
    } else {
      super.currentNamespace
    }
  }

  override def setCurrentNamespace(namespace: Array[String]): Unit = {
    if (super.isUnityCatalogEnv) {
      // Only single-part namespaces are accepted here, e.g. Array("a", "b") is rejected.
      if (namespace.length != 1) {
        throw new AnalysisException(
          errorClass = "_LEGACY_ERROR_TEMP_DBR_0245",
          messageParameters = Map("namespace" -> namespace.quoted)
        )
      }
      mcsc.setCurrentDatabase(namespace.head)
    } else {
      super.setCurrentNamespace(namespace)
    }
  }

  // In the Unity Catalog env, catalogs are listed from the managed catalog session catalog.
  override def listCatalogs(pattern: Option[String]): Seq[String] = {
    if (super.isUnityCatalogEnv) {
      pattern match {
        case Some(p) => mcsc.listCatalogs(p)
        case None => mcsc.listCatalogs()
      }
    } else {
      super.listCatalogs(pattern)
    }
  }

  // Keeps the managed catalog session catalog in sync with the parent.
  override def setCurrentCatalogWithoutCheck(catalogName: String): Unit = synchronized {
    // Both updates happen under this manager's lock so other synchronized calls never see only one
    // side changed.
    mcsc.setCurrentCatalogWithoutCheck(catalogName)
    super.setCurrentCatalogWithoutCheck(catalogName)
  }

  override def reset(): Unit = {
    // Resets the managed catalog session catalog before the parent.
    mcsc.resetCurrentCatalog()
    super.reset()
  }
}
