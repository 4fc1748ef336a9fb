package com.nortevik.sql.acl

/**
 * Marks a rule that checks or rewrites plans for access control outside the analyzer's own
 * batches, such as the check rules that a session adds after analysis.
 */
trait CustomPlanRuleHelper
