/*
 * Tests volume paths and the file system of the `uc-volumes` scheme. Most tests register Read and
 * Write SAMs for a fresh `dbfs:/Volumes/c/s/<volume>` path in the singleton SAMRegistry and then
 * build a file system for a `uc-volumes:` URI from the runtime's Hadoop defaults. They check that
 * writes land under the registered cloud root and list back in `uc-volumes:` form, that a
 * schema-level path or a volume without a volume SAM is refused, that a refusal does not break
 * later lookups, and that globbing a missing file gives null. A cluster test reads a catalog
 * volume by its `dbfs:` path, and the last tests map VolumePath values between public, internal
 * and cloud forms.
 */
package com.nortevik.sql.acl.fs.volumes

import java.net.URI
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}
import java.util.UUID

import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.unity.{ClusterDefaultSAM, Read, SAMRegistry, VolumeSAM, Write}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.{DatabricksSparkSession, UnityCatalogTestSession}

/**
 * Volume paths (`dbfs:/Volumes/<catalog>/<schema>/<volume>/<path>`) and the `uc-volumes` file
 * system, which the runtime's settings map to [[UCVolumesFileSystem]]: it serves a volume path from
 * the cloud root of the volume that was registered for it. A session reads a volume by its `dbfs:`
 * path.
 */
class UCVolumesFileSystemSuite {

  /** The Hadoop settings the runtime starts with. */
  private def runtimeHadoopConf(): Configuration = {
    // Only keys under `spark.hadoop.` are copied, without that prefix: a key "spark.hadoop.x.y"
    // becomes "x.y" and every other key is skipped.
    val conf = new Configuration()
    DatabricksSparkSession.DEFAULT_CONFS.foreach { case (k, v) =>
      if (k.startsWith("spark.hadoop.")) conf.set(k.stripPrefix("spark.hadoop."), v)
    }
    conf
  }

  @Test
  def volumeFileSystemWritesAndListsUnderTheVolumeRoot(): Unit = {
    val root = Files.createTempDirectory("volume-root")
    // A random name keeps each test's registration apart from the other tests' registrations in
    // the shared registry, and from earlier runs in the same JVM.
    val volume = s"v${UUID.randomUUID().toString.replace("-", "")}"
    val sam = new VolumeSAM(UUID.randomUUID(), new Path(root.toUri), None, None)
    // The SAMs are registered for the public `dbfs:` path while the file system is reached by the
    // internal `uc-volumes:` path; the mapping between the two forms is checked in
    // volumePathsMapToTheVolumeCloudRootAndBack.
    SAMRegistry.registerSAM(Read, new Path(s"dbfs:/Volumes/c/s/$volume"), sam)
    SAMRegistry.registerSAM(Write, new Path(s"dbfs:/Volumes/c/s/$volume"), sam)

    val fs =
      FileSystem.newInstance(new URI(s"uc-volumes:/Volumes/c/s/$volume"), runtimeHadoopConf())
    assertTrue(fs.isInstanceOf[UCVolumesFileSystem])
    val file = new Path(s"uc-volumes:/Volumes/c/s/$volume/d/f.txt")
    val out = fs.create(file)
    out.write("hello".getBytes(StandardCharsets.UTF_8))
    out.close()

    // The file is read straight from local disk, proving the bytes landed under the volume's root
    // and not under a path named after the volume.
    assertEquals("hello",
      new String(Files.readAllBytes(root.resolve("d/f.txt")), StandardCharsets.UTF_8))
    // Listed paths come back in `uc-volumes:` form, equal to the path that was written, not as the
    // cloud path.
    val listed = fs.listStatus(new Path(s"uc-volumes:/Volumes/c/s/$volume/d")).map(_.getPath)
    assertEquals(Seq(file.toString), listed.map(_.toString).toSeq)
    fs.close()
  }

