package com.nortevik.sql.expressions

import com.nortevik.service.SecretUtilsImpl

import org.apache.spark.sql.catalyst.expressions.{Ascending, Attribute, AttributeReference, SortOrder}
import org.apache.spark.sql.catalyst.plans.logical.LeafNode
import org.apache.spark.sql.types.StringType

/**
 * The table function `list_secrets()`: the scope and key of every secret the caller can read from
 * the secrets service, sorted by scope and key. [[com.nortevik.sql.execution.ListSecretsExec]]
 * runs it.
 */
case class ListSecrets(output: Seq[Attribute]) extends LeafNode {

  def this() = this(Seq(
    AttributeReference("scope", StringType, nullable = false)(),
    AttributeReference("key", StringType, nullable = false)()))

  override def outputOrdering: Seq[SortOrder] = output.map(SortOrder(_, Ascending))

  /** The (scope, key) pairs, listed from the secrets service once. */
  @transient lazy val scopesAndKeys: Seq[(String, String)] =
    SecretUtilsImpl.listScopes().flatMap { scope =>
      SecretUtilsImpl.list(scope.name).map(secret => (scope.name, secret.key))
    }.sorted

  def numElements: Int = scopesAndKeys.size
}
