package com.nortevik.sql.transaction.tahoe.commands

/**
 * Whether a MERGE must write the change data of a deleted target row once only: `enabled` when
 * some target row matched more than one source row and the table records change data;
 * `includesInserts` when the merge also inserts rows.
 */
case class DeduplicateCDFDeletes(enabled: Boolean, includesInserts: Boolean)
