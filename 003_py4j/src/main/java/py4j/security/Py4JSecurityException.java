package py4j.security;

import py4j.Py4JException;

/**
 * <p>This exception is thrown by a {@link Py4JSecurityManager} when
 * the execution of a call (command or field) is refused due to security reasons.
 *
 */
public class Py4JSecurityException extends Py4JException {

    public Py4JSecurityException() {
        super();
    }

    public Py4JSecurityException(String message) {
        super(message);
    }

    public Py4JSecurityException(String message, Throwable cause) {
        super(message, cause);
    }

    public Py4JSecurityException(Throwable cause) {
        super(cause);
    }
    
}
