package com.nortevik.sql.cloudfiles.utils

import java.util.concurrent.ConcurrentHashMap

import org.apache.hadoop.fs.GlobPattern

/**
 * The globber overrides the `GlobFilter` with a more strict version which enforces the match
 * behavior to how Spark bears with the default Java FS globber. The default
 * Java glob pattern does not allow the `"*"` wildcard to expand over subdirectories if Java
 * API is invoked for listing the globbed files. This class allows us to mimic the behavior if
 * the globbing is done in Spark.
 *
 * We cache the sub-patterns, and we only split once into components.
 */
class StrictGlobPattern(var globPattern: String) extends GlobPattern(globPattern) {

  /**
   * The -1 limit keeps trailing empty components, e.g. "a/" gives ["a", ""].
   */
  private var patternComponents = globPattern.split("/", -1)
  private var patternCache = new ConcurrentHashMap[String, GlobPattern]()

  /**
   * Resets the components and the cache together, so no compiled sub-pattern from the old glob
   * survives.
   */
  override def set(glob: String): Unit = {
    globPattern = glob
    patternComponents = globPattern.split("/", -1)
    patternCache = new ConcurrentHashMap[String, GlobPattern]()
  }

  override def matches(s: CharSequence): Boolean = {
    // No limit here, so trailing empty components are dropped: "a/b/" gives ["a", "b"].
    val inputComponents = s.toString.split("/")
    if (patternComponents.size > inputComponents.size) return false
    val combined = patternComponents.zipAll(inputComponents, "*", "")
    combined.forall {
      case (patternComponent, inputComponent) =>
        // Sub-patterns are cached by component text across calls.
        val subPattern = patternCache.computeIfAbsent(patternComponent, new GlobPattern(_))
        subPattern.matches(inputComponent)
    }
  }
}
