/*
 * Pairs a SQL type name string with a DbrRelease enumeration value.
 */
package com.nortevik.photon

import com.nortevik.photon.DbrRelease.DbrRelease

case class DataTypeMetadata(sqlType: String, release: DbrRelease)