  @Test
  def readFilesReadsAVolumeByItsDbfsPath(): Unit = {
    // Permission enforcement, credential scope and volumes are all switched on, so the read below
    // takes the volume path through the catalog.
    val spark = UnityCatalogTestSession.startCluster("UCVolumesFileSystemSuite",
      "spark.databricks.unityCatalog.enforce.permissions" -> "true",
      "spark.databricks.unityCatalog.credentialScope.enabled" -> "true",
      "spark.databricks.unityCatalog.volumes.enabled" -> "true")
    try {
      val catalog = UnityCatalogTestSession.createCatalog(spark)
      spark.sql(s"CREATE VOLUME $catalog.s.vol")
      // The storage location is a plain local path here, so it is used directly as a directory on
      // disk.
      val root = spark.sharedState.managedCatalogClient.getVolume(catalog, "s", "vol")
        .storageLocation.get
      // `createDirectories` lets the CSV be written whether or not the volume's directory already
      // exists.
      val csv = Files.createDirectories(Paths.get(root)).resolve("a.csv")
      Files.write(csv, "id\n1\n2\n".getBytes(StandardCharsets.UTF_8))
      // With the header on, `id` is read as a column, and its values are compared as strings.
      val rows = spark.sql(s"SELECT id FROM read_files('dbfs:/Volumes/$catalog/s/vol/', " +
        "map('format', 'csv', 'header', 'true')) ORDER BY id")
      assertEquals(Seq("1", "2"), rows.collect().map(_.get(0).toString).toSeq)
    } finally {
      // Stopped in `finally`, so a failed read does not leave the cluster running for other
      // suites.
      UnityCatalogTestSession.stopCluster()
    }
  }

  @Test
  def onlyAFullVolumePathRegisteredAsAVolumeCanBeServed(): Unit = {
    // `/Volumes/c/s` names a catalog and schema but no volume, so it cannot be served.
    val fs = FileSystem.newInstance(new URI("uc-volumes:/Volumes/c/s"), runtimeHadoopConf())
    assertThrows(classOf[IllegalArgumentException],
      () => fs.getFileStatus(new Path("uc-volumes:/Volumes/c/s")))

    val volume = s"v${UUID.randomUUID().toString.replace("-", "")}"
    // The volume is registered with the cluster default SAM, not a volume SAM, so access is
    // refused with the message checked below.
    SAMRegistry.registerSAM(Read, new Path(s"dbfs:/Volumes/c/s/$volume"), ClusterDefaultSAM)
    SAMRegistry.registerSAM(Write, new Path(s"dbfs:/Volumes/c/s/$volume"), ClusterDefaultSAM)
    val other = FileSystem.newInstance(new URI("uc-volumes:/Volumes"), runtimeHadoopConf())
    val e = assertThrows(classOf[IllegalArgumentException],
      () => other.getFileStatus(new Path(s"uc-volumes:/Volumes/c/s/$volume/x")))
    assertTrue(e.getMessage.contains("Cannot access the UC Volume path"))
  }

  @Test
  def aRejectedSchemaPathDoesNotStopALaterVolumePath(): Unit = {
    val root = Files.createTempDirectory("volume-root")
    val volume = s"v${UUID.randomUUID().toString.replace("-", "")}"
    val sam = new VolumeSAM(UUID.randomUUID(), new Path(root.toUri), None, None)
    SAMRegistry.registerSAM(Read, new Path(s"dbfs:/Volumes/c/s/$volume"), sam)
    SAMRegistry.registerSAM(Write, new Path(s"dbfs:/Volumes/c/s/$volume"), sam)
    Files.write(root.resolve("f.txt"), Array[Byte](1, 2, 3))
    // The same instance that refuses the schema path must still serve the volume file afterwards;
    // its length, 3, is the three bytes written above.
    val fs = FileSystem.newInstance(new URI("uc-volumes:/Volumes/c/s"), runtimeHadoopConf())
    assertThrows(classOf[IllegalArgumentException],
      () => fs.getFileStatus(new Path("uc-volumes:/Volumes/c/s")))
    assertEquals(3L, fs.getFileStatus(new Path(s"uc-volumes:/Volumes/c/s/$volume/f.txt")).getLen)
  }

