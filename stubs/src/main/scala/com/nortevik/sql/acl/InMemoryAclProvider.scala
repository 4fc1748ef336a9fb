// Stands in for the table access control service: a provider whose client keeps, in memory for as
// long as the JVM runs, the securables that were created and not dropped since, and the permissions
// granted and denied on them. The service here knows no users: it reports every permission that is
// granted and not denied as the current user's. Named by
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

  /** The permissions granted, and those denied, in the order they were given. */
  private val granted = mutable.LinkedHashSet[Permission]()
  private val denied = mutable.LinkedHashSet[Permission]()

  def existingSecurables: Seq[Securable] = securables.synchronized(securables.toList)

  object Client extends AbstractNoOpAclClient {
    override def modify(modifications: Seq[ModifyPermission]): Unit = securables.synchronized {
      modifications.foreach {
        case CreateSecurable(securable) => securables += securable
        case DropSecurable(securable) =>
          securables -= securable
          Seq(granted, denied).foreach(_.retain(_.securable != securable))
        case GrantPermission(permission) => granted += permission
        case RevokePermission(permission) => Seq(granted, denied).foreach(_ -= permission)
        case DenyPermission(permission) => denied += permission
        case _ =>
      }
    }

    override def getPermissions(): Seq[Permission] =
      securables.synchronized((granted -- denied).toList)
  }
}
