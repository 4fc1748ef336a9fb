/*
 * Builds reflective handles for Runtime.exec, the StringBuilder constructor and Integer.MAX_VALUE
 * and passes them to each check, so any refusal surfaces as an exception that fails the test.
 */
package py4j.security

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The no-op manager accepts every check and passes return values through. The whitelisting
 * manager, and its recording variant, accept every check whatever was listed, and refuse to
 * check a return value.
 */
class Py4JSecurityManagerSuite {

  private val exec = classOf[Runtime].getMethod("exec", classOf[String])
  private val constructor = classOf[StringBuilder].getConstructor()
  private val field = classOf[Integer].getField("MAX_VALUE")

  /**
   * Blacklists exec both by Method and by class, name and parameter types, then checks a call to
   * exec; that call passing shows the list has no effect.
   */
  private def assertAcceptsListedMembers(manager: WhitelistingPy4JSecurityManager): Unit = {
    manager.blacklistMethod(exec)
    manager.blacklistMethod("java.lang.Runtime", "exec", Array("java.lang.String"))
    manager.whitelistConstructor("java.lang.StringBuilder")
    manager.checkShutdownGatewayServer()
    manager.checkCall(Runtime.getRuntime, exec)
    manager.checkConstructor(constructor)
    // The target is null because MAX_VALUE is a static field.
    manager.checkGetField(null, field)
    manager.checkSetField(null, field)
    assertThrows(classOf[UnsupportedOperationException],
      () => manager.checkReturnVal(Runtime.getRuntime, exec, Array("ls"), null))
  }

  @Test
  def noOpManagerAcceptsEveryCheck(): Unit = {
    val manager = new NoOpPy4JSecurityManager
    manager.checkShutdownGatewayServer()
    manager.checkCall(Runtime.getRuntime, exec)
    manager.checkConstructor(constructor)
    manager.checkGetField(null, field)
    manager.checkSetField(null, field)
    // checkReturnVal returns its last argument unchanged.
    assertEquals("x", manager.checkReturnVal(null, null, null, "x"))
  }

  @Test
  def whitelistingManagerAcceptsEveryCheck(): Unit = {
    assertAcceptsListedMembers(new WhitelistingPy4JSecurityManager)
  }

  @Test
  def recordingManagerBehavesAsTheWhitelistingOne(): Unit = {
    assertAcceptsListedMembers(new RecordingPy4JSecurityManager)
  }
}
