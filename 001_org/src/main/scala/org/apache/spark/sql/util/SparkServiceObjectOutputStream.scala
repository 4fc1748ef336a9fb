package org.apache.spark.sql.util

import java.io.{ObjectOutputStream, ObjectStreamClass, OutputStream}
import java.lang.invoke.{MethodType, SerializedLambda}

import scala.collection.JavaConverters._

import com.nortevik.service.SparkServiceClassSync
import com.nortevik.spark.util.SparkClientContext

import org.apache.spark.sql.SparkSession
import org.apache.spark.util.Utils

class SparkServiceObjectOutputStream(
    activeSession: SparkSession,
    out: OutputStream,
    processIsolationEnabled: Boolean,
    classSync: SparkServiceClassSync
  ) extends ObjectOutputStream(out) {

  import classSync._

  // Without this, ObjectOutputStream never calls replaceObject, so lambdas would be written
  // unwrapped and unshaded.
  enableReplaceObject(true)

  /**
   * In process-isolation mode, no change to class descriptor.
   * In classloader-isolation mode:
   *  - Shade class if it is an anonymous class, and is not already shaded.
   *
   * @param desc           Description of the class to be serialized
   */
  override def writeClassDescriptor(
      desc: ObjectStreamClass): Unit = {
    if (processIsolationEnabled) {
      super.writeClassDescriptor(desc)
    } else {
      super.writeClassDescriptor(writeReplaceClassDescriptor(desc))
    }
  }

  override def replaceObject(obj: Object): Object = {
    obj match {
      // In process-isolation mode the lambda is wrapped so its private capturing class and
      // captured arguments travel as plain fields; resolve() rebuilds it.
      case _: SerializedLambda if processIsolationEnabled =>
        SparkServiceSerializedLambda(obj.asInstanceOf[SerializedLambda])
      case _: SerializedLambda => replaceSerializedLambda(obj.asInstanceOf[SerializedLambda])
      case _ => super.replaceObject(obj)
    }
  }

  /**
   * Construct a class descriptor with proper name (shaded for anonymous class) from
   * a presented class descriptor.
   *
   * @param desc           Description of the class to be serialized
   * @return new class descriptor used for the class serialization
   */
  private def writeReplaceClassDescriptor(desc: ObjectStreamClass): ObjectStreamClass = {
    writeReplaceClassDescriptor(desc.forClass(), desc.getName).map { cls =>
      ObjectStreamClass.lookupAny(cls)
    }.getOrElse(desc)
  }

  /**
   * Shade and sync user defined classes; primitive classes are kept as they are.
   *
   * @param cls source class
   */
  private def writeReplaceClassDescriptor(cls: Class[_]): Class[_] = {
    // Primitives such as int in a method type have no user class to shade.
    if (cls.isPrimitive) cls else {
      writeReplaceClassDescriptor(cls, cls.getName).getOrElse(cls)
    }
  }

  /**
   * For any user defined anonymous class, shade and sync it
   * @param cls          original class
   * @param descName     original name of the class
   * @return Optional Shaded class to replace the original one
   */
  private def writeReplaceClassDescriptor(
      cls: Class[_],
      descName: String): Option[Class[_]] = {

    // A name already containing this session's shading infix is kept as is, so a class is never
    // shaded twice.
    if (descName.contains(classSync.getShadedNameInfix(activeSession.sessionUUID))) {
      // Skip if the class has already been shaded.
      Some(cls)
    } else {
      if (SparkClientContext.clientEnabled) {
        // Checks if the class has been synced
        checkSynced(activeSession, descName)
      }
      // Only anonymous classes are shaded; None tells callers to keep the original class or
      // descriptor.
      if (classSync.isAnonClass(descName)) {
        // this is user defined class.
        Some(classSync.shadeAndSync(cls, activeSession.sessionUUID))
      } else {
        None
      }
    }
  }

  /**
   * Here we create a copy of the serialized lambda, with shaded capturing class,
   * impl class and impl method type.
   */
  private def replaceSerializedLambda(lambda: SerializedLambda): SerializedLambda = {
    // capturingClass is private
    val capturingClassMethod = lambda.getClass.getDeclaredField("capturingClass")
    // getCapturingClass only returns a name, so the Class object is read from the private field.
    capturingClassMethod.setAccessible(true)
    val capturingClass = capturingClassMethod.get(lambda).asInstanceOf[Class[_]]
    val shadedCapturingClass = writeReplaceClassDescriptor(capturingClass)
    val shadedImplClassName = if (lambda.getImplClass == null) {
      if (lambda.getCapturingClass != null) {
        writeReplaceClassDescriptor(Utils.classForName(lambda.getImplClass.replace('/', '.'))).getName
      } else {
        shadedCapturingClass.getName
      }
    } else {
      // When the impl method lives in the capturing class, its already shaded name is reused
      // instead of loading and shading the class again.
      if (!lambda.getImplClass.equals(lambda.getCapturingClass)) {
        // getImplClass uses '/' separators, e.g. a/B becomes a.B for class loading.
        writeReplaceClassDescriptor(Utils.classForName(lambda.getImplClass.replace('/', '.'))).getName
      } else {
        shadedCapturingClass.getName
      }
    }
    val capturedArgs = lambda.getClass.getDeclaredField("capturedArgs")
    capturedArgs.setAccessible(true)

    // copy and shade MethodType
    val implMethodType = MethodType.fromMethodDescriptorString(
      lambda.getImplMethodSignature, Thread.currentThread().getContextClassLoader)
    // other than shadedCapturingClass, we will also need to shade class in implMethodType
    val shadedImplParameterTypeList =
      // Parameter and return types are shaded too, so the rewritten signature names the same
      // shaded classes as the impl class.
      implMethodType.parameterList().asScala.map(cls => writeReplaceClassDescriptor(cls))
    val shadedImplReturnType = writeReplaceClassDescriptor(implMethodType.returnType())
    val shadedImpleMethodType = MethodType.methodType(shadedImplReturnType, shadedImplParameterTypeList.asJava)

    // Only the capturing class, impl class and impl signature change; the interface and
    // instantiated type stay as written.
    new SerializedLambda(
      shadedCapturingClass,
      lambda.getFunctionalInterfaceClass,
      lambda.getFunctionalInterfaceMethodName,
      lambda.getFunctionalInterfaceMethodSignature,
      lambda.getImplMethodKind,
      shadedImplClassName.replace(".", "/"), // shadedImplClassName uses ., while SerializedLambda relies on /
      lambda.getImplMethodName,
      shadedImpleMethodType.toMethodDescriptorString, // use our copied MethodType
      lambda.getInstantiatedMethodType,
      capturedArgs.get(lambda).asInstanceOf[Array[Object]]
    )
  }
}
