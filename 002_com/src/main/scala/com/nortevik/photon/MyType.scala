/*
 * The annotation makes Spark encode this class through MyTypeUDT.
 */
package com.nortevik.photon

import org.apache.spark.sql.types._

@SQLUserDefinedType(udt = classOf[MyTypeUDT])
private[photon] case class MyType(a: Long, b: String)
