package com.nortevik.sql

/**
 * Configurations that switch between an old and a new behaviour. SHOW ALL CONFIGS lists the
 * entries of this group; the code reads none of them yet, so it holds none.
 */
object BehaviorChangeConf
