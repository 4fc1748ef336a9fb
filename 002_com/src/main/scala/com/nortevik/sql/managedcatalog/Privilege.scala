package com.nortevik.sql.managedcatalog

import java.util.Locale

/**
 * Not abstract, so fromString can build unknown privileges; equals is inherited, so two of those
 * with one name are unequal.
 */
sealed class Privilege(name: String) {
  override def toString: String = name

}

case object Select extends Privilege("SELECT")
case object Create extends Privilege("CREATE")
case object Modify extends Privilege("MODIFY")
case object Usage extends Privilege("USAGE")
case object Execute extends Privilege("EXECUTE")
case object ReadFiles extends Privilege("READ FILES")
case object WriteFiles extends Privilege("WRITE FILES")
case object ReadVolume extends Privilege("READ VOLUME")

object Privilege {
  val metastorePrivileges: Set[Privilege] =
    Set(CreateCatalog, CreateExternalLocation,
      CreateStorageCredential, CreateShare, CreateRecipient, CreateProvider)
  val storageLocationPrivileges: Set[Privilege] =
    Set(CreateTable, CreateExternalVolume, ReadFiles, WriteFiles)
  private val volumeRelatedPrivileges: Set[Privilege] =
    Set(CreateVolume, CreateExternalVolume, ReadVolume, WriteVolume)

  /**
   * Only privileges in this set parse to their shared object; any other name parses to a fresh
   * instance.
   */
  val allPrivileges: Set[Privilege] = Set(Select, Create, Modify, Usage, Execute) ++
    storageLocationPrivileges ++ metastorePrivileges ++ volumeRelatedPrivileges

  // Unknown names yield a new, non-canonical privilege with the upper-cased name.
  def fromString(name: String): Privilege = {
    val upperName = name.toUpperCase(Locale.ROOT)
    // "read files" parses to ReadFiles.
    allPrivileges.find(_.toString == upperName).getOrElse(new Privilege(upperName))
  }
}
