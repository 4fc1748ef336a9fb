package com.nortevik.sql.managedcatalog.command

import com.nortevik.sql.managedcatalog.{Privilege, Securable}

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.types.StringType

/**
 * A permission command on a securable of the managed catalog, run by the catalog service.
 */
sealed trait AclCommandV2 extends ManagedCatalogCommand {
  def securable: Securable
}

/** GRANT on a securable of the managed catalog. */
case class GrantPermissionsCommandV2(
    securable: Securable,
    principal: String,
    privileges: Seq[Privilege]) extends AclCommandV2 {
  override def run(sparkSession: SparkSession): Seq[Row] = {
    managedCatalog(sparkSession).addPermissions(principal, securable, privileges.toSet)
    Nil
  }
}

/** REVOKE on a securable of the managed catalog. */
case class RevokePermissionsCommandV2(
    securable: Securable,
    principal: String,
    privileges: Seq[Privilege]) extends AclCommandV2 {
  override def run(sparkSession: SparkSession): Seq[Row] = {
    managedCatalog(sparkSession).revokePermissions(principal, securable, privileges.toSet)
    Nil
  }
}

/** ALTER ... OWNER TO on a securable of the managed catalog. */
case class ChangeOwnerCommandV2(securable: Securable, owner: String) extends AclCommandV2 {
  override def run(sparkSession: SparkSession): Seq[Row] = {
    managedCatalog(sparkSession).changeSecurableOwner(securable, owner)
    Nil
  }
}

/**
 * SHOW GRANTS on a securable of the managed catalog: one row for each privilege of each principal
 * (the current user when the statement names none).
 */
case class ShowPermissionsCommandV2(securable: Securable, principal: Option[String])
  extends AclCommandV2 {

  override val output: Seq[Attribute] = Seq(
    AttributeReference("Principal", StringType, nullable = false)(),
    AttributeReference("ActionType", StringType, nullable = false)(),
    AttributeReference("ObjectType", StringType, nullable = false)(),
    AttributeReference("ObjectKey", StringType, nullable = false)())

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val permissions = managedCatalog(sparkSession).getPermissions(principal, securable)
    for {
      assignment <- permissions.privilegeAssignments
      privilege <- assignment.privileges
    } yield Row(assignment.principal, privilege.toString, securable.typeName, securable.name)
  }
}
