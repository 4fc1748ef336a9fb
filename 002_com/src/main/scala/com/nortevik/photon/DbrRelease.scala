/*
 * Enumerates DbrRelease values; Enumeration assigns ids in declaration order, starting from zero.
 */
package com.nortevik.photon

object DbrRelease extends Enumeration {
  type DbrRelease = Value
  val Unimplemented, Dbr8_3, Dbr8_4, Dbr9_0, Dbr9_1, Dbr10_0, Dbr10_1, Dbr10_4, Dbr10_5,
    Dbr11_1, Dbr11_2, Dbr11_3, Dbr12_0, Dbr12_1, Dbr12_2 = Value
}
