package com.nortevik.sql.managedcatalog

/**
 * Each privilege is a singleton case object, so matches and equality compare the object itself
 * rather than its space-separated name string.
 */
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
