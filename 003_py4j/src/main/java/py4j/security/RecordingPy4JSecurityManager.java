package py4j.security;

/**
 * <p>Recording variant of {@link WhitelistingPy4JSecurityManager}; it adds no
 * behavior of its own.
 *
 */
public class RecordingPy4JSecurityManager extends WhitelistingPy4JSecurityManager {

}
