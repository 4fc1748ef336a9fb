/*
 * Marker trait with no members for a resource that a delegating file system is bound to.
 */
package com.nortevik.sql.acl.fs

trait DelegatingFileSystemResource
