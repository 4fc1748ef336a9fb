package org.apache.spark.sql.util

import java.lang.invoke.SerializedLambda
import java.lang.reflect.{Field, Method}

/**
 * A copy of the fields of a SerializedLambda, including its private capturing class
 * and captured arguments. The Java lambda can be obtained again with resolve(), which
 * builds a SerializedLambda from these fields and calls its readResolve method.
 */
case class SparkServiceSerializedLambda(
  // The class where the lambda is defined
  capturingClass: Class[_],
  // The name of the functional interface class
  functionalInterfaceClass: String,
  // The name of the single abstract method of the functional interface
  functionalInterfaceMethodName: String,
  // The signature of the single abstract method of the functional interface
  functionalInterfaceMethodSignature: String,
  // The method handle kind of the implementation method
  implMethodKind: Int,
  // The name of the class holding the implementation method
  implClass: String,
  // The name of the implementation method
  implMethodName: String,
  // The signature of the implementation method
  implMethodSignature: String,
  // The signature of the functional interface method after type variables are substituted
  instantiatedMethodType: String,
  // Captured arguments
  capturedArgs: Array[Object]) extends Serializable {

  import SparkServiceSerializedLambda._

  /**
   * Space-separated summary that leaves out implClass and capturedArgs, so lambdas differing only
   * in those give the same line.
   */
  def toLine: String = {
    capturingClass.getName + " " + functionalInterfaceClass + " " +
      functionalInterfaceMethodName + " " + functionalInterfaceMethodSignature + " " +
      implMethodKind + " " + implMethodName + " " + implMethodSignature + " " +
      instantiatedMethodType
  }

  /**
   * readResolve is private in SerializedLambda and is reached through the accessible handle; the
   * capturing class must be loadable where this runs.
   */
  def resolve(): AnyRef = {
    resolveMethod.invoke(
      new SerializedLambda(
        capturingClass,
        functionalInterfaceClass,
        functionalInterfaceMethodName,
        functionalInterfaceMethodSignature,
        implMethodKind,
        implClass,
        implMethodName,
        implMethodSignature,
        instantiatedMethodType,
        capturedArgs
      )
    )
  }
}

object SparkServiceSerializedLambda {
  /**
   * These private members are looked up and made accessible once, when the object is first used,
   * and are shared by every instance.
   */
  val resolveMethod: Method = classOf[SerializedLambda].getDeclaredMethod("readResolve")
  resolveMethod.setAccessible(true)
  val capturingClassField: Field = classOf[SerializedLambda].getDeclaredField("capturingClass")
  capturingClassField.setAccessible(true)
  val capturedArgsField: Field = classOf[SerializedLambda].getDeclaredField("capturedArgs")
  capturedArgsField.setAccessible(true)

  /**
   * Reads capturingClass and capturedArgs through reflection because SerializedLambda exposes no
   * getter returning them in this form.
   */
  def apply(lambda: SerializedLambda): SparkServiceSerializedLambda = {
    SparkServiceSerializedLambda(
      capturingClass = capturingClassField.get(lambda).asInstanceOf[Class[_]],
      functionalInterfaceClass = lambda.getFunctionalInterfaceClass,
      functionalInterfaceMethodName = lambda.getFunctionalInterfaceMethodName,
      functionalInterfaceMethodSignature = lambda.getFunctionalInterfaceMethodSignature,
      implMethodKind = lambda.getImplMethodKind,
      implClass = lambda.getImplClass,
      implMethodName = lambda.getImplMethodName,
      implMethodSignature = lambda.getImplMethodSignature,
      instantiatedMethodType = lambda.getInstantiatedMethodType,
      capturedArgs = capturedArgsField.get(lambda).asInstanceOf[Array[Object]]
    )
  }
}
