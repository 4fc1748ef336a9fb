package com.nortevik.sql.io

import java.io.File
import java.nio.file.Files

import org.apache.commons.io.FileUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * Without a storage-specific implementation on the class path, StorageUtils deletes files one by
 * one and counts only those that the file system reports as deleted.
 */
class StorageUtilsSuite {

  @Test
  def deletesFilesOneByOne(): Unit = {
    val dir = Files.createTempDirectory("storage-utils").toFile
    try {
      val conf = new Configuration()
      val fs = FileSystem.getLocal(conf)
      val files = (1 to 3).map { i =>
        val f = new File(dir, s"f$i")
        FileUtils.writeStringToFile(f, "x", "UTF-8")
        new Path(f.toURI)
      }
      val absent = new Path(new File(dir, "absent").toURI)

      val utils = StorageUtils.create(conf)
      assertFalse(utils.isDeleteMultipleSupported(fs, new Path(".parquet")))
      // The local file system returns false for an absent file, so it is not counted.
      assertEquals(3L, utils.deleteMultiple(fs, (files :+ absent).iterator))
      assertTrue(files.forall(p => !fs.exists(p)))
    } finally {
      FileUtils.deleteDirectory(dir)
    }
  }
}
