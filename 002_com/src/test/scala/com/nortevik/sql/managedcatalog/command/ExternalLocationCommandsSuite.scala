/*
 * Runs the external location and storage credential commands against one in-memory client, through
 * a test session whose managed catalog wraps that client. Credentials are added straight on the
 * client, and locations are then created, described, listed, renamed and dropped with the
 * commands. Each step reads back through the same client. Each test builds its names with a random
 * suffix, so tests never meet each other's locations or credentials.
 */
package com.nortevik.sql.managedcatalog.command

import java.nio.file.Files
import java.util.UUID

import com.nortevik.sql.managedcatalog.{
  CatalogServiceManagedCatalog,
  InMemoryManagedCatalogClient,
  UnityCatalogServiceException
}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.{ManagedCatalogTestSession, Row}
import org.apache.spark.sql.catalyst.analysis.{
  ExternalLocationAlreadyExistsException,
  NoSuchExternalLocationException,
  NoSuchStorageCredentialException
}

/**
 * The external location and storage credential commands: they go through the session's managed
 * catalog to the catalog service, which keeps the locations and credentials.
 */
class ExternalLocationCommandsSuite {

  /**
   * The single client that both the tests and the catalog use; a credential added on it here is
   * visible to the commands that follow.
   */
  private val client = new InMemoryManagedCatalogClient

  /** The managed catalog over the in-memory catalog service; no tables or pipelines are made. */
  private val catalog = new CatalogServiceManagedCatalog(client)

  /**
   * Each command's run gets this session, and that is how it reaches the catalog above.
   */
  private val spark = new ManagedCatalogTestSession(catalog)

  /** A name no other test of the JVM uses (the catalog service is shared). */
  private def newName(prefix: String): String =
    // A UUID without dashes is 32 hex digits, so the prefix "loc_" gives a 36-character name.
    prefix + UUID.randomUUID().toString.replace("-", "")

  @Test
  def externalLocationIsCreatedDescribedListedAndDropped(): Unit = {
    // The credential is made on the client, not by a command; the location refers to it by its
    // name.
    val credential = client.addStorageCredential(newName("cred_"), Some("local files"))
    val dir = Files.createTempDirectory("ext-loc")
    // A single 3-byte file gives the listing below exactly one row with a known size.
    Files.write(dir.resolve("part-0"), Array[Byte](1, 2, 3))
    val url = dir.toUri
    val name = newName("loc_")
    CreateExternalLocationCommand(name, url, credential.name, Some("landing"), ifNotExists = false,
      accessPoint = None).run(spark)

    // The pattern throws a MatchError unless describe gives exactly one row; its first four
    // columns are name, URL, credential and comment, in that order.
    val Seq(described) = DescribeExternalLocationCommand(name).run(spark)
    assertEquals(Seq(name, url.toString, credential.name, "landing"), described.toSeq.take(4))
    // SHOW with no pattern lists every location of the shared client, so only membership is
    // checked; with the name as pattern only that one comes back.
    assertTrue(ShowExternalLocationsCommand(None).run(spark).map(_.getString(0)).contains(name))
    assertEquals(Seq(name), ShowExternalLocationsCommand(Some(name)).run(spark).map(_.getString(0)))

    // Listing by URL with no credential and no limit works because the URL lies under the location
    // just made; the fourth column is not checked.
    val Seq(Row(path: String, fileName: String, size: Long, _)) =
      ListObjectsInExternalLocationCommand(url, None, None).run(spark)
    assertEquals(("part-0", 3L), (fileName, size))
    assertTrue(path.endsWith("/part-0"))

    val renamed = newName("loc_")
    // After the rename the old name no longer resolves, as the describe below shows.
    AlterExternalLocationNameCommand(name, renamed).run(spark)
    assertThrows(classOf[NoSuchExternalLocationException],
      () => DescribeExternalLocationCommand(name).run(spark))
    // The first drop removes it, the second with ifExists does nothing, and the third without
    // ifExists throws.
    DropExternalLocationCommand(renamed, ifExists = false, force = false).run(spark)
    DropExternalLocationCommand(renamed, ifExists = true, force = false).run(spark)
    assertThrows(classOf[NoSuchExternalLocationException],
      () => DropExternalLocationCommand(renamed, ifExists = false, force = false).run(spark))
  }

  @Test
  def externalLocationNeedsAnExistingCredentialAndAFreeName(): Unit = {
    val url = Files.createTempDirectory("ext-loc").toUri
    val name = newName("loc_")
    // The credential name is fresh, so it names no credential, and creation fails.
    assertThrows(classOf[NoSuchStorageCredentialException], () =>
      CreateExternalLocationCommand(name, url, newName("cred_"), None, ifNotExists = false, None)
        .run(spark))
    val credential = client.addStorageCredential(newName("cred_"))
    val create =
      CreateExternalLocationCommand(name, url, credential.name, None, ifNotExists = false, None)
    create.run(spark)
    // A copy with ifNotExists set passes over the existing name quietly, while the plain command
    // run a second time throws.
    create.copy(ifNotExists = true).run(spark)
    assertThrows(classOf[ExternalLocationAlreadyExistsException], () => create.run(spark))
  }

  @Test
  def listingOutsideAnyLocationNeedsACredential(): Unit = {
    val url = Files.createTempDirectory("no-loc").toUri
    // A fresh temp directory lies under no location, so with no credential given the listing has
    // nothing to use and throws.
    assertThrows(classOf[NoSuchExternalLocationException],
      () => ListObjectsInExternalLocationCommand(url, None, None).run(spark))
    val credential = client.addStorageCredential(newName("cred_"))
    // With a credential named, the empty directory lists as Nil; the limit of 10 is never reached.
    assertEquals(Nil,
      ListObjectsInExternalLocationCommand(url, Some(credential.name), Some(10)).run(spark))
  }

  @Test
  def credentialInUseIsDroppedOnlyWithForce(): Unit = {
    val credential = client.addStorageCredential(newName("cred_"), Some("shared"))
    val location = newName("loc_")
    CreateExternalLocationCommand(location, Files.createTempDirectory("ext-loc").toUri,
      credential.name, None, ifNotExists = false, None).run(spark)

    val renamed = newName("cred_")
    // The credential is renamed while a location uses it, and the location's credential column
    // follows the new name.
    AlterStorageCredentialNameCommand(credential.name, renamed).run(spark)
    assertEquals(Seq(renamed, "shared"),
      DescribeStorageCredentialCommand(renamed).run(spark).head.toSeq.take(2))
    assertEquals(renamed, DescribeExternalLocationCommand(location).run(spark).head.getString(2))
    assertEquals(Seq(renamed),
      ShowStorageCredentialsCommand(Some(renamed)).run(spark).map(_.getString(0)))

    // The location still uses the credential, so a drop without force is refused by the service.
    assertThrows(classOf[UnityCatalogServiceException],
      () => DropStorageCredentialCommand(renamed, ifExists = false, force = false).run(spark))
    // With force the credential is dropped despite the location; the ifExists drop after it does
    // nothing, and describe then finds no credential.
    DropStorageCredentialCommand(renamed, ifExists = false, force = true).run(spark)
    DropStorageCredentialCommand(renamed, ifExists = true, force = false).run(spark)
    assertThrows(classOf[NoSuchStorageCredentialException],
      () => DescribeStorageCredentialCommand(renamed).run(spark))
  }
}
