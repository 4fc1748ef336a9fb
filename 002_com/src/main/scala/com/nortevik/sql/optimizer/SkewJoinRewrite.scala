package com.nortevik.sql.optimizer

object SkewJoinRewrite {

  /** The name prefix of the key columns that the skew join rewrite adds to a join's sides. */
  val GENERATED_KEY_PREFIX = "__skew_join_key_"
}
