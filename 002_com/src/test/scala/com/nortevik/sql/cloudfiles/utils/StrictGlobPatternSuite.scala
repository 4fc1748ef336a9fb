package com.nortevik.sql.cloudfiles.utils

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The cloud-files globber matches one path component per glob component, so `*` never crosses a
 * directory.
 */
class StrictGlobPatternSuite {

  @Test
  def wildcardsStayWithinOneDirectory(): Unit = {
    val glob = new StrictGlobPattern("b/*/c")
    assertTrue(glob.matches("b/x/c"))
    assertFalse(glob.matches("b/x/y/c"))
    assertFalse(glob.matches("b/c"))

    glob.set("b/x*")
    assertTrue(glob.matches("b/xyz"))
    assertFalse(glob.matches("b/y"))
  }
}
