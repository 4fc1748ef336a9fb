package com.nortevik.sql.acl

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.types.StringType

/**
 * A command of table access control: it changes or shows the permissions on securables of the
 * legacy catalog through the access control service.
 */
trait AclCommand extends LeafRunnableCommand {
  protected val aclClient: AclClient

  /** The securables the command acts on. */
  def getSecurables(): Seq[Securable]
}

/** GRANT on a securable of the legacy catalog. */
case class GrantPermissionsCommand(aclClient: AclClient, permissions: Seq[Permission])
  extends AclCommand {
  override def getSecurables(): Seq[Securable] = permissions.map(_.securable)

  override def run(sparkSession: SparkSession): Seq[Row] = {
    aclClient.modify(permissions.map(GrantPermission))
    Nil
  }
}

/** REVOKE on a securable of the legacy catalog. */
case class RevokePermissionsCommand(aclClient: AclClient, permissions: Seq[Permission])
  extends AclCommand {
  override def getSecurables(): Seq[Securable] = permissions.map(_.securable)

  override def run(sparkSession: SparkSession): Seq[Row] = {
    aclClient.modify(permissions.map(RevokePermission))
    Nil
  }
}

/** DENY on a securable of the legacy catalog. */
case class DenyPermissionsCommand(aclClient: AclClient, permissions: Seq[Permission])
  extends AclCommand {
  override def getSecurables(): Seq[Securable] = permissions.map(_.securable)

  override def run(sparkSession: SparkSession): Seq[Row] = {
    aclClient.modify(permissions.map(DenyPermission))
    Nil
  }
}

/** ALTER ... OWNER TO on a securable of the legacy catalog. */
case class ChangeOwnerCommand(aclClient: AclClient, securable: Securable, owner: NamedPrincipal)
  extends AclCommand {
  override def getSecurables(): Seq[Securable] = Seq(securable)

  override def run(sparkSession: SparkSession): Seq[Row] = {
    aclClient.modify(Seq(ChangeOwner(securable, owner)))
    Nil
  }
}

/**
 * SHOW GRANTS on a securable of the legacy catalog: the permissions the service reports on it, of
 * the given principal or of every principal.
 */
case class ShowPermissionsCommand(
    aclClient: AclClient,
    principal: Option[NamedPrincipal],
    securable: Securable) extends AclCommand {
  override def getSecurables(): Seq[Securable] = Seq(securable)

  override val output: Seq[Attribute] = Seq(
    AttributeReference("Principal", StringType, nullable = false)(),
    AttributeReference("ActionType", StringType, nullable = false)(),
    AttributeReference("ObjectType", StringType, nullable = false)(),
    AttributeReference("ObjectKey", StringType, nullable = false)())

  override def run(sparkSession: SparkSession): Seq[Row] = {
    aclClient.getPermissions()
      .filter(p => p.securable == securable && principal.forall(_ == p.principal))
      .map(p => Row(p.principal.name, p.action.name, objectType, securable.v2SecurableName))
  }

  private def objectType: String = securable match {
    case Catalog => "CATALOG"
    case _: Database => "DATABASE"
    case _: Table => "TABLE"
    case _: Function => "FUNCTION"
    case AnonymousFunction => "ANONYMOUS_FUNCTION"
    case AnyFile => "ANY_FILE"
    case _ => securable.getClass.getSimpleName
  }
}
