/*
 * Models catalog privileges as a sealed class whose string form is the SQL keyword text, with one
 * case object per known privilege, grouped into scope sets. Privilege.fromString upper-cases its
 * input and matches it against allPrivileges, so a case object is found by name only if it is
 * listed in that set.
 */
package com.nortevik.sql.managedcatalog

import java.util.Locale

/**
 * Not a case class, so equality is by reference: two privileges built by fromString for the same
 * unknown name are not equal.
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

case object WriteVolume extends Privilege("WRITE VOLUME")

case object CreateTable extends Privilege("CREATE TABLE")

case object CreateMount extends Privilege("CREATE MOUNT")

case object CreateCatalog extends Privilege("CREATE CATALOG")

case object CreateExternalLocation extends Privilege("CREATE EXTERNAL LOCATION")

case object CreateStorageCredential extends Privilege("CREATE STORAGE CREDENTIAL")

case object CreateVolume extends Privilege("CREATE VOLUME")

case object CreateExternalVolume extends Privilege("CREATE EXTERNAL VOLUME")

case object CreateShare extends Privilege("CREATE SHARE")

case object CreateRecipient extends Privilege("CREATE RECIPIENT")

case object CreateProvider extends Privilege("CREATE PROVIDER")

case object AllPrivileges extends Privilege("ALL PRIVILEGES")

object Privilege {
  val metastorePrivileges: Set[Privilege] =
    Set(CreateCatalog, CreateExternalLocation,
      CreateStorageCredential, CreateShare, CreateRecipient, CreateProvider)
  val storageLocationPrivileges: Set[Privilege] =
    Set(CreateTable, CreateExternalVolume, ReadFiles, WriteFiles)
  /**
   * CreateExternalVolume is also in storageLocationPrivileges; the union in allPrivileges keeps
   * one copy.
   */
  private val volumeRelatedPrivileges: Set[Privilege] =
    Set(CreateVolume, CreateExternalVolume, ReadVolume, WriteVolume)

  val allPrivileges: Set[Privilege] = Set(Select, Create, Modify, Usage, Execute) ++
    storageLocationPrivileges ++ metastorePrivileges ++ volumeRelatedPrivileges ++
    Set(CreateMount, AllPrivileges)

  // Unknown names yield a new, non-canonical privilege with the upper-cased name.
  def fromString(name: String): Privilege = {
    // Locale.ROOT makes upper-casing independent of the JVM default locale.
    val upperName = name.toUpperCase(Locale.ROOT)
    // For example, "read files" becomes "READ FILES" and returns ReadFiles, while "read_files"
    // returns a new Privilege named "READ_FILES".
    allPrivileges.find(_.toString == upperName).getOrElse(new Privilege(upperName))
  }
}
