/*
 * Runs the catalog commands directly against one session over the in-memory catalog service. Each
 * test uses a fresh name from newName. describe turns the two-column rows of DESCRIBE CATALOG into
 * a map, so fields can be looked up by their label.
 */
package com.nortevik.sql.managedcatalog.command

import java.net.URI
import java.util.UUID

import com.nortevik.sql.managedcatalog.{
  CatalogServiceManagedCatalog,
  InMemoryManagedCatalogClient
}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.{ManagedCatalogTestSession, Row}
import org.apache.spark.sql.catalyst.analysis.{
  CatalogAlreadyExistsException,
  NoSuchCatalogException
}
import org.apache.spark.sql.catalyst.catalog.CatalogMetadata

/**
 * CREATE / DESCRIBE / COMMENT ON / DROP CATALOG: the commands go through the session's managed
 * catalog to the catalog service, which keeps the catalog.
 */
class CatalogCommandsSuite {

  /** The managed catalog over the in-memory catalog service; no tables or pipelines are made. */
  private val catalog = new CatalogServiceManagedCatalog(new InMemoryManagedCatalogClient)

  /**
   * The session's managed catalog is the field above, so catalog.catalogExists sees what the
   * commands did.
   */
  private val spark = new ManagedCatalogTestSession(catalog)

  /** A catalog name no other test of the JVM uses (the catalog service is shared). */
  private def newName(): String = "cat_" + UUID.randomUUID().toString.replace("-", "")

  private def describe(name: String, extended: Boolean): Map[String, String] =
    // Each row has to be two strings, or the match throws a MatchError. If a key appears twice,
    // toMap keeps the last value.
    DescribeCatalogCommand(name, extended).run(spark).map {
      case Row(key: String, value: String) => key -> value
    }.toMap

  @Test
  def createdCatalogIsDescribedCommentedAndDropped(): Unit = {
    val name = newName()
    val root = new URI("file:/tmp/catalog-commands-root")
    // Only the name, the comment and the storage root are set; the storage root appears only in
    // extended output.
    val metadata = CatalogMetadata(name, "sales data", storageRoot = Some(root))
    CreateCatalogCommand(metadata, None, None, ifNotExists = false).run(spark)
    val plain = describe(name, extended = false)
    // Plain output has exactly these three fields.
    assertEquals(Set("Catalog Name", "Comment", "Owner"), plain.keySet)
    assertEquals(name, plain("Catalog Name"))
    assertEquals("sales data", plain("Comment"))
    assertEquals(root.toString, describe(name, extended = true)("Storage Root"))

    // The new comment replaces the old one, as the next describe shows.
    CommentOnCatalogCommand(name, "renamed data").run(spark)
    assertEquals("renamed data", describe(name, extended = false)("Comment"))

    DropCatalogCommand(name, ifExists = false, cascade = false).run(spark)
    assertFalse(catalog.catalogExists(name))
  }

  @Test
  def existingCatalogFailsUnlessIfNotExists(): Unit = {
    val name = newName()
    val create = CreateCatalogCommand(CatalogMetadata(name, ""), None, None, ifNotExists = false)
    create.run(spark)
    // A second create with ifNotExists does nothing, but the same plain create run again throws.
    create.copy(ifNotExists = true).run(spark)
    assertThrows(classOf[CatalogAlreadyExistsException], () => create.run(spark))
  }

  @Test
  def missingCatalogFailsUnlessIfExists(): Unit = {
    val name = newName()
    // Dropping a missing name with ifExists does nothing. Without ifExists, both drop and describe
    // throw NoSuchCatalogException.
    DropCatalogCommand(name, ifExists = true, cascade = false).run(spark)
    assertThrows(classOf[NoSuchCatalogException],
      () => DropCatalogCommand(name, ifExists = false, cascade = false).run(spark))
    assertThrows(classOf[NoSuchCatalogException],
      () => DescribeCatalogCommand(name, isExtended = false).run(spark))
  }
}
