// Stand-in for the private Spark fork's annotation that marks the JVM methods Python code may
// call through the Py4J gateway.
package org.apache.spark.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method that Python code may call through the Py4J gateway. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Py4JWhitelist {
}
