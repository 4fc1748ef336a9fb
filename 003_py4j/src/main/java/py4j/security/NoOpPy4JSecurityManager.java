/*
 * Permits every reflective action: each check method returns without throwing, and checkReturnVal
 * passes the return value back unchanged.
 */
package py4j.security;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * <p>This security manager allow all calls on all reflection members.
 *
 */
public class NoOpPy4JSecurityManager implements Py4JSecurityManager {

    @Override
    public void checkShutdownGatewayServer() {
    }

    @Override
    public void checkConstructor(Constructor constructor) {
    }

    @Override
    public void checkCall(Object target, Method method) {
    }

    @Override
    public void checkGetField(Object target, Field field) {
    }

    @Override
    public void checkSetField(Object target, Field field) {
    }

    @Override
    public Object checkReturnVal(Object target, Method method,
            Object[] parameters, Object returnVal) {
        // Returning the input as is means Python receives exactly what the method returned,
        // including null.
        return returnVal;
    }
    

}
