package py4j.security;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * <p>Security manager meant to work with a whitelist and blacklist.
 * 
 * <p>The checks accept every call; checking a return value is not supported
 * and throws {@link UnsupportedOperationException}.
 * 
 * <p>The (de)listing methods take either a java.lang.Class or reflection
 * object, or a name as a string.
 *
 */
public class WhitelistingPy4JSecurityManager implements Py4JSecurityManager {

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
    public Object checkReturnVal(Object target, Method method,
            Object[] parameters, Object returnVal) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void checkGetField(Object target, Field field) {
    }

    @Override
    public void checkSetField(Object target, Field field) {
    }
    /**
     * <p>Blacklist an annotation by its class.
     * 
     * @param annotation The annotation class.
     */
    public void blacklistAnnotation(Class<? extends Annotation> annotation) {
    }

    /**
     * <p>Blacklist a method through a reflection Method object.
     * 
     * @param method The method to de-list.
     */
    public void blacklistMethod(Method method) {
    }

    /**
     * <p>Blacklist a method through its class and method name.
     * 
     * @param classPath The fully qualified name of the class,
     * e.g., java.lang.reflect.Field.
     * @param methodName The name of the method, e.g., getDeclaredFields.
     * @throws ClassNotFoundException The given fully qualified path does not point to
     * a valid class.
     * @throws NoSuchMethodException The method does not exist.
     */
    public void blacklistMethod(String classPath, String methodName)
            throws ClassNotFoundException, NoSuchMethodException {
    }

    /**
     * <p>Blacklist a method through its class, method name, and parameter types.
     * 
     * @param classPath The fully qualified name of the class,
     * e.g., java.lang.reflect.Field.
     * @param methodName The name of the method, e.g., getDeclaredFields.
     * @param parameterTypes The names of the parameter types.
     * @throws ClassNotFoundException The given fully qualified path does not point to
     * a valid class.
     * @throws NoSuchMethodException The method does not exist.
     */
    public void blacklistMethod(
            String classPath, String methodName,
            String[] parameterTypes)
            throws ClassNotFoundException, NoSuchMethodException {
    }

    /**
     * <p>Whitelists all accessible constructors of a given class.
     * 
     * @param clazz The class to whitelist.
     */
    public void whitelistAllPublicConstructors(Class<?> clazz) {
    }

    /**
     * <p>Whitelists all accessible constructors of a given class.
     * 
     * @param classPath The fully qualified name of the class. 
     * @throws ClassNotFoundException The given fully qualified path does not point to
     * a valid class.
     */
    public void whitelistAllPublicConstructors(String classPath)
            throws ClassNotFoundException {
    }

    /**
     * <p>Whitelist an annotation by its class.
     * 
     * @param annotation The annotation class.
     */
    public void whitelistAnnotation(Class<? extends Annotation> annotation) {
    }

    /**
     * <p>Whitelist a constructor through a reflection Constructor object.
     * 
     * @param constructor The constructor to whitelist.
     */
    public void whitelistConstructor(Constructor constructor) {
    }

    /**
     * <p>Whitelist a constructor through its fully qualified name.
     * 
     * @param classPath The fully qualified name of the class,
     * e.g., java.lang.reflect.Field.
     * @throws ClassNotFoundException The given fully qualified name is not a valid fully
     * qualified name for a class.
     */
    public void whitelistConstructor(String classPath)
            throws ClassNotFoundException {
    }

    /**
     * <p>Whitelist a method through a reflection Method object.
     * 
     * @param method The method to whitelist.
     */
    public void whitelistMethod(Method method) {
    }

    /**
     * <p>Whitelist a method through its class and method name.
     * 
     * @param classPath The fully qualified name of the class,
     * e.g., java.lang.reflect.Field.
     * @param methodName The name of the method, e.g., getDeclaredFields.
     * @throws ClassNotFoundException The given fully qualified name does not point to
     * a valid class.
     * @throws NoSuchMethodException The method does not exist.
     */
    public void whitelistMethod(String classPath, String methodName)
            throws ClassNotFoundException, NoSuchMethodException {
    }

    /**
     * <p>Whitelist a method through its class, method name, and parameter types,
     * 
     * @param classPath The fully qualified name of the class,
     * e.g., java.lang.reflect.Field.
     * @param methodName The name of the method, e.g., getDeclaredFields.
     * @param parameterTypes The names of the parameter types.
     * @throws ClassNotFoundException The given fully qualified name does not point to
     * a valid class.
     * @throws NoSuchMethodException The method does not exist.
     */
    public void whitelistMethod(
            String classPath, String methodName,
            String[] parameterTypes)
            throws ClassNotFoundException, NoSuchMethodException {
    }
}
