package com.nortevik.sql.acl

import org.apache.spark.sql.{Row, SparkSession}

/**
 * REPAIR PRIVILEGES ON securable: the access control service forgets the permissions and the owner
 * it keeps for the securable, as it does when the securable is dropped. This cleans up after an
 * object that was dropped or replaced without the service being told.
 */
case class CleanPermissionsCommand(aclClient: AclClient, securable: Securable)
  extends AclCommand {
  override def getSecurables(): Seq[Securable] = Seq(securable)

  override def run(sparkSession: SparkSession): Seq[Row] = {
    aclClient.modify(Seq(DropSecurable(securable)))
    Nil
  }
}
