/*
 * Calls the catalog's error and model helpers directly, with no session. It checks how messages
 * are built with and without a request id, how privilege names are parsed when known and when not,
 * which Spark exception a missing table or schema maps to, and what a function securable derives
 * from its three parts.
 */
package com.nortevik.sql.managedcatalog

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.catalyst.FunctionIdentifier
import org.apache.spark.sql.catalyst.analysis.{NoSuchDatabaseException, NoSuchTableException}

/**
 * The catalog's error and model helpers: messages carrying the service's request id, privileges
 * parsed from their names, and the exception for a securable that does not exist.
 */
class ManagedCatalogErrorsSuite {

  @Test
  def messageCarriesRequestIdAndErrorClass(): Unit = {
    // With both ids present, the request id comes first and the error class joins its two parts
    // with a dot. With both absent, only the first part is shown and the message follows after a
    // space.
    assertEquals("[RequestId=r1 ErrorClass=X.Y] m",
      UCServiceExceptionsHelper.getMessageWithId(Some("r1"), "X", Some("Y"), "m"))
    assertEquals("[ErrorClass=X] m",
      UCServiceExceptionsHelper.getMessageWithId(None, "X", None, "m"))
  }

  @Test
  def knownPrivilegeNamesParseToTheirObject(): Unit = {
    // Matching ignores case, so lower-case and mixed-case names both give the same singleton
    // object.
    assertSame(ReadFiles, Privilege.fromString("read files"))
    assertSame(CreateExternalVolume, Privilege.fromString("Create External Volume"))
  }

  @Test
  def createMountParsesToItsObject(): Unit = {
    // Create mount is parsed case-insensitively like the other known names.
    assertSame(CreateMount, Privilege.fromString("create mount"))
  }

  @Test
  def unknownPrivilegeNamesParseToANewUpperCasedPrivilege(): Unit = {
    val first = Privilege.fromString("apply tag")
    assertEquals("APPLY TAG", first.toString)
    assertFalse(Privilege.allPrivileges.contains(first))
    // Each parse of an unknown name makes a new instance that is not added to allPrivileges, so
    // two parses of the same name compare unequal.
    assertNotEquals(first, Privilege.fromString("apply tag"))
  }

  @Test
  def missingTableAndSchemaGiveSparksExceptions(): Unit = {
    val table = ManagedCatalogErrors.securableDoesNotExist(TableSecurable("main", "s", "t"))
    assertTrue(table.isInstanceOf[NoSuchTableException])
    // Each of the three name parts is quoted with backticks in the message. The message itself is
    // the failure text.
    assertTrue(table.getMessage.contains("`main`.`s`.`t`"), table.getMessage)
    val schema = ManagedCatalogErrors.securableDoesNotExist(SchemaSecurable("main", "s"))
    assertTrue(schema.isInstanceOf[NoSuchDatabaseException])
  }

  @Test
  def functionDerivesItsCatalogAndSchema(): Unit = {
    val function = FunctionSecurable("main", "default", "f")
    assertEquals("main.default.f", function.name)
    assertEquals(FunctionIdentifier("f", Some("default"), Some("main")), function.identifier)
    // The derived set holds the function itself as well as its catalog and its schema.
    assertEquals(
      Set(CatalogSecurable("main"), SchemaSecurable("main", "default"), function),
      function.deriveSecurables)
  }
}