  @Test
  def globbingAMissingVolumePathFindsNothing(): Unit = {
    val volume = s"v${UUID.randomUUID().toString.replace("-", "")}"
    val sam = new VolumeSAM(UUID.randomUUID(),
      new Path(Files.createTempDirectory("volume-root").toUri), None, None)
    SAMRegistry.registerSAM(Read, new Path(s"dbfs:/Volumes/c/s/$volume"), sam)
    SAMRegistry.registerSAM(Write, new Path(s"dbfs:/Volumes/c/s/$volume"), sam)
    val fs = FileSystem.newInstance(new URI("uc-volumes:/Volumes"), runtimeHadoopConf())
    // The path has no glob characters and does not exist, so `globStatus` returns null rather than
    // an empty array.
    assertNull(fs.globStatus(new Path(s"uc-volumes:/Volumes/c/s/$volume/missing")))
  }

  @Test
  def volumePathsMapToTheVolumeCloudRootAndBack(): Unit = {
    val path = VolumePath.fromPublicHadoopPath(new Path("dbfs:/Volumes/c/s/v/a/b"))
    assertTrue(path.isFullVolumePath)
    assertEquals(new Path("s3://b/r/a/b"), path.toCloudPath(new Path("s3://b/r")))
    assertEquals(new Path("uc-volumes:/Volumes/c/s/v/a/b"), path.toInternalHadoopPath())

    val root = path.volumeRootPath
    // A cloud path equal to the root, even with a trailing slash, maps back to the volume root,
    // and a path below the root maps back to the full volume path.
    assertEquals(root, VolumePath.fromCloudPath(new Path("s3://b/r/"), new Path("s3://b/r"), root))
    assertEquals(
      path, VolumePath.fromCloudPath(new Path("s3://b/r/a/b"), new Path("s3://b/r"), root))
    assertEquals(new Path("s3://b/r"), root.toCloudPath(new Path("s3://b/r")))
  }

  @Test
  def partialVolumePaths(): Unit = {
    // A path without a scheme is accepted as a public path here as well.
    assertTrue(VolumePath.fromPublicHadoopPath(new Path("dbfs:/Volumes")).isRootVolumesPath)
    assertTrue(VolumePath.fromPublicHadoopPath(new Path("/Volumes/c")).isCatalogVolumePath)
    val schema = VolumePath.fromPublicHadoopPath(new Path("dbfs:/Volumes/c/s"))
    assertTrue(schema.isSchemaVolumePath)
    // A schema path names no volume, so it has no cloud root to map onto.
    assertThrows(classOf[IllegalArgumentException], () => schema.toCloudPath(new Path("s3://b/r")))
    // The two paths share a catalog and schema but name the volumes v1 and v2.
    assertFalse(VolumePath.refersSameVolume(
      VolumePath.fromPublicHadoopPath(new Path("dbfs:/Volumes/c/s/v1/x")),
      VolumePath.fromPublicHadoopPath(new Path("dbfs:/Volumes/c/s/v2/x"))))
  }

  @Test
  def otherPathsAreRejected(): Unit = {
    // The path is not under `/Volumes`, so it is rejected as an argument and not by an assertion.
    assertThrows(classOf[IllegalArgumentException],
      () => VolumePath.fromPublicHadoopPath(new Path("dbfs:/tmp/c/s/v")))
    // The internal scheme is not accepted where the public one is expected, nor the reverse.
    assertThrows(classOf[AssertionError],
      () => VolumePath.fromPublicHadoopPath(new Path("uc-volumes:/Volumes/c/s/v")))
    assertThrows(classOf[AssertionError],
      () => VolumePath.fromInternalHadoopPath(new Path("dbfs:/Volumes/c/s/v")))
  }
}
