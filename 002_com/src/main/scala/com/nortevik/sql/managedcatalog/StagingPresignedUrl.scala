package com.nortevik.sql.managedcatalog

/**
 * A Staging Presigned URL is a URL than can be used reference data in a staging location for put,
 * get, head and delete operations.
 * @param url The presigned URL with the authentication token embedded.
 * @param headers Extra headers that must be sent with the HTTP request used to make the
 *                request against the presigned URL
 * @param expirationTime The UTC timestamp in milliseconds when the presigned URL will expire.
 */
case class StagingPresignedUrl(url: String, headers: Map[String, String], expirationTime: Long)
