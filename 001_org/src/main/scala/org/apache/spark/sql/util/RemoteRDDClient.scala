package org.apache.spark.sql.util

/**
 * The client side of a remote session, as a serializer built by `ProtoSerializer.forClient` holds
 * it.
 */
trait RemoteRDDClient
