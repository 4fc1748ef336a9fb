/*
 * Builds a SecuredInMemoryCatalog with three databases, each holding tables t2 and t1 and function
 * f. A GrantsAclClient reports one user's grants and admin flag. A table is listed with USAGE on
 * its database plus SELECT or MODIFY on the table. A database needs USAGE plus a visible object or
 * another action such as CREATE. Functions are checked as Function securables. Admins, or
 * restrictObjectLists set to false, see everything.
 */
package com.nortevik.sql.acl

import java.net.URI

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.hadoop.conf.Configuration

import org.apache.spark.SparkConf
import org.apache.spark.sql.catalyst.FunctionIdentifier
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.{
  CatalogDatabase,
  CatalogFunction,
  CatalogStorageFormat,
  CatalogTable,
  CatalogTableType
}
import org.apache.spark.sql.types.StructType

/**
 * Listings of the ACL-secured catalog show only the objects the current user may see, as the
 * access control service reports the user's permissions.
 */
class SecuredInMemoryCatalogSuite {

  /** The service's answer for one user. */
  private class GrantsAclClient(admin: Boolean, grants: Seq[(Securable, Action)])
    extends AbstractNoOpAclClient {
    /**
     * The checker gets only the admin flag, while grants are reported through getPermissions.
     */
    override def getPermissionChecker(securables: Set[Securable]): PermissionChecker =
      PermissionChecker(isAdmin = admin)

    override def getPermissions(): Seq[Permission] =
      grants.map { case (securable, action) => Permission(NamedPrincipal("u"), action, securable) }
  }

  private def catalog(
      grants: Seq[(Securable, Action)],
      restrict: Boolean = true,
      admin: Boolean = false): SecuredInMemoryCatalog = {
    // The flag is always set explicitly, so each catalog gets exactly the restriction the test
    // asks for.
    val conf = new SparkConf().set("spark.databricks.acl.restrictObjectLists", restrict.toString)
    val aclClient = new GrantsAclClient(admin, grants)
    val c = new SecuredInMemoryCatalog(conf, new Configuration(), aclClient)
    Seq("db1", "db2", "db3").foreach { db =>
      c.createDatabase(
        CatalogDatabase(db, "", new URI(s"file:/tmp/secured-catalog/$db"), Map.empty),
        ignoreIfExists = false)
      // Tables are made as t2 then t1, so the admin assertion sorts before comparing.
      Seq("t2", "t1").foreach { t =>
        c.createTable(
          CatalogTable(
            TableIdentifier(t, Some(db)),
            CatalogTableType.MANAGED,
            CatalogStorageFormat.empty.copy(
              locationUri = Some(new URI(s"file:/tmp/secured-catalog/$db/$t"))),
            new StructType().add("a", "int"),
            provider = Some("parquet")),
          ignoreIfExists = false)
      }
      c.createFunction(db, CatalogFunction(FunctionIdentifier("f", Some(db)), "x.F", Nil))
    }
    c
  }

  @Test
  def tablesNeedUsageOnTheDatabaseAndAnIOAction(): Unit = {
    val c = catalog(Seq(
      Database("db1") -> Action.Usage,
      Table("db1", "t1") -> Action.Select,
      Table("db2", "t1") -> Action.Select))
    assertEquals(Seq("t1"), c.listTables("db1"))
    // A * pattern gives the same single table as no pattern.
    assertEquals(Seq("t1"), c.listTables("db1", "*"))
    // SELECT on a table is not enough without USAGE on its database.
    assertEquals(Nil, c.listTables("db2"))
  }

  @Test
  def databasesNeedUsageAndAnAccessibleObjectOrACatalogAction(): Unit = {
    val c = catalog(Seq(
      Database("db1") -> Action.Usage,
      Table("db1", "t2") -> Action.Modify,
      Database("db2") -> Action.Usage,
      Database("db2") -> Action.Create,
      // db3: USAGE alone gives nothing to see.
      Database("db3") -> Action.Usage))
    assertEquals(Seq("db1", "db2"), c.listDatabases())
    // The db2* pattern narrows the visible databases down to db2.
    assertEquals(Seq("db2"), c.listDatabases("db2*"))
  }

  @Test
  def functionsAreCheckedAsFunctionSecurables(): Unit = {
    val c = catalog(Seq(
      Database("db1") -> Action.Usage,
      Function("db1", "f") -> Action.Select))
    assertEquals(Seq("f"), c.listFunctions("db1", "*"))
    assertEquals(Nil, c.listFunctions("db2", "*"))
  }

  @Test
  def adminsAndUnrestrictedListingsSeeEverything(): Unit = {
    assertEquals(Seq("t1", "t2"), catalog(Nil, admin = true).listTables("db1").sorted)
    // With restriction off, all three databases and both tables of db3 are listed even with no
    // grants.
    assertEquals(3, catalog(Nil, restrict = false).listDatabases().size)
    assertEquals(2, catalog(Nil, restrict = false).listTables("db3").size)
  }
}
