package com.nortevik.sql.managedcatalog

/**
 * The operation that temporary credentials for a storage path are asked for.
 */
sealed trait PathOperation

/** Reading files under the path. */
case object ReadPathOperation extends PathOperation

/** Reading and writing files under the path. */
case object WritePathOperation extends PathOperation

/** Creating a table at the path. */
case object CreateTablePathOperation extends PathOperation
