package com.nortevik.service

import java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.util.{UtilsEdge => Utils}

/**
 * dbutils.fs works on the Hadoop file systems of the paths it is given: here the local one.
 */
class FSUtilsSuite {

  private def withTempDir(f: String => Unit): Unit = {
    val dir = Files.createTempDirectory("fsutils").toFile
    try f(dir.getAbsolutePath) finally Utils.deleteRecursively(dir)
  }

  @Test
  def putListAndHead(): Unit = withTempDir { dir =>
    assertTrue(FSUtils.put(s"$dir/a.txt", "hi", overwrite = true))
    val Seq(info) = FSUtils.ls(dir)
    assertEquals(s"file:$dir/a.txt", info.path)
    assertEquals("a.txt", info.name)
    assertEquals(2L, info.size)
    assertEquals("hi", FSUtils.head(s"$dir/a.txt"))
    assertEquals("h", FSUtils.head(s"$dir/a.txt", 1))
  }

  @Test
  def directoriesAreListedWithASlashAndCopiedOnlyWithRecurse(): Unit = withTempDir { dir =>
    FSUtils.mkdirs(s"$dir/d/e")
    FSUtils.put(s"$dir/d/e/x.txt", "x")
    assertEquals(Seq("d/"), FSUtils.ls(dir).map(_.name))

    val e = assertThrows(classOf[Exception], () => FSUtils.cp(s"$dir/d", s"$dir/c"))
    assertTrue(e.getMessage.contains("_LEGACY_ERROR_TEMP_DBR_0202"), e.getMessage)
    assertTrue(FSUtils.cp(s"$dir/d", s"$dir/c", recurse = true))
    assertEquals("x", FSUtils.head(s"$dir/c/e/x.txt"))
  }

  @Test
  def moveRemovesTheSourceButNotIntoItself(): Unit = withTempDir { dir =>
    FSUtils.put(s"$dir/d/x.txt", "x")
    val e = assertThrows(classOf[Exception], () => FSUtils.mv(s"$dir/d", s"$dir/d/b", true))
    assertTrue(e.getMessage.contains("_LEGACY_ERROR_TEMP_DBR_0157"), e.getMessage)

    assertTrue(FSUtils.mv(s"$dir/d", s"$dir/m", recurse = true))
    assertEquals(Seq("m/"), FSUtils.ls(dir).map(_.name))
    assertEquals("x", FSUtils.head(s"$dir/m/x.txt"))
  }

  @Test
  def refusesToRemoveTheRootAndServesNoMounts(): Unit = {
    assertThrows(classOf[RuntimeException], () => FSUtils.rm("/", recurse = true))
    val e = assertThrows(classOf[Exception], () => FSUtils.mounts())
    assertTrue(e.getMessage.contains("_LEGACY_ERROR_TEMP_DBR_0187"), e.getMessage)
  }
}
