package com.nortevik.sql.acl

import scala.collection.Seq

import org.apache.spark.SparkConf
import org.apache.spark.SparkConfEdge.SparkConfEdgeOps
import org.apache.spark.sql.catalyst.catalog.{ExternalCatalogEdge => ExternalCatalog}

import com.nortevik.spark.util.SparkDatabricksProgressReporter
import com.nortevik.sql.DatabricksStaticSQLConf
import com.nortevik.sql.acl.{Action => AclAction}

/**
 * Mixin trait for implementations of [[ExternalCatalog]] that restricts the listing of databases,
 * tables, views and functions to the objects the current user has privileges on. Each listing is
 * reported with a status code and a warning message.
 */
trait SecuredExternalCatalog extends ExternalCatalog {
  protected val conf: SparkConf
  protected val aclClient: AclClient

  /**
   * Stackable override: super is the next catalog in the mix-in order, so this trait must be mixed
   * in after a concrete ExternalCatalog.
   */
  abstract override def listDatabases(): Seq[String] =
    SparkDatabricksProgressReporter.withStatusCode(
      "LIST_DATABASES",
      warningMessage("databases")) {

      filterDatabases(super.listDatabases())
    }

  abstract override def listDatabases(pattern: String): Seq[String] =
    SparkDatabricksProgressReporter.withStatusCode(
      "LIST_DATABASES",
      warningMessage("databases")) {

      filterDatabases(super.listDatabases(pattern))
    }

  abstract override def listTables(db: String, pattern: String): Seq[String] =
    SparkDatabricksProgressReporter.withStatusCode(
      "LIST_TABLES",
      warningMessage("tables")) {

      filterSecurablesInDatabase(super.listTables(db, pattern), db, tbl => Table(db, tbl))
    }

  abstract override def listTables(db: String): Seq[String] =
    SparkDatabricksProgressReporter.withStatusCode(
      "LIST_TABLES",
      warningMessage("tables")) {

      filterSecurablesInDatabase(super.listTables(db), db, tbl => Table(db, tbl))
    }

  abstract override def listTablesWithoutCheck(db: String, pattern: String): Seq[String] =
    SparkDatabricksProgressReporter.withStatusCode(
      "LIST_TABLES",
      warningMessage("tables")) {

      // Despite the name, the result is still filtered by ACLs whenever the restriction setting is
      // on.
      filterSecurablesInDatabase(super.listTablesWithoutCheck(db, pattern), db, tbl => Table(db, tbl))
    }

  abstract override def listViews(db: String, pattern: String): Seq[String] =
    SparkDatabricksProgressReporter.withStatusCode(
      "LIST_VIEWS",
      warningMessage("views")) {

      filterSecurablesInDatabase(super.listViews(db, pattern), db, view => Table(db, view))
    }

  abstract override def listFunctions(db: String, pattern: String): Seq[String] =
    SparkDatabricksProgressReporter.withStatusCode(
      "LIST_FUNCTIONS",
      warningMessage("functions")) {

      filterSecurablesInDatabase(super.listFunctions(db, pattern), db, fn => Function(db, fn))
    }

  private def getPermissionChecker(): PermissionChecker = {
    // An admin check comes first, so admins never trigger the permissions fetch below.
    val basePermissionChecker = aclClient.getPermissionChecker(Set.empty)
    if (basePermissionChecker.isAdmin) {
      basePermissionChecker
    } else {
      // Fetched on every listing call. Nothing here caches the result, so grants made in between
      // are seen next time.
      val permissions = aclClient.getPermissions()
      val privilegeMap = collection.mutable.Map[Securable, Set[AclAction]]()
      // Grants arrive one action per entry; a securable granted twice ends up with both actions in
      // one set.
      permissions.foreach { p =>
        privilegeMap.get(p.securable) match {
          case Some(existing) => privilegeMap.put(p.securable, existing + p.action)
          case None => privilegeMap.put(p.securable, Set[AclAction](p.action))
        }
      }
      basePermissionChecker.copy(privileges = privilegeMap.toMap)
    }
  }

  // Returns warning message if users try to list too many objects
  private def warningMessage(obj: String): String = {
    // Only "databases" gets the wider wording in the second sentence; e.g. "tables" yields
    // "Listing tables. This can take a long time if there are too many tables. ..."
    val objToPrint = if (obj == "databases") {
      "databases or tables"
    } else {
      obj
    }
    s"Listing $obj. " +
      s"This can take a long time if there are too many $objToPrint. " +
      s"Cleaning up unused resources is recommended."
  }

  /**
   * Returns the subset of [[names]], sorted, for which the current user has USAGE privilege on
   * the database [[db]] and some IO privilege on the securable composed of ([[db]],
   * [[names(i)]]).
   *
   * If the user has no USAGE privilege on the database, an empty list is returned.
   *
   * @param db The database to perform permission check
   * @param toSecurable The function that translates a table name to a securable object
   */
  private def filterSecurablesInDatabase(
      names: Seq[String],
      db: String,
      toSecurable: String => Securable): Seq[String] = {
    // Only filtered results are sorted; the unchecked and admin paths keep the order from super.
    if (!doPermissionsCheck()) {
      names
    } else {
      val checker = getPermissionChecker()
      if (checker.isAdmin) {
        names
      } else if (checker.canUse(Database(db))) {
        names.filter { name =>
          val securable = toSecurable(name)
          Action.allIOActions.exists(checker.hasAction(securable, _))
        }.sorted
      } else {
        Nil
      }
    }
  }

  /**
   * Returns the subset of `dbNames` of which the current user has USAGE privilege, and either
   * some privilege on any object in the database or some catalog privilege on the database.
   */
  private def filterDatabases(dbNames: Seq[String]): Seq[String] = {
    if (!doPermissionsCheck()) {
      dbNames
    } else {
      val checker = getPermissionChecker()
      if (checker.isAdmin) {
        dbNames
      } else {
        // Collects what parent_2 yields for each securable holding an IO action, so it can be
        // matched against Database(name).
        val databasesWithAccessibleObjects = checker.privileges.keysIterator.flatMap {
          case s: DatabaseSecurable if Action.allIOActions.exists(checker.hasAction(s, _)) =>
            s.parent_2
          case _ => None
        }.toSet
        dbNames.filter { name =>
          val database = Database(name)
          checker.canUse(database) && (databasesWithAccessibleObjects.contains(database) ||
                Action.allCatalogActions.exists(checker.hasAction(database, _)))
        }.sorted
      }
    }
  }

  private def doPermissionsCheck(): Boolean = {
    // Read on every call; when false, listings pass through unfiltered but are still reported with
    // a status code.
    conf.get(DatabricksStaticSQLConf.SECURE_CATALOG_RESTRICT_OBJ_LISTS)
  }
}
