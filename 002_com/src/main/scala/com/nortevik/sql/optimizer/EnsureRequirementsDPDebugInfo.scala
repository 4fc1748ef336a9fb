package com.nortevik.sql.optimizer

/**
 * The debug information of the dynamic-programming EnsureRequirements rule for one query: the
 * costs of the plan it chose and of the plan as written, by join. Usage logging carries it as it
 * is.
 */
case class EnsureRequirementsDPDebugInfo()
