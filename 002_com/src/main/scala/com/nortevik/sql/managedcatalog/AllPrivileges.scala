package com.nortevik.sql.managedcatalog

/**
 * A single shared instance; the text passed to Privilege contains a space, so it is not one bare
 * word.
 */
case object AllPrivileges extends Privilege("ALL PRIVILEGES")
