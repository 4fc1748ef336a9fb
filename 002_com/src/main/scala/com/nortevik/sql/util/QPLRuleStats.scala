/*
 * Records one rule's total time in nanoseconds, plus its total and effective invocation counts.
 */
package com.nortevik.sql.util

case class QPLRuleStats(ruleId: Long, totalTimeNs: Long, numInvocations: Long,
                        numEffectiveInvocations: Long)
