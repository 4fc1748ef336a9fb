/*
 * Mixin that supplies two shared label strings, "v1" and "v2".
 */
package com.nortevik.sql.logging

trait DataSourceApiUsage {
  val apiV1 = "v1"
  val apiV2 = "v2"
}
