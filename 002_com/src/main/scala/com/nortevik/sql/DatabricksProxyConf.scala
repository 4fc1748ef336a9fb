package com.nortevik.sql

/**
 * Configurations of the proxy in front of the cluster. SHOW ALL CONFIGS lists the entries of this
 * group; the code reads none of them yet, so it holds none.
 */
object DatabricksProxyConf
