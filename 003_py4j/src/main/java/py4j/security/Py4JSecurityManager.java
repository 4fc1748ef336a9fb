package py4j.security;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * <p>Decides if a given object can be called or accessed and if values returned
 * by these calls can be returned to Python.
 * 
 * <p>This abstraction deals with individual reflection objects
 * or objects as opposed to permissions and domains.
 *
 */
public interface Py4JSecurityManager {

    /**
     * Checks if the gateway server can be shutdown.
     * 
     * @throws Py4JSecurityException
     *             The method call is refused.
     */
    public void checkShutdownGatewayServer() throws Py4JSecurityException;

    /**
     * Checks if the constructor can be executed.
     * 
     * @param constructor
     *            The constructor to execute.
     * @throws Py4JSecurityException
     *             The constructor call is refused.
     */
    public void checkConstructor(Constructor constructor)
            throws Py4JSecurityException;

    /**
     * Checks if the call is allowed at this point in time.
     * 
     * @param target
     *            The target of the call.
     * @param method
     *            The method called on the target
     * @throws Py4JSecurityException
     *             The call is refused.
     */
    public void checkCall(Object target, Method method)
            throws Py4JSecurityException;

    /**
     * Checks if return value from a previous call can be passed to Python.
     * 
     * @param target
     *            The target of the call.
     * @param method
     *            The method called on the target
     * @param parameters
     *            The parameters of the method.
     * @param returnVal
     *            The value returned by the method.
     * @return one of the three values: 1) the input value returnVal, 2) a value
     *         to replace this one or null 3) throws an exception (Py4J
     *         security)
     */
    public Object checkReturnVal(Object target, Method method,
            Object[] parameters, Object returnVal);

    /**
     * Checks if the field can be read.
     * 
     * @param target
     *            The object referencing the field (null if dealing with a
     *            static field).
     * @param field
     *            The field to read
     * @throws Py4JSecurityException
     *             The read is refused.
     */
    public void checkGetField(Object target, Field field) throws Py4JSecurityException;

    /**
     * Checks if the field can be modified.
     * 
     * @param target
     *            The object referencing the field (null if dealing with a
     *            static field).
     * @param field
     *            The field to set
     * @throws Py4JSecurityException
     *             The modification is refused.
     */
    public void checkSetField(Object target, Field field) throws Py4JSecurityException;

}
