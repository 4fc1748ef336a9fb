/*
 * Checks DefaultTableOwnerAclClient, which wraps another client and filters what modify passes on.
 * RecordingAclClient keeps each batch it receives and may throw after recording. otherChange is a
 * modification of no specific kind. Only CreateSecurable and DropSecurable pass, in input order
 * and as one batch. An empty batch is still sent, and the wrapped client's exception does not
 * escape.
 */
package com.nortevik.sql.acl

import scala.collection.mutable.ArrayBuffer

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf

/**
 * With owner assignment enforced and table ACLs off, only the creation and drop of securables
 * reach the access control service, and its failures never fail the statement.
 */
class DefaultTableOwnerAclClientSuite {

  private class RecordingAclClient(fail: Boolean) extends AbstractNoOpAclClient {
    val received = ArrayBuffer[Seq[ModifyPermission]]()

    override def modify(modifications: Seq[ModifyPermission]): Unit = {
      received += modifications
      // Recording comes before the throw, so a failing call still counts as one received batch.
      if (fail) throw new IllegalStateException("service down")
    }
  }

  private val otherChange = new ModifyPermission {}

  @Test
  def onlyCreateAndDropAreForwarded(): Unit = {
    val service = new RecordingAclClient(fail = false)
    val create = CreateSecurable(Table("db", "t"))
    val drop = DropSecurable(Database("db"))
    new DefaultTableOwnerAclClient(service).modify(Seq(create, otherChange, drop))
    assertEquals(Seq(Seq(create, drop)), service.received.toSeq)
  }

  @Test
  def serviceIsCalledEvenWhenNothingPasses(): Unit = {
    val service = new RecordingAclClient(fail = false)
    new DefaultTableOwnerAclClient(service).modify(Seq(otherChange))
    assertEquals(Seq(Seq.empty), service.received.toSeq)
  }

  @Test
  def nonFatalServiceErrorsAreSwallowed(): Unit = {
    val service = new RecordingAclClient(fail = true)
    new DefaultTableOwnerAclClient(service).modify(Seq(CreateSecurable(Table("db", "t"))))
    assertEquals(1, service.received.size)
  }

  @Test
  def ownersReachTheConfiguredProvidersService(): Unit = {
    // SparkConf(false) ignores system properties, so only the provider key set here is seen.
    val conf = new SparkConf(false)
      .set("spark.databricks.acl.provider", classOf[InMemoryAclProvider].getName)
    val client = new DefaultTableOwnerAclClient(AclProvider.client(conf))
    client.modify(Seq(CreateSecurable(Table("db", "owned")), otherChange))
    // existingSecurables is read from the companion object. The create adds the table to that
    // JVM-wide state, and the drop removes it.
    assertTrue(InMemoryAclProvider.existingSecurables.contains(Table("db", "owned")))
    client.modify(Seq(DropSecurable(Table("db", "owned"))))
    assertFalse(InMemoryAclProvider.existingSecurables.contains(Table("db", "owned")))
  }

  @Test
  def withoutAProviderThereIsNoClient(): Unit = {
    val e = assertThrows(classOf[IllegalArgumentException],
      () => AclProvider.client(new SparkConf(false)))
    assertTrue(e.getMessage.contains("spark.databricks.acl.provider"))
  }
}
