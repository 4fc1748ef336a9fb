/*
 * Holds a table's UUID; as a case class, it compares and hashes by that UUID.
 */
package com.nortevik.sql.managedcatalog

import java.util.UUID

case class ProtoTableDependentId(table_id: UUID)
