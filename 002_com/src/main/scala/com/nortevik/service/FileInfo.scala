/*
 * Listing entry produced by ls, holding the entry's size and modification time.
 */
package com.nortevik.service

case class FileInfo(path: String, name: String, size: Long, modificationTime: Long)
