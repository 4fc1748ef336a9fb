/*
 * Holds a function's UUID; as a case class, two instances are equal exactly when their UUIDs
 * match.
 */
package com.nortevik.sql.managedcatalog

import java.util.UUID

case class ProtoFunctionDependentId(function_id: UUID)
