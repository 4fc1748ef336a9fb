// Stands in for the table access control service: a provider whose client keeps, in memory for as
// long as the JVM runs, the securables that were created and not dropped since. Named by
// `spark.databricks.acl.provider=com.nortevik.sql.acl.InMemoryAclProvider`.
package com.nortevik.sql.acl

import scala.collection.mutable

import org.apache.spark.SparkConf

class InMemoryAclProvider extends AclProvider {
  override def client(conf: SparkConf): AclClient = InMemoryAclProvider.Client
}

object InMemoryAclProvider {

  /** The securables created and not dropped since, in the order they were created. */
  private val securables = mutable.LinkedHashSet[Securable]()

  def existingSecurables: Seq[Securable] = securables.synchronized(securables.toList)

  object Client extends AbstractNoOpAclClient {
    override def modify(modifications: Seq[ModifyPermission]): Unit = securables.synchronized {
      modifications.foreach {
        case CreateSecurable(securable) => securables += securable
        case DropSecurable(securable) => securables -= securable
        case _ =>
      }
    }
  }
}
