package com.nortevik.sql.acl.fs

import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.nortevik.unity.{ClusterDefaultSAM, ExternalLocationSAM, PermissionDeniedSAM, Read}
import com.nortevik.unity.{SAMRegistry, Write}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.UnityCatalogTestSession

/**
 * A scheme mapped to the credential scope file system through `fs.<scheme>.impl` serves each path
 * through the SAM registered for it: reads and writes reach the store, and a denied write throws
 * the denial the SAM was registered with. A cluster with the catalog's credential scope on maps the
 * schemes its storage may use so.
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
  def relativeWritesResolveAgainstTheWorkingDirectory(): Unit = {
    val root = new Path(Files.createTempDirectory("ucs").toUri)
    SAMRegistry.registerSAM(Read, root, ClusterDefaultSAM)
    SAMRegistry.registerSAM(Write, root, ExternalLocationSAM(false, None, None))
    val fs = FileSystem.newInstance(root.toUri, scopedConf())
    try {
      fs.setWorkingDirectory(new Path(root, "dir"))
      fs.create(new Path("relative-write"), true).close()
      assertTrue(fs.exists(new Path(root, "dir/relative-write")))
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

  @Test
  def aCredentialScopeClusterServesItsSchemesThroughTheScope(): Unit = {
    val dir = new Path(Files.createTempDirectory("ucs").toUri)
    // The JVM caches one file system a scheme, whatever the settings it was built with: closing
    // it drops it, so the cluster builds its own, and the other tests theirs again.
    UnityCatalogTestSession.stopCluster()
    FileSystem.get(dir.toUri, new Configuration()).close()
    val spark = UnityCatalogTestSession.startCluster("CredentialScopeFileSystemSuite",
      "spark.databricks.unityCatalog.credentialScope.enabled" -> "true",
      "spark.databricks.unityCatalog.credentialScope.fileSchemes" -> "file")
    val conf = spark.sessionState.newHadoopConf()
    try {
      assertTrue(dir.getFileSystem(conf).isInstanceOf[CredentialScopeFileSystem])
      spark.range(3).write.parquet(new Path(dir, "p").toString)
      assertEquals(3L, spark.sql(s"SELECT count(*) FROM parquet.`$dir/p`").head.getLong(0))
      // The file system cached for the scheme's root serves a path below it by that path's SAMs.
      val denied = new Path(dir, "denied")
      SAMRegistry.registerSAM(Read, denied, ClusterDefaultSAM)
      SAMRegistry.registerSAM(Write, denied, new PermissionDeniedSAM(new SecurityException("no")))
      assertThrows(classOf[SecurityException],
        () => spark.range(2).write.parquet(new Path(denied, "out").toString))
    } finally {
      dir.getFileSystem(conf).close()
      UnityCatalogTestSession.stopCluster()
    }
  }
}
