package com.nortevik.sql.transaction.tahoe.sources

import org.apache.spark.sql.connector.read.streaming.{ReadLimit, ReadMaxFiles}

/** A limit on the bytes of the files a streaming source admits in one trigger. */
case class ReadMaxBytes(maxBytes: Long) extends ReadLimit

/** Both a byte limit and a file limit: a trigger ends at whichever is reached first. */
case class CompositeLimit(bytes: ReadMaxBytes, files: ReadMaxFiles) extends ReadLimit
