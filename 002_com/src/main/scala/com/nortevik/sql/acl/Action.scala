package com.nortevik.sql.acl

/**
 * A privilege that table access control grants on a securable.
 */
sealed abstract class Action(val name: String)

object Action {
  case object Select extends Action("SELECT")

  case object Modify extends Action("MODIFY")

  case object ReadMetadata extends Action("READ_METADATA")

  case object Create extends Action("CREATE")

  case object CreateNamedFunction extends Action("CREATE_NAMED_FUNCTION")

  case object Usage extends Action("USAGE")

  case object Own extends Action("OWN")

  case object UnfilteredAccess extends Action("UNFILTERED_ACCESS")

  /** The actions that read or write the data or metadata of an object. */
  val allIOActions: Set[Action] = Set(Select, Modify, ReadMetadata)

  /** The actions that create objects in a database. */
  val allCatalogActions: Set[Action] = Set(Create, CreateNamedFunction)

  /** The actions that a statement may grant, revoke or deny (ownership is changed apart). */
  val allActions: Set[Action] =
    allIOActions ++ allCatalogActions ++ Set(Usage, UnfilteredAccess)
}

/** A grant of one action on one securable to one principal. */
case class Permission(principal: NamedPrincipal, action: Action, securable: Securable)

/**
 * The permissions of the current user, as the access control service reports them: an admin may
 * do anything; anyone else may do what `privileges` grants on each securable.
 */
case class PermissionChecker(
    isAdmin: Boolean,
    privileges: Map[Securable, Set[Action]] = Map.empty) {

  def hasAction(securable: Securable, action: Action): Boolean =
    isAdmin || privileges.get(securable).exists(_.contains(action))

  /** Whether the user may use the objects of the database. */
  def canUse(database: Database): Boolean = hasAction(database, Action.Usage)
}
