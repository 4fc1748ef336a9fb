/*
 * Calls check on actions directly against one read-only context whose two catalogs are null, and
 * compares the results as values. The tests also combine results with && to show how they join.
 */
package com.nortevik.sql.managedcatalog.acl

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import com.nortevik.sql.managedcatalog.TableSecurable

import org.apache.spark.sql.AnalysisException

/**
 * The permission checks of the catalog's actions: read-only sessions refuse writes before any
 * check, and unsupported operations fail whatever the context.
 */
class SQLActionSuite {

  /**
   * The read-only flag is set, and neither catalog is provided.
   */
  private val readOnly = PermissionCheckContext(isReadOnly = true, mc = null, mcsc = null)

  @Test
  def readOnlySessionRefusesModifyTable(): Unit = {
    // The refusal names the action and says read-only mode is the reason.
    assertEquals(
      Unauthorized("ModifyTable is not supported in read-only session mode."),
      ModifyTable(TableSecurable("c", "s", "t")).check(readOnly))
  }

  @Test
  def unsupportedOperationThrowsItsOneError(): Unit = {
    val action = UnsupportedOperation("SHOW THINGS")
    val e = assertThrows(classOf[AnalysisException], () => action.check(readOnly))
    assertEquals("UC_COMMAND_NOT_SUPPORTED", e.getErrorClass)
    // The thrown error is the action's own exception instance, not a newly built one.
    assertSame(action.exception, e)
  }

  @Test
  def failuresAreJoined(): Unit = {
    // && joins two failure messages with a newline, and two successes stay Authorized.
    assertEquals(Unauthorized("a\nb"), Unauthorized("a") && Unauthorized("b"))
    assertEquals(Authorized, Authorized && Authorized)
  }
}
