/*
 * Lists row index filter kinds, each with a fixed integer id from getId: 0 to 4, and -1 for
 * UNKNOWN.
 */
package com.nortevik.sql.io;

public enum RowIndexFilterType {
  IF_CONTAINED(0),
  IF_NOT_CONTAINED(1),
  CONSTANT_TRUE_VECTOR_FILTER(2),
  CONSTANT_FALSE_VECTOR_FILTER(3),
  MOD_SHARD(4),
  UNKNOWN(-1);

  private final int id;

  private RowIndexFilterType(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }
}
