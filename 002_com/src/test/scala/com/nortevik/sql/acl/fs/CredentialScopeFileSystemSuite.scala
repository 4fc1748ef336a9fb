package com.nortevik.sql.acl.fs

import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.nortevik.unity.{ClusterDefaultSAM, PermissionDeniedSAM, Read, SAMRegistry, Write}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * A scheme mapped to the credential scope file system through `fs.<scheme>.impl` serves each path
 * through the SAM registered for it: reads and writes reach the store, and a denied write throws
 * the denial the SAM was registered with.
 */
class CredentialScopeFileSystemSuite {

  private def scopedConf(): Configuration = {
    val conf = new Configuration()
    conf.set("fs.file.impl", classOf[CredentialScopeFileSystem].getName)
    conf
  }

  @Test
  def clusterDefaultSAMRoundTripsThroughTheStore(): Unit = {
    val root = new Path(Files.createTempDirectory("ucs").toUri)
    SAMRegistry.registerDefaultSAM(root)
    val fs = FileSystem.newInstance(root.toUri, scopedConf())
    try {
      assertTrue(fs.isInstanceOf[CredentialScopeFileSystem])
      val file = new Path(root, "f")
      val out = fs.create(file, true)
      out.write("data".getBytes(StandardCharsets.UTF_8))
      out.close()
      val in = fs.open(file)
      val bytes = try in.readAllBytes() finally in.close()
      assertEquals("data", new String(bytes, StandardCharsets.UTF_8))
      assertEquals(Seq("f"), fs.listStatus(root).map(_.getPath.getName).toSeq)
    } finally {
      fs.close()
    }
  }

  @Test
  def deniedWritesThrowTheRegisteredDenial(): Unit = {
    val root = new Path(Files.createTempDirectory("ucs").toUri)
    val denial = new SecurityException("no MODIFY on the path")
    SAMRegistry.registerSAM(Read, root, ClusterDefaultSAM)
    SAMRegistry.registerSAM(Write, root, new PermissionDeniedSAM(denial))
    val fs = FileSystem.newInstance(root.toUri, scopedConf())
    try {
      assertEquals(0, fs.listStatus(root).length)
      assertSame(denial, assertThrows(classOf[SecurityException],
        () => fs.create(new Path(root, "f"), true)))
    } finally {
      fs.close()
    }
  }
}
