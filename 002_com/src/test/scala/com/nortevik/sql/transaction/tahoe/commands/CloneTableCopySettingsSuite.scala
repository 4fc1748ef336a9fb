/*
 * Tests how CloneTableCopySettings copies data files on the local file system. Each test builds
 * settings over two fresh temporary directories with settings, writes source files with write,
 * calls a copy method and checks the target with read. The cases cover copies into subdirectories
 * that do not exist yet and a copy through a file system passed per call. They also cover a
 * missing source with ignoreMissingFiles off and on, and a source whose byte length differs from
 * the expected size.
 */
package com.nortevik.sql.transaction.tahoe.commands

import java.io.FileNotFoundException
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.execution.streaming.CheckpointFileManager

/**
 * The copies of data files from a clone's source to its target, as a deep clone makes them.
 */
class CloneTableCopySettingsSuite {

  private val conf = new Configuration()

  private val fs = FileSystem.getLocal(conf)

  /**
   * Makes a new pair of temporary directories on each call, so no two tests share files. The
   * returned paths are the ones given as qualified source and target, and the file manager is
   * created at the target.
   */
  private def settings(ignoreMissingFiles: Boolean): (CloneTableCopySettings, Path, Path) = {
    val source = new Path(Files.createTempDirectory("clone-src").toUri)
    val target = new Path(Files.createTempDirectory("clone-dst").toUri)
    val copySettings = CloneTableCopySettings(
      qualifiedSource = source.toString,
      qualifiedTarget = target.toString,
      randomizedPrefixLength = None,
      partitionColumns = Nil,
      sourceFs = fs,
      targetFs = fs,
      hdpConf = conf,
      ignoreMissingFiles = ignoreMissingFiles,
      checkWrite = true,
      fileManager = CheckpointFileManager.create(target, conf),
      fnfErrorMessage = "A file of the clone's source is missing")
    (copySettings, source, target)
  }

  private def write(path: Path, text: String): Unit = {
    val out = fs.create(path)
    try out.write(text.getBytes(StandardCharsets.UTF_8)) finally out.close()
  }

  private def read(path: Path): String = {
    val in = fs.open(path)
    try new String(in.readAllBytes(), StandardCharsets.UTF_8) finally in.close()
  }

  @Test
  def copiesFilesIntoNewDirectoriesOfTheTarget(): Unit = {
    val (copySettings, source, target) = settings(ignoreMissingFiles = false)
    write(new Path(source, "part-0.parquet"), "rows")
    val copy = new Path(target, "p=1/part-0.parquet")
    // The expected size 4 is the UTF-8 byte length of "rows", so the copy succeeds. The p=1
    // directory does not exist beforehand, yet the copy is read back below.
    copySettings.copyFromSourceToTarget(new Path(source, "part-0.parquet"), copy, Some(4L))
    assertEquals("rows", read(copy))

    val elsewhere = new Path(Files.createTempDirectory("clone-abs").toUri)
    write(new Path(elsewhere, "abs.parquet"), "other")
    val absCopy = new Path(target, "k3/abs.parquet")
    // This source lies outside the settings' source directory and is opened through the file
    // system given in the call. None passes no expected length.
    copySettings.copyFromSourceToTargetWithSourceFs(
      FileSystem.getLocal(conf), new Path(elsewhere, "abs.parquet"), absCopy, None)
    assertEquals("other", read(absCopy))
  }

  @Test
  def aMissingSourceFailsUnlessMissingFilesAreIgnored(): Unit = {
    val (strict, source, target) = settings(ignoreMissingFiles = false)
    val missing = new Path(source, "gone.parquet")
    val e = assertThrows(classOf[FileNotFoundException],
      () => strict.copyFromSourceToTarget(missing, new Path(target, "gone.parquet"), Some(1L)))
    // The message is fnfErrorMessage, then a colon and a space, then the missing path.
    assertEquals(s"A file of the clone's source is missing: $missing", e.getMessage)

    val (lenient, source2, target2) = settings(ignoreMissingFiles = true)
    lenient.copyFromSourceToTarget(
      new Path(source2, "gone.parquet"), new Path(target2, "gone.parquet"), Some(1L))
    // With ignoreMissingFiles the missing source raises nothing and no target file appears.
    assertFalse(fs.exists(new Path(target2, "gone.parquet")))
  }

  @Test
  def aCopyOfAnotherSizeLeavesNoTarget(): Unit = {
    val (copySettings, source, target) = settings(ignoreMissingFiles = false)
    write(new Path(source, "part-1.parquet"), "changed since the log")
    val copy = new Path(target, "part-1.parquet")
    // The text is 21 bytes, not the expected 4, so the copy throws. The next assertion shows that
    // no target file is left behind.
    assertThrows(classOf[IllegalStateException],
      () => copySettings.copyFromSourceToTarget(new Path(source, "part-1.parquet"), copy, Some(4L)))
    assertFalse(fs.exists(copy))
  }
}
